/*
 * Shows one text meter per DataWorld meter id, placed in the top horizontal layout of the main
 * meter layout. Each meter view holds its column's name, formatted live value, units and gradient
 * background, plus the unique id in a column_id text that lookups read back. refreshTopLayout
 * rebuilds the row only when the views and meter ids disagree. initViews sets container, which the
 * other methods read.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bratelix.android.gtmlib.LayoutResources;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;

import java.util.List;

public class TopMeterTablePresenter extends GraphTableExecutive {
    public TopMeterTablePresenter(GtmBaseActivity gtmBaseActivity) {
        this.activity = gtmBaseActivity;

    }

    @Override
    public void initViews() {
        container = (ViewGroup) activity.findViewById(ViewIds.main_meter_layout);
    }

    @Override
    public void spanFor(DisplayMode mode) {
        super.spanFor(mode);
        refreshTopLayout();
    }

    protected void addMeter(final DataColumn2 sensor) {
        ViewGroup top = (ViewGroup) container.findViewById(ViewIds.top_horizontal_layout);
        addMeterView(top, sensor);
    }

    private ViewGroup addMeterView(ViewGroup top, DataColumn2 sensor) {
        ViewGroup meterView = (ViewGroup) activity.layoutInflater.inflate(LayoutResources.gtm_meter_text, null);
        ((TextView) meterView.findViewById(ViewIds.name)).setText(sensor.getDisplayName());
        String bestValue = sensor.formatValue(activity, sensor.getLiveValue());
        ((TextView) meterView.findViewById(ViewIds.value)).setText(bestValue);
        ((TextView) meterView.findViewById(ViewIds.units)).setText(sensor.getUnits());
        meterView.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, sensor.getIndices()));
        ((TextView) meterView.findViewById(ViewIds.column_id)).setText(sensor.getUniqueId());
        top.addView(meterView);
        return meterView;
    }

    /**
     * Returns the child whose stored id resolves to an existing column with the given unique id,
     * or null. A view whose column has left DataWorld never matches.
     */
    private ViewGroup findMeterView(ViewGroup top, String columnId) {
        for (int ii = 0; ii < top.getChildCount(); ii++) {
            ViewGroup child = (ViewGroup) top.getChildAt(ii);
            TextView first = ((TextView) child.findViewById(ViewIds.column_id));
            DataColumn2 t = DataWorld.getColumn(first.getText().toString());
            if (null != t && TextUtils.equals(t.getUniqueId(), columnId)) {
                return child;
            }
        }
        return null;
    }

    @Override
    public void refresh() {
        // Clearing the row first means every meter id with a column now lacks a view, which forces
        // a rebuild.
        ViewGroup top = (ViewGroup) container.findViewById(ViewIds.top_horizontal_layout);
        top.removeAllViews();
        refreshTopLayout();
    }

    @Override
    public void onStart() {
        refreshTopLayout();
    }

    /**
     * In this class, meter values are written only when views are built, so a new value appears
     * only after a rebuild.
     */
    @Override
    public void onUpdate() {

    }

    private void refreshTopLayout() {
        ViewGroup top = (ViewGroup) container.findViewById(ViewIds.top_horizontal_layout);
        // A meter id that has a column but no view forces a rebuild; ids whose columns are gone
        // are ignored.
        boolean rebuild = false;
        for (String meterId : DataWorld.getMeters()) {
            if (null == findMeterView(top, meterId) && null != DataWorld.getColumn(meterId)) {
                rebuild = true;
                break;
            }
        }

        // A view whose column has vanished, or whose id is no longer a meter, also forces a
        // rebuild. For example, meters [a, b] over views [a, b, c] rebuild to [a, b].
        if (!rebuild) {
            for (int ii = 0; ii < top.getChildCount(); ii++) {
                ViewGroup child = (ViewGroup) top.getChildAt(ii);
                TextView first = ((TextView) child.findViewById(ViewIds.column_id));
                DataColumn2 t = DataWorld.getColumn(first.getText().toString());
                if (null == t || !DataWorld.containsMeter(first.getText().toString())) {
                    rebuild = true;
                    break;
                }
            }
        }

        if (rebuild) {
            top.removeAllViews();
            // In the DIRTY_HEADLESS state the row is left empty. Otherwise views are re-added in
            // getMeters order, skipping ids that have no column.
            if (!activity.getSensorState().equals(WorldState.DIRTY_HEADLESS)) {
                List<String> meters = DataWorld.getMeters();
                for (String uniqueId : meters) {
                    DataColumn2 col = DataWorld.getColumn(uniqueId);
                    if (col != null) addMeter(col);
                }
            }
        }

    }
}
