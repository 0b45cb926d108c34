/*
 * Computes a smoothed slope series of a secondary column against a primary column and stores it,
 * together with its extrema, in the inherited values list. applyBounds rebuilds a per-call map of
 * slopes for indices first up to last minus one, writes them into values, and then rescans the
 * whole list for maximum and minimum.
 */
package com.bratelix.android.gtmlib.dataworld;

import com.bratelix.android.sensor.SensorType;

import java.util.LinkedHashMap;
import java.util.Map;

public class DerivativeCalculator extends PairedSeries {
    /**
     * Index-to-slope map for the current call only; indices whose slope could not be formed are
     * absent.
     */
    Map derivatives = new LinkedHashMap();

    public DerivativeCalculator(DataColumn newCol, SensorType sensorType, String name, DataColumn2 primary, DataColumn2 secondary) {
        super(newCol, sensorType, name, primary, secondary);
    }

    @Override
    public void applyBounds(int first, int last) {
        derivatives.clear();
        // half-width of the averaging span, at most 3 points on each side
        int midSpread = Math.min(primary.getValidSize()-1,6) / 2;

        if (midSpread > 0) {
            // Neighbour indices are clamped below at 0 and above at the last index that both
            // columns share.
            int max = Math.max(0, Math.min(primary.getValidSize()-1, secondary.getValidSize()-1));
            for (int idx = first; idx < last; idx++) {
                double sum = 0;
                int n=0;

                // weighted average of central differences; narrower spans weigh more
                for (int offset = 1; offset <= midSpread; offset++) {
                    int lo = Math.max(0, idx - offset);
                    int hi = Math.min(idx + offset, max);
                    // With midSpread 3, the offsets 1, 2 and 3 get weights 3, 2 and 1.
                    int weight = midSpread - (offset - 1);
                    double val = (secondary.getNumericValueAt(hi) - secondary.getNumericValueAt(lo)) / (primary.getNumericValueAt(hi) - primary.getNumericValueAt(lo));

                    // skip slopes that are nan or infinite
                    if (!Double.isInfinite(val) && !Double.isNaN(val)) {
                        sum += val * weight;
                        n += weight;
                    }
                }
                // If every slope was skipped, n is 0 and 0.0 / 0 is NaN, so this index is left out
                // below.
                double avg = sum / n;

                if (Double.isInfinite(avg) || Double.isNaN(avg))
                    continue;
                derivatives.put(idx, avg);

            }
            for (int i = first; i < last; i++) {
                if (derivatives.containsKey(i)) {
                    Double val = (Double) derivatives.get(i);

                    // A slope is appended only when its index is the next position and overwritten
                    // when that position already exists; it is dropped when earlier positions are
                    // still missing.
                    if (values.size() == i) {
                        if (getMaxValue() == null || val > getMaxValue()) {
                            setMaxValue(val);
                            setMaxIndex(i);
                        }
                        if (getMinValue() == null || val < getMinValue()) {
                            setMinValue(val);
                            setMinIndex(i);
                        }
                        values.add(val);

                    } else if (values.size() > i) {
                        if (getMaxValue() == null || val > getMaxValue()) {
                            setMaxValue(val);
                            setMaxIndex(i);
                        }
                        if (getMinValue() == null || val < getMinValue()) {
                            setMinValue(val);
                            setMinIndex(i);
                        }
                        values.set(i, derivatives.get(i));

                    }

                }
            }

            // An overwritten value may have been an extreme, so the extrema are rescanned.
            if (!values.isEmpty()) {
                Double first0 = (Double) values.get(0);
                setMaxValue(first0);
                setMaxIndex(0);
                setMinValue(first0);
                setMinIndex(0);
                for (int i = 1; i < values.size(); i++) {
                    Double val = (Double) values.get(i);
                    if (val > getMaxValue()) {
                        setMaxValue(val);
                        setMaxIndex(i);
                    }
                    if (val < getMinValue()) {
                        setMinValue(val);
                        setMinIndex(i);
                    }
                }
            }


        }
    }
}
