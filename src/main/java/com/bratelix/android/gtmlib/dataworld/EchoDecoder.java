/*
 * Declares two ways to turn a sample buffer and matching timestamps into distance values,
 * primitive or boxed.
 */
package com.bratelix.android.gtmlib.dataworld;

import java.nio.Buffer;
import java.nio.LongBuffer;

public interface EchoDecoder {
    double[] computeDistances(Buffer buffer, int nvertices, LongBuffer timestampBuffer, double tempDependentOffset);
    Double[] computeDistanceObjects(Buffer buffer, int nvertices, LongBuffer timestampsBuffer);
}
