/*
 * Turns a digital channel of pulse and echo markers, with matching timestamps, into distances.
 * Both methods walk nvertices entries of the two buffers together, pair each echo with the latest
 * pulse, and scale the pulse-to-echo tick span by the device's measurement tick. They share the
 * distances list, which each call clears first. computeDistances returns primitives minus an
 * offset, while computeDistanceObjects returns boxed values or null.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.util.Log;

import com.bratelix.android.ngio.Ngio;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.ArrayList;
import java.util.List;

public class NgioEchoDecoder implements EchoDecoder {
    /**
     * Kept across calls so that an echo arriving before any pulse in a batch pairs with the last
     * pulse of an earlier batch; it starts at 0.
     */
    long lastPulseTime = 0;
    List distances = new ArrayList();
    Ngio device;

    public NgioEchoDecoder(Ngio device) {
        this.device = device;
    }
    @Override
    public double[] computeDistances(Buffer digitalBuf, int nvertices, LongBuffer timestampBuffer, double tempDependenOffset) {

        double mt = device.getMeasurementTick();
        distances.clear();
        // Any other Buffer type throws ClassCastException; the reads advance both buffers'
        // positions once per vertex.
        IntBuffer buf = (IntBuffer) digitalBuf;
        Integer lastPulseIndex = null;
        Integer lastEchoIndex = null;
        long lastEcho = 0;
        long lastPulse = 0;
        for (int i = 0; i < nvertices; i++) {

            int val = buf.get();
            long time = timestampBuffer.get();

            // 0 marks a pulse, 1 an echo
            if ( val == 0 ) {
                lastPulseIndex = i;
                lastPulseTime = time;
                lastPulse = time;
            }
            else if ( val == 1) {
                lastEchoIndex = i;
                if (lastPulseIndex == null) {
                    lastPulseIndex = 1;
                    lastPulse = lastPulseTime;
                }
                lastEcho = time;
            }
            else {
                LogSettings.log(LogCategory.Ichabod, null, " false echo type situation at i = " + i + " val " + val);
            }

            if (lastPulseIndex != null && lastEchoIndex != null){

                // Example: a pulse at tick 100, an echo at tick 300 and a measurement tick of
                // 0.0001 give 0.5 * 200 * 343.0 * 0.0001 = 3.43.
                distances.add(0.5 * (lastEcho - lastPulse) * 343.0 *  mt);

                // Clearing both markers lets each pulse pair with at most one echo; a later echo
                // needs a new pulse or falls back to the saved pulse time.
                lastPulseIndex = null;
                lastEchoIndex = null;
            }
        }


        double[] vals = new double[distances.size()];
        for (int i =0; i< distances.size(); i++) {
            // The offset comes off every distance, so 3.43 with an offset of 0.1 becomes 3.33.
            vals[i] = (Double) distances.get(i) - tempDependenOffset;
        }
        return vals;
    }

    @Override
    public Double[] computeDistanceObjects(Buffer digitalBuf, int nvertices, LongBuffer timestampBuffer) {

        distances.clear();
        double mt = device.getMeasurementTick();
        IntBuffer buf = (IntBuffer) digitalBuf;
        Integer lastPulseIndex = null;
        Integer lastEchoIndex = null;
        long lastEcho = 0;
        long lastPulse = 0;
        for (int i = 0; i < nvertices; i++) {
            try {
                int val = buf.get();
                long time = timestampBuffer.get();

                // 0 marks a pulse, 1 an echo
                if ( val == 0 ) {
                    lastPulseIndex = i;
                    lastPulse = time;
                }
                else if ( val == 1) {
                    // Here an echo with no earlier pulse in the same batch is ignored.
                    if (lastPulseIndex != null) {
                        lastEchoIndex = i;
                        lastEcho = time;
                    }

                }
                else {
                    LogSettings.log(LogCategory.Ichabod, null, " false echo type situation at i = " + i + " val " + val);
                }

                if (lastPulseIndex != null && lastEchoIndex != null){

                    distances.add(0.5 * (lastEcho - lastPulse) * 343.0 *  mt);
                    lastPulseIndex = null;
                    lastEchoIndex = null;
                }
            } catch (BufferUnderflowException e)  {
                // An underflow only drops that entry; the loop still runs for all nvertices.
                Log.w("VST","processing digital channel data caught underflow exception");
            }
        }
        // Callers get null instead of an empty array when no pair was found.
        if (distances.isEmpty()) {
            return null;
        }
        else {
            return (Double[]) distances.toArray(new Double[distances.size()]);
        }
    }
}
