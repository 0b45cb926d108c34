/*
 * On a timer tick, fills the details dialog's name and description views from the current sensor
 * id, then stops the timer. The id comes from the data source unless the activity holds its own
 * sensorId. A GoWireless source in the DIRTY_HEADLESS state is forced to id 323 with no name. The
 * name falls back from the sensor map to the service's sensor info to a resource string. The
 * description is shown only for excluded ids, unsupported ids, or unmapped ids the service does
 * not support.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.view.View;
import android.widget.TextView;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.TickListener;

class SensorDisplayUpdater implements TickListener {

    final DeviceDetailsDialog fragment;
    final RepeatingTimer sensor;

    SensorDisplayUpdater(final DeviceDetailsDialog fragment,
            final RepeatingTimer sensor) {
        this.fragment = fragment;
        this.sensor = sensor;
    }

    @Override public void onTick() {
        final GtmBaseActivity activity = (GtmBaseActivity) fragment.getActivity();
        // Until a data source exists the tick does nothing and the timer keeps running, so the
        // views are filled on the first tick after one appears.
        if (activity.getDataSource() != null) {
            final TextView name = (TextView) fragment.dialogView
                    .findViewById(R.id.ble_bta_sensor_name);
            final TextView description = (TextView) fragment.dialogView
                    .findViewById(R.id.ble_bta_sensor_description);
            name.setVisibility(View.VISIBLE);
            Integer sensorId = activity.getDataSource().getSensorId();
            // An id stored on the activity overrides the one the data source reports.
            if (activity.sensorId != null) {
                sensorId = activity.sensorId;
            }
            String sensorName = SensorMapLoader.getSensorName(activity, sensorId, true);
            // The sensor-info name is a fallback only for unmapped ids other than 323. For 323 the
            // name stays null and the checks below pick the text.
            if (sensorName == null && sensorId != 323 &&
                    activity.dataWorldService.getSensorInfo() != null) {
                sensorName = activity.dataWorldService.getSensorInfo().name;
            }

            WorldState sensorState = activity.getSensorState();
            // Runs after the name lookup, so it overrides any name found above.
            if (activity.getDataSource().isGoWireless() &&
                    sensorState.equals(WorldState.DIRTY_HEADLESS)) {
                // 323 is the id used for a headless device
                sensorName = null;
                sensorId = 323;
            }

            // Ids 1 to 255 that are not mapped, not excluded and not flagged by isUnsupportedSensor
            // show the sensor-info name or "unknown". Every other id, including 0, shows "no
            // sensor detected".
            if (sensorName != null) {
                // A name from the map or from the sensor info is shown as is, whatever the id's
                // range.
                name.setText(sensorName);
            } else if (256 > sensorId && sensorId > 0 &&
                    !SensorMapLoader.hasSensor(sensorId, true) &&
                    !SensorMapLoader.isExcludedId(sensorId, true) &&
                    !SensorMapLoader.
                            isUnsupportedSensor(sensorId, true, true)) {
                // sensor id not found in the sensor map
                if (activity.dataWorldService.getSensorInfo() != null) {
                    name.setText(activity.dataWorldService.getSensorInfo().name);
                } else {
                    name.setText(activity.getString(R.string.unknown_sensor));
                }
            } else {
                name.setText(activity.getString
                        (R.string.no_bta_sensor_detected));
            }

            // The checks run in this order: an excluded id wins over an isUnsupportedSensor match,
            // and both win over the range test.
            if (SensorMapLoader.isExcludedId(sensorId, true)) {
                description.setVisibility(View.VISIBLE);
                description.setText(activity.getString
                        (R.string.sensor_not_currently_supported));
            } else if (SensorMapLoader.isUnsupportedSensor(sensorId, true, true)) {
                    description.setVisibility(View.VISIBLE);
                    final String brand = fragment.getString(R.string.gwl_brand_name);
                    description.setText(activity
                            .getString(R.string.sensor_will_never_be_supported, brand));
            } else if (256 > sensorId && sensorId > 0 &&
                        !(SensorMapLoader.hasSensor(sensorId, true)) &&
                        !activity.dataWorldService.isSensorSupported()) {
                    description.setVisibility(View.VISIBLE);
                    description
                            .setText(activity
                                    .getString
                                            (R.string.sensor_not_currently_supported));
            } else {
                // Hidden rather than cleared, so earlier text stays but takes no layout space.
                description.setVisibility(View.GONE);
            }
            // The timer is stopped only after the views are filled, so each start of the timer
            // fills them once.
            sensor.stop();
        }
    }

}
