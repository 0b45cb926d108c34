/*
 * Abstract DataColumn2 that keeps references to a primary and a secondary column; subclasses must
 * implement applyBounds, which takes a decimal place count and a minimum fraction digit count.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.SensorType;

public abstract class PairedSeries extends DataColumn2 {

    DataColumn2 primary;

    DataColumn2 secondary;

    public PairedSeries(DataColumn column, SensorType sourceType, String sessionId, DataColumn2 primary, DataColumn2 secondary) {
        super(column, sourceType, sessionId);
        this.primary = primary;
        this.secondary = secondary;
    }

    public abstract void applyBounds(int decimalPlaces, int minimumFractionDigits);
}
