/*
 * Handles a tap on one of the two unit rows. When the tapped row is not the checked one, it moves
 * the check mark, blocks clicks on both rows and queues an idle handler that performs the unit
 * change. Tapping the checked row, or any tap while the fragment is busy, does nothing.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.os.Looper;
import android.view.View;

class UnitItemClickListener implements View.OnClickListener {

    final UnitsListAdapter adapter;
    final UnitOption option;

    UnitItemClickListener(UnitsListAdapter adapter, UnitOption fahrenheit) {
        this.adapter = adapter;
        this.option = fahrenheit;
    }

    @Override public void onClick(View v) {
        final GtmBaseActivity activity = (GtmBaseActivity) adapter.fragment
                .getActivity();
        if (!adapter.fragment.busy) {
            boolean switchUnits = false;
            // sdsEnabled true means row 0 is currently checked, matching the initial check the
            // adapter applies.
            if (adapter.fragment.sdsEnabled && !option.isPrimary) {
                // the first option is checked, but the second one was clicked
                adapter.fragment.unitsListView.setItemChecked(0, false);
                adapter.fragment.unitsListView.setItemChecked(1, true);
                switchUnits = true;
            } else if (!adapter.fragment.sdsEnabled && option.isPrimary) {
                // the second option is checked, but the first one was clicked
                adapter.fragment.unitsListView.setItemChecked(0, true);
                adapter.fragment.unitsListView.setItemChecked(1, false);
                switchUnits = true;
            }
            if (switchUnits) {
                adapter.fragment.unitsDividerTop.setClickable(false);
                adapter.fragment.unitsDividerBottom.setClickable(false);
                // Deferred to the next idle moment so the new check state can be drawn before the
                // activity's onChangeUnits runs. Row clicks stay disabled in the meantime.
                Looper.myQueue().addIdleHandler(new UnitSwitchIdleHandler(this, activity));
            }
        }
    }
}
