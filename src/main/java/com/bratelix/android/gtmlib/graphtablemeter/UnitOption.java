/*
 * Holds one unit row's label and whether it is the primary row. The primary row takes the
 * potential_energy string, the other takes ph_quantity.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import com.bratelix.android.gtmlib.R;

class UnitOption {
    final DeviceDetailsDialog fragment;
    String label;
    boolean isPrimary;
    UnitOption(DeviceDetailsDialog fragment, boolean isPrimary) {
        this.fragment = fragment;
        this.isPrimary = isPrimary;

        if (isPrimary)
            label = fragment.getString(R.string.potential_energy);
        else
            label = fragment.getString(R.string.ph_quantity);
    }
}
