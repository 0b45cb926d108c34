/*
 * A DataSource of SensorType.MANUAL that always reports itself unavailable and requires live
 * readout. Each bounds reset rebuilds a fixed two-column data set with a point graph and then
 * signals setup complete.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.graphtablemeter.DrawMode;
import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;

import java.util.ArrayList;

public class ManualSensor extends DataSource {

    public ManualSensor(Context context) {
        super(context);
    }

    /**
     * Creates data set "100" with x column "101" at position 0 and y column "102" at position 1,
     * both formatted %.0f so no decimals show. It then colors the columns and installs graph 0,
     * which draws y against x as points on fixed 0 to 10 axes.
     */
    public static void createManualDataSet(Context context) {
        DataSet dataSet = DataWorld.createDataSet("100", context.getString(StringResources.data_set_name), 0);
        String xColumnName = context.getString(StringResources.x);
        SensorType sourceType = SensorType.MANUAL;

        String xId = "101";
        DataWorld.addColumnToDataSet(xId, "%.0f", xId, xColumnName, 0, dataSet.getId(), "", 0, System.currentTimeMillis(), sourceType, "");
        String yId = "102";
        DataWorld.addColumnToDataSet(yId, "%.0f", yId, context.getString(StringResources.y), 1, dataSet.getId(), "", 0, System.currentTimeMillis(), sourceType, "");
        DataWorld.colorColumns(context);

        GraphSettings graph = new GraphSettings();
        graph.xLabel = "manual_graph";
        graph.style = DrawMode.POINTS;
        graph.xAxis.columnIds = new ArrayList<>();
        graph.xAxis.columnIds.add(xId);
        graph.xAxis.min = 0;
        graph.xAxis.max = 10;

        graph.yAxis.columnIds = new ArrayList<>();
        graph.yAxis.columnIds.add(yId);
        graph.yAxis.min = 0;
        graph.yAxis.max = 10;
        DataWorld.setGraph(0, graph);
    }

    @Override
    public void resetBoundsIf(Sensor2 sensor, boolean reset) {
        super.resetBoundsIf(sensor, reset);
        // The data set is recreated on every reset, after the base class reset and before setup
        // complete is signaled.
        createManualDataSet(context);

        notifySetupComplete();
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public boolean requiresLiveReadout() {
        return true;
    }
}
