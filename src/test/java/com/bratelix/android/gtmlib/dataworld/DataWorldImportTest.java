/*
 * Writes an experiment in the old SQLite layout into the app's files directory with Android's
 * SQLiteDatabase, closes it, then runs DataWorld.importDataFile and checks the result. The first
 * test fills one set, one column, that column's value table, one graph view and its plot row, and
 * checks the set, the values, the gaps and the graph settings. The second test stores four graph
 * views and checks the first three slots. Both tests confirm that the import deletes the source
 * file.
 */
package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.bratelix.android.gtmlib.graphtablemeter.GraphSettings;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Import of an experiment in the old database format through DataWorld.importDataFile and
 * ipc.database.DatabaseHelper: sets, columns, their value tables and graph views come in, and the
 * imported file is removed.
 */
@RunWith(AppTestRunner.class)
public class DataWorldImportTest {
    /** The old format's graph views table, as both imports below hold it. */
    private static final String CREATE_VIEW_LIST = "CREATE TABLE view_list (view_id TEXT, base_col_id TEXT,"
            + " column_id TEXT, left_trace_min REAL, left_trace_min_user TEXT, left_trace_max REAL,"
            + " left_trace_max_user TEXT, base_min REAL, base_min_user TEXT, base_max REAL, base_max_user TEXT,"
            + " view_type TEXT, title TEXT, caption TEXT, connect_lines TEXT, lines_and_points TEXT)";

    @Test
    public void oldDatabaseExperimentIsImported() {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        File file = new File(dir, "old.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Each table is created even when it holds no rows.
        db.execSQL("CREATE TABLE data_set_info (data_set_id TEXT, name TEXT, position INTEGER)");
        db.execSQL("CREATE TABLE column_info (column_id TEXT, name TEXT, position INTEGER, data_set_id TEXT,"
                + " group_id TEXT, format_str TEXT, units TEXT, latest_changed TEXT, data_source_type TEXT,"
                + " values_timestamp INTEGER)");
        db.execSQL("CREATE TABLE table_info (column_id TEXT, tbl_name TEXT)");
        // The table name contains a space, so it must be double-quoted in SQL. table_info links
        // column c1 to this table by name.
        db.execSQL("CREATE TABLE \"values c1\" (id INTEGER, value TEXT)");
        db.execSQL(CREATE_VIEW_LIST);
        db.execSQL("CREATE TABLE graph_plot (view_id TEXT, column_id TEXT)");
        db.execSQL("CREATE TABLE graph_selection (selection_id TEXT, view_id TEXT, examine TEXT, fit_type TEXT,"
                + " annotation TEXT, annotation_offset_x REAL, annotation_offset_y REAL, statistics TEXT,"
                + " fit_parameter TEXT, selection_min REAL, selection_max REAL, flag_draw_y INTEGER,"
                + " statistics_draw_y INTEGER, fit_draw_y INTEGER)");
        // Bound arguments keep quoting out of the SQL text.
        db.execSQL("INSERT INTO data_set_info VALUES (?, ?, ?)", new Object[] {"ds1", "Run 1", 0});
        db.execSQL("INSERT INTO column_info VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"c1", "Force", 0, "ds1", "g1", "%.1f", "N", "", "BUILT_IN_SENSORS", 5});
        db.execSQL("INSERT INTO table_info VALUES (?, ?)", new Object[] {"c1", "values c1"});
        // Rows go in with ids 2 and then 0, out of order and skipping 1. The import places each
        // value by its id, so index 0 is 1.5, index 1 is a gap and index 2 is 3.5.
        ContentValues row = new ContentValues();
        row.put("id", 2);
        row.put("value", "3.5");
        // ContentValues.insert also needs the quoted name, because the raw name contains a space.
        db.insert("\"values c1\"", null, row);
        row.put("id", 0);
        row.put("value", "1.5");
        db.insert("\"values c1\"", null, row);
        // The base axis spans 0 to 10 and the left trace spans -1 to 4. The test expects yAxis.max
        // 4.0 from left_trace_max and the x-axis column c1 from base_col_id. The flags are stored
        // as the text "true" and "false".
        db.execSQL("INSERT INTO view_list (view_id, base_col_id, column_id, base_min, base_max, left_trace_min,"
                + " left_trace_max, view_type, title, connect_lines, lines_and_points) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[] {"v1", "c1", "c1", 0.0, 10.0, -1.0, 4.0, "graph", "Force graph", "true", "false"});
        db.execSQL("INSERT INTO graph_plot VALUES (?, ?)", new Object[] {"v1", "c1"});
        // The database is closed before the import, so its rows are on disk and the file can be
        // removed afterwards.
        db.close();

        DataWorld.clearAll();
        DataWorld.importDataFile(context, dir.getAbsolutePath(), "old.db");

        DataSet set = DataWorld.findDataSet("ds1");
        assertNotNull(set);
        assertEquals("Run 1", set.getName());
        DataColumn2 force = DataWorld.getColumn("c1");
        assertEquals("Force", force.getColumnName());
        assertEquals(SensorType.BUILT_IN_SENSORS, force.getSourceType());
        assertEquals(1.5, force.getNumericValueAt(0), 0.0);
        assertNull(force.getNumericValueAt(1));
        assertEquals(3.5, force.getNumericValueAt(2), 0.0);

        // Slot 0 holds the only view, v1.
        GraphSettings graph = DataWorld.getGraph(0);
        assertEquals("Force graph", graph.title);
        assertEquals("c1", graph.xAxis.columnIds.get(0));
        assertEquals(4.0, graph.yAxis.max, 0.0);
        // The import removes the file it read.
        assertFalse(file.exists());
    }

    @Test
    public void graphViewsBeyondTheThreeSlotsAreSkipped() {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        File file = new File(dir, "four.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE data_set_info (data_set_id TEXT, name TEXT, position INTEGER)");
        // This test only needs set and view rows, so the other tables have just one column. They
        // must still exist.
        db.execSQL("CREATE TABLE column_info (column_id TEXT)");
        db.execSQL("CREATE TABLE table_info (column_id TEXT)");
        db.execSQL(CREATE_VIEW_LIST);
        db.execSQL("CREATE TABLE graph_plot (view_id TEXT, column_id TEXT)");
        db.execSQL("CREATE TABLE graph_selection (selection_id TEXT)");
        db.execSQL("INSERT INTO data_set_info VALUES (?, ?, ?)", new Object[] {"ds1", "Run 1", 0});
        // Views v1 to v4 are inserted in order.
        for (int i = 1; i <= 4; i++)
            db.execSQL("INSERT INTO view_list (view_id, view_type, title) VALUES (?, ?, ?)",
                    new Object[] {"v" + i, "graph", "Graph " + i});
        db.close();

        DataWorld.clearAll();
        DataWorld.importDataFile(context, dir.getAbsolutePath(), "four.db");

        assertEquals("Run 1", DataWorld.findDataSet("ds1").getName());
        // "Graph 3" in slot index 2 shows that the first three views keep their order, while v4
        // has no slot.
        assertEquals("Graph 3", DataWorld.getGraph(2).title);
        assertFalse(file.exists());
    }
}
