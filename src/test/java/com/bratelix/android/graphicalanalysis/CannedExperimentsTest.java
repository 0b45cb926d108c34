/*
 * Starts the home screen once, then checks each of five sample titles in turn. For each title it
 * confirms that the copied file is non-empty, that its thumbnail decodes, and that reloading the
 * file into an empty DataWorld gives one data set holding the columns graph 0 plots.
 */
package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * The sample experiments shipped in assets: the first start of the home screen copies each one
 * under its title with its thumbnail, and each opens through DataWorld.loadFile as FileLoadTask
 * opens it, with the columns its graph names and equal rows in them.
 */
@RunWith(AppTestRunner.class)
public class CannedExperimentsTest {

    @Test
    public void firstStartCopiesSamplesThatOpen() {
        Application app = RuntimeEnvironment.getApplication();
        // Built with no intent and never idled, so the copied files and thumbnails must already
        // exist when setup() returns.
        Robolectric.buildActivity(ExperimentBaseActivity.class).setup();

        String[] titles = {
                app.getString(R.string.boyles_law), app.getString(R.string.ball_toss),
                app.getString(R.string.plant_transpiration), app.getString(R.string.crystal_violet_kinetics),
                app.getString(R.string.periodic_table)};
        String dir = SensorUtils.getDataModelDir(app);
        for (String title : titles) {
            // File.length() returns 0 for a missing file, so this one check catches both a missing
            // copy and an empty one.
            assertTrue(title, new File(dir, title).length() > 0);
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
            assertNotNull(title, BitmapFactory.decodeFile(new File(SensorUtils.getThumbsDir(app), title).getPath()));

            // Clearing before each load makes data set 0 and graph 0 belong to this title alone.
            DataWorld.clearAll();
            DataWorld.loadFile(app, dir, title, new Intent());
            assertEquals(title, 1, DataWorld.getDataSets().size());
            DataSet set = DataWorld.getDataSets().get(0);
            String xId = DataWorld.getGraph(0).xAxis.columnIds.get(0);
            String yId = DataWorld.getGraph(0).yAxis.columnIds.get(0);
            assertTrue(title, set.copyColumnIds().contains(xId) && set.copyColumnIds().contains(yId));
            DataColumn2 x = DataWorld.getColumn(xId);
            DataColumn2 y = DataWorld.getColumn(yId);
            assertTrue(title, x.getCount(true) >= 10);
            // Equal counts mean x and y pair up row by row; a sample with 12 x values needs 12 y
            // values, and row 11 must then hold a number.
            assertEquals(title, x.getCount(true), y.getCount(true));
            assertNotNull(title, y.getNumericValueAt(x.getCount(true) - 1));
        }
    }
}
