/*
 * Drives TableView on a manual-entry GtmBaseActivity, either by direct calls (setCellValue,
 * selectCell, copyToClipboard) or by dispatching synthetic touches, and then checks the values
 * that DataWorld's columns hold. openManualEntry, which other tests also use, clears DataWorld,
 * binds a fresh service and opens the screen on a graph; openManualTable adds the trip through the
 * Views dialog to the table. yHolds fills the Y column with 1 to n and recalculates the layout,
 * then getCellPoint gives the positions that touch turns into events. A long press is made by
 * advancing the main looper's clock 350 ms between the down and the next event.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/**
 * The table shows the rows of the data set's columns: a value typed into a cell lands in that
 * column's row, and copying the selected cell gives the column's text for it.
 */
@RunWith(AppTestRunner.class)
public class TableViewTest {
    @Test
    public void aTypedCellIsStoredAndCopiedBack() {
        Application app = RuntimeEnvironment.getApplication();
        GtmBaseActivity activity = openManualEntry();

        TableView table = activity.findViewById(ViewIds.table);
        // The first data set is used; the second of its column ids is the Y column that later
        // cells are typed into.
        DataSet dataSet = (DataSet) DataWorld.getDataSets().get(0);
        List<String> ids = dataSet.copyColumnIds();
        DataColumn2 second = DataWorld.getColumn(ids.get(1));

        // setCellValue takes the column first and then the row, so this is row 2 of the second
        // column, read back below.
        table.setCellValue(1, 2, "7.25", false);
        assertEquals(7.25, second.getNumericValueAt(2), 1e-12);

        // selectCell takes the row first: (2, 1) is row 2 of column 1, the cell typed above, as
        // the clipboard check shows.
        table.selectCell(2, 1);
        table.copyToClipboard();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the column's own text for that cell followed by a newline that ends
        // the row.
        assertEquals(second.getCellText(activity, 2) + "\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Editing the Y column, Back to the graph and Views -> Table again shows the table. */
    @Test
    public void theTableOpensAgainAfterAYCellEdit() {
        GtmBaseActivity activity = openManualTable();

        TableView table = activity.findViewById(ViewIds.table);
        Point cell = table.getCellPoint(1, 0);
        // A down followed at once by an up is a short tap, which opens the cell editor for Y's
        // first row.
        touch(table, MotionEvent.ACTION_DOWN, cell);
        touch(table, MotionEvent.ACTION_UP, cell);
        EditText editor = activity.findViewById(ViewIds.table_cell_editview);
        editor.setText("4.5");
        // The IME Done action commits the typed text to the cell.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
        // Back returns to the graph, then the table is reopened through the Views dialog, the path
        // that must still work after an edit.
        activity.onBackPressed();
        showTable(activity);

        assertEquals(DisplayMode.TABLE, activity.getViewState());
        DataColumn2 y = DataWorld.getColumn(DataWorld.getActiveDataSet().copyColumnIds().get(1));
        assertEquals(4.5, y.getNumericValueAt(0), 1e-12);
    }

    private static void showTable(GtmBaseActivity activity) {
        ViewStateDialog dialog = ViewStateDialog.newInstance(activity.getViewState(), false);
        activity.showDialog(dialog);
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 is the table choice, as the TABLE view state asserted afterwards shows.
        shadowOf((AlertDialog) dialog.getDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Press, hold and drag over Y cells opens the clipboard bar; its Delete clears those cells. */
    @Test
    public void aSelectionOpensTheClipboardBarAndDeleteClearsIt() {
        GtmBaseActivity activity = openManualTable();
        // Y holds 1, 2, 3, 4 in rows 0 to 3.
        TableView table = yHolds(activity, 4);

        // Press-hold on Y's row 1 and drag to row 2 selects the cells holding 2 and 3.
        pressHoldAndDrag(table, table.getCellPoint(1, 1), table.getCellPoint(1, 2));
        ActionMode bar = activity.getActionMode();
        bar.getMenu().performIdentifierAction(ViewIds.menu_delete, 0);

        DataColumn2 y = DataWorld.getColumn(DataWorld.getActiveDataSet().copyColumnIds().get(1));
        // Deleting cells leaves them empty without removing rows: 4 stays at row 3 and is not
        // shifted up.
        assertNull(y.getNumericValueAt(1));
        assertNull(y.getNumericValueAt(2));
        assertEquals(4.0, y.getNumericValueAt(3), 1e-12);
    }

    /** Rows 2-3 picked in the row-number column and deleted from the bar leave rows 1, 4, 5. */
    @Test
    public void deletingSelectedRowsRemovesExactlyThoseRows() {
        GtmBaseActivity activity = openManualTable();
        TableView table = yHolds(activity, 5);

        // x 0 lies in the row-number column, and the y values come from Y's rows 1 and 2, so whole
        // rows 2 and 3 are selected.
        Point rowTwo = new Point(0, table.getCellPoint(1, 1).y);
        Point rowThree = new Point(0, table.getCellPoint(1, 2).y);
        pressHoldAndDrag(table, rowTwo, rowThree);
        activity.getActionMode().getMenu().performIdentifierAction(ViewIds.menu_delete, 0);

        DataColumn2 y = DataWorld.getColumn(DataWorld.getActiveDataSet().copyColumnIds().get(1));
        // Five rows less the two deleted leaves three, and the later values move up, unlike
        // deleting cells.
        assertEquals(3, y.getCount(true));
        assertEquals(1.0, y.getNumericValueAt(0), 1e-12);
        assertEquals(4.0, y.getNumericValueAt(1), 1e-12);
        assertEquals(5.0, y.getNumericValueAt(2), 1e-12);
    }

    /** Paste puts the whole clipboard text "12" in the held cell; Insert adds it there once. */
    @Test
    public void pasteAndInsertStoreTheClipboardValueWholeAndOnce() {
        GtmBaseActivity activity = openManualTable();
        TableView table = yHolds(activity, 3);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "12"));

        // Each pair is a Y row and a bar item: paste at row 0, then insert at row 2.
        int[][] cellAndItem = {{0, ViewIds.menu_paste}, {2, ViewIds.menu_insert_row}};
        for (int[] step : cellAndItem) {
            touch(table, MotionEvent.ACTION_DOWN, table.getCellPoint(1, step[0]));
            // Holding 350 ms before lifting makes a long press that opens the clipboard bar
            // without any drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            touch(table, MotionEvent.ACTION_UP, table.getCellPoint(1, step[0]));
            activity.getActionMode().getMenu().performIdentifierAction(step[1], 0);
        }

        // Y starts as 1, 2, 3; the paste turns it into 12, 2, 3, and the insert turns it into 12,
        // 2, 12, 3: four rows with 3 moved to row 3.
        DataColumn2 y = DataWorld.getColumn(DataWorld.getActiveDataSet().copyColumnIds().get(1));
        assertEquals(12.0, y.getNumericValueAt(0), 1e-12);
        assertEquals(12.0, y.getNumericValueAt(2), 1e-12);
        assertEquals(3.0, y.getNumericValueAt(3), 1e-12);
        assertEquals(4, y.getCount(true));
    }

    /** The table of a manual-entry experiment whose Y column holds 1, 2, ... rows. */
    private static TableView yHolds(GtmBaseActivity activity, int rows) {
        TableView table = activity.findViewById(ViewIds.table);
        for (int row = 0; row < rows; row++) {
            // Row r gets r + 1, so row 0 holds 1 and the last row holds the count.
            table.setCellValue(1, row, String.valueOf(row + 1), false);
        }
        // The layout is recalculated after filling, before callers ask getCellPoint for cell
        // positions.
        table.recalcLayout();
        return table;
    }

    /** Presses at from, holds 350 ms to start a selection, drags to to and lets go there. */
    private static void pressHoldAndDrag(TableView table, Point from, Point to) {
        touch(table, MotionEvent.ACTION_DOWN, from);
        // Advancing the main looper 350 ms lets the hold delay pass, so the press starts a
        // selection before the move arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        touch(table, MotionEvent.ACTION_MOVE, to);
        touch(table, MotionEvent.ACTION_UP, to);
    }

    /** A new manual-entry experiment on the graph screen, bound to a fresh data-world service. */
    static GtmBaseActivity openManualEntry() {
        Application app = RuntimeEnvironment.getApplication();
        // Clears DataWorld's static state before the service is created, so each caller starts
        // from an empty data world.
        DataWorld.clearAll();
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataWorldService.class), new LocalBinder(service));
        Intent intent = new Intent(app, GtmBaseActivity.class)
                .putExtra("selectedDataSource", new Sensor2(app, SensorType.MANUAL));
        GtmBaseActivity activity = Robolectric.buildActivity(GtmBaseActivity.class, intent).setup().get();
        // Runs the tasks queued during startup so the screen is settled before the caller acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static GtmBaseActivity openManualTable() {
        GtmBaseActivity activity = openManualEntry();
        showTable(activity);
        return activity;
    }

    private static void touch(TableView table, int action, Point cell) {
        // The touch lands 5 px right of and below the point getCellPoint gives, so it falls inside
        // the cell; both event times are 0.
        table.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, cell.x + 5, cell.y + 5, 0));
    }
}
