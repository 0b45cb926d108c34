package com.bratelix.android.gtmlib.ipc.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens an experiment database of the old format, copied into the app's database folder by
 * DataWorld.importDataFile and read by its loaders. Existing tables and rows are never dropped or
 * changed; a database without the tables gets them empty, so the loaders find nothing to import.
 * Each column's values live in their own table (id INTEGER row index, value TEXT), named in
 * table_info.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS data_set_info (data_set_id TEXT, name TEXT, position INTEGER)",
        "CREATE TABLE IF NOT EXISTS column_info (column_id TEXT, name TEXT, position INTEGER,"
            + " data_set_id TEXT, group_id TEXT, format_str TEXT, units TEXT, latest_changed TEXT,"
            + " data_source_type TEXT, values_timestamp INTEGER)",
        "CREATE TABLE IF NOT EXISTS table_info (column_id TEXT, tbl_name TEXT)",
        "CREATE TABLE IF NOT EXISTS view_list (view_id TEXT, base_col_id TEXT, column_id TEXT,"
            + " left_trace_min REAL, left_trace_min_user TEXT, left_trace_max REAL,"
            + " left_trace_max_user TEXT, base_min REAL, base_min_user TEXT, base_max REAL,"
            + " base_max_user TEXT, view_type TEXT, title TEXT, caption TEXT, connect_lines TEXT,"
            + " lines_and_points TEXT)",
        "CREATE TABLE IF NOT EXISTS graph_plot (view_id TEXT, column_id TEXT)",
        "CREATE TABLE IF NOT EXISTS graph_selection (selection_id TEXT, view_id TEXT, examine TEXT,"
            + " fit_type TEXT, annotation TEXT, annotation_offset_x REAL, annotation_offset_y REAL,"
            + " statistics TEXT, fit_parameter TEXT, selection_min REAL, selection_max REAL,"
            + " flag_draw_y INTEGER, statistics_draw_y INTEGER, fit_draw_y INTEGER)"
    };

    public DatabaseHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TABLES) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }

    /**
     * Files written by newer versions are read as they are.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
