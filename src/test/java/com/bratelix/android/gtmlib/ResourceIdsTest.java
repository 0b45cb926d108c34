/*
 * Checks that constants in the gtmlib id tables resolve to resources with the expected type and
 * entry name, and agree with the generated R ids. It also checks that a sample of those resources
 * holds what the reading code needs: a format string, arrays sized to EquationType, a positive
 * dimension, a decodable bitmap, a readable raw file and an inflatable layout.
 */
package com.bratelix.android.gtmlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.bratelix.android.curvefit.EquationType;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/** The fixed ids of the gtmlib tables name the same resources as the generated R classes. */
@RunWith(AppTestRunner.class)
public class ResourceIdsTest {
    /**
     * Both fields come from the Robolectric application, created anew for each test instance.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources res = context.getResources();

    /**
     * Passes only if id resolves to a resource of that type with that entry name; an id that maps
     * to nothing makes the Resources lookups throw instead.
     */
    private void assertNames(int id, String type, String name) {
        assertEquals(type, res.getResourceTypeName(id));
        assertEquals(name, res.getResourceEntryName(id));
    }

    @Test
    public void eachTableConstantNamesItsResource() {
        assertNames(StringResources.ok, "string", "ok");
        assertNames(StringResources.graph_statistics_at, "string", "graph_statistics_at");
        assertNames(ViewIds.graph, "id", "graph");
        assertNames(ViewIds.collect_button_layout, "id", "collect_button_layout");
        assertNames(LayoutResources.gtm_main_activity, "layout", "gtm_main_activity");
        assertNames(ArrayResources.graph_fit_names, "array", "graph_fit_names");
        assertNames(BoolResources.tablet, "bool", "tablet");
        assertNames(ColorResources.graph_bk, "color", "graph_bk");
        assertNames(DimenResources.textsize_16sp, "dimen", "textsize_16sp");
        assertNames(MenuIds.gtm_main_menu, "menu", "gtm_main_menu");
        // DrawableResources.gwlink120a is expected to be a raw resource, not a drawable.
        assertNames(DrawableResources.gwlink120a, "raw", "gwlink120a");
        assertNames(GtmDrawables.table_keep_background_default, "drawable", "table_keep_background_default");
        // Styleable tables are arrays of attribute ids, indexed by the matching index constant.
        assertNames(StyleableResources.VST[StyleableResources.VST_textSize], "attr", "textSize");
        assertNames(StyleableResources.VST[StyleableResources.VST_tableMeterStyle], "attr", "tableMeterStyle");
        assertNames(StyleableResources.ButtonBarContainerTheme[StyleableResources.ButtonBarContainerTheme_buttonBarStyle],
                "attr", "buttonBarStyle");
        // The table values must also equal the R ids of this package and of the app package.
        assertEquals(R.string.ok, StringResources.ok);
        assertEquals(com.bratelix.android.graphicalanalysis.R.id.graph, ViewIds.graph);
    }

    @Test
    public void resourcesHoldWhatTheirCallersRead() throws Exception {
        // graph_statistics_at takes one string argument: formatting it with "3 s" gives "at 3 s".
        assertEquals("at 3 s", res.getString(StringResources.graph_statistics_at, "3 s"));
        // Both arrays must hold exactly one entry per EquationType value.
        assertEquals(EquationType.values().length, res.getStringArray(ArrayResources.graph_fit_names).length);
        assertEquals(EquationType.values().length, res.getStringArray(ArrayResources.graph_fit_subtitles).length);
        assertTrue(res.getDimension(DimenResources.textsize_16sp) > 0);
        assertNotNull(BitmapFactory.decodeResource(res, GtmDrawables.text_block_thumb));
        try (InputStream in = res.openRawResource(DrawableResources.sensortag_b_1_95)) {
            // The raw resource must yield 16 bytes in a single read.
            assertTrue(in.read(new byte[16]) == 16);
        }
        View row = LayoutInflater.from(context).inflate(LayoutResources.gtm_graph_coefficient, null);
        // The coefficient row layout must contain an EditText with the id coefficient_value.
        assertTrue(row.findViewById(ViewIds.coefficient_value) instanceof EditText);
    }

}
