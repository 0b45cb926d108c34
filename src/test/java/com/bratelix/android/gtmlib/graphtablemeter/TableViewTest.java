package com.bratelix.android.gtmlib.graphtablemeter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataSet;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
        DataWorld.clearAll();
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataWorldService.class), new LocalBinder(service));
        Intent intent = new Intent(app, GtmBaseActivity.class)
                .putExtra("selectedDataSource", new Sensor2(app, SensorType.MANUAL));
        GtmBaseActivity activity = Robolectric.buildActivity(GtmBaseActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        TableView table = activity.findViewById(ViewIds.table);
        DataSet dataSet = (DataSet) DataWorld.getDataSets().get(0);
        List<String> ids = dataSet.copyColumnIds();
        DataColumn2 second = DataWorld.getColumn(ids.get(1));

        table.setCellValue(1, 2, "7.25", false);
        assertEquals(7.25, second.getNumericValueAt(2), 1e-12);

        table.selectCell(2, 1);
        table.copyToClipboard();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(second.getCellText(activity, 2) + "\n",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
