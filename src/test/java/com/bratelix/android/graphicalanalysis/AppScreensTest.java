/*
 * Robolectric tests that reach each screen through the intents the app itself sends, not by
 * starting activities directly. setUp runs before each test: it empties the static DataWorld store
 * and binds a real DataWorldService, so each test starts with no data sets and a live service. The
 * helpers chain together. launchHome resolves the launcher intent, openSelector clicks the
 * create-new tile and follows the intent that click starts, and openGraphScreen taps a source row
 * and follows again. After each step the main looper is idled so that posted work has run before
 * the next assertion.
 */
package com.bratelix.android.graphicalanalysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.gtmlib.ViewIds;
import com.bratelix.android.gtmlib.dataworld.DataColumn2;
import com.bratelix.android.gtmlib.dataworld.DataWorldService;
import com.bratelix.android.gtmlib.dataworld.DisplayMode;
import com.bratelix.android.gtmlib.dataworld.LocalBinder;
import com.bratelix.android.gtmlib.graphtablemeter.GtmBaseActivity;
import com.bratelix.android.gtmlib.help.HelpBaseActivity;
import com.bratelix.android.test.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

/**
 * Each screen opened the way the app opens it: the home screen from the launcher, the source type
 * selector from its "create new" tile, the graph/table/meter screen from the selector (built-in
 * sensors and manual entry) with the real data service, and help from the home menu.
 */
@RunWith(AppTestRunner.class)
public class AppScreensTest {
    /**
     * Robolectric's application, fetched again in each setUp and used for strings, the package
     * manager and service binding.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // DataWorld keeps its data in static state, so without this a previous test's data sets
        // would break counts such as the single data set expected after the view intent.
        DataWorld.clearAll();
        DataWorldService service = Robolectric.setupService(DataWorldService.class);
        // Any bindService naming DataWorldService now receives this service's LocalBinder, so
        // activities talk to the service built just above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DataWorldService.class), new LocalBinder(service));
    }

    private ExperimentBaseActivity launchHome() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolving through the package manager lets the manifest, not the test, decide which
        // activity is the home screen; exactly one match is required.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(1, found.size());
        assertEquals(ExperimentBaseActivity.class.getName(), found.get(0).activityInfo.name);
        // setup() runs the activity through create, start and resume, and building with the launch
        // intent mirrors a start from the launcher.
        ExperimentBaseActivity home = Robolectric.buildActivity(ExperimentBaseActivity.class, launch).setup().get();
        idle();
        return home;
    }

    /**
     * Runs every task queued on the main looper that is already due; it does not move the clock
     * forward, so delayed tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next intent `from` started, checks its target class, then builds the activity with
     * that same intent so its extras and data arrive unchanged.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle();
        return activity;
    }

    /**
     * Depth-first search for a TextView whose text equals `text` exactly. A view that is not
     * VISIBLE ends the search along its branch, so text inside a hidden group never counts.
     */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals compares characters, so styled or spanned text still matches its plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The index in home.experiments is used directly as the grid position in openSelector, so the
     * adapter must list tiles in the same order.
     */
    private static int createNewPosition(ExperimentBaseActivity home) {
        for (int i = 0; i < home.experiments.size(); i++) {
            if (home.experiments.get(i).isCreateNew()) {
                return i;
            }
        }
        throw new AssertionError("no create-new tile");
    }

    private SourceTypeSelectorActivity openSelector() {
        ExperimentBaseActivity home = launchHome();
        GridView grid = home.findViewById(R.id.experiments);
        int position = createNewPosition(home);
        // The tile view comes from the adapter rather than from the grid's children, and the
        // position is passed as both position and id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        return follow(home, SourceTypeSelectorActivity.class);
    }

    /**
     * sourceRow is the view id of a selector row, such as R.id.built_in_sensors; the screen must
     * open in GRAPH_1 mode with its main graph visible.
     */
    private GtmBaseActivity openGraphScreen(int sourceRow) {
        SourceTypeSelectorActivity selector = openSelector();
        selector.findViewById(sourceRow).performClick();
        GtmBaseActivity gtm = follow(selector, GtmBaseActivity.class);
        assertEquals(DisplayMode.GRAPH_1, gtm.getViewState());
        assertTrue(gtm.findViewById(ViewIds.main_graph_layout).isShown());
        return gtm;
    }

    @Test
    public void homeScreenFromTheLauncherShowsTheCreateNewTile() {
        ExperimentBaseActivity home = launchHome();
        assertEquals(app.getString(R.string.app_marketing_name), home.getTitle().toString());
        assertTrue(shows(home.findViewById(R.id.experiments), app.getString(R.string.create_new_experiment)));
    }

    @Test
    public void createNewOpensTheSourceTypeSelector() {
        SourceTypeSelectorActivity selector = openSelector();
        assertTrue(selector.findViewById(R.id.built_in_sensors).isShown());
        assertTrue(selector.findViewById(R.id.manual_entry).isShown());
    }

    @Test
    public void builtInSensorsOpenTheGraphScreen() {
        assertTrue(openGraphScreen(R.id.built_in_sensors).getDataSource().isBuiltIn());
    }

    @Test
    public void manualEntryOpensTheGraphScreen() {
        assertTrue(openGraphScreen(R.id.manual_entry).getDataSource().isManual());
    }

    /** Another app views a saved experiment through the documents provider: the graph screen opens it. */
    @Test
    public void viewIntentWithAProviderDocumentOpensThatExperiment() throws Exception {
        launchHome();
        String title = app.getString(R.string.ball_toss);
        // The document id is "root:" plus the ball toss title. The content resolver supplies the
        // MIME type, so the intent resolves the way a real VIEW from another app would.
        Uri doc = DocumentsContract.buildDocumentUri("com.bratelix.android.gtmlib.data.vstexperiments", "root:" + title);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(doc, app.getContentResolver().getType(doc));
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        assertEquals(GtmBaseActivity.class.getName(), found.get(0).activityInfo.name);

        // The built activity is not kept; the result is checked only through the static DataWorld.
        Robolectric.buildActivity(GtmBaseActivity.class, view).setup();
        // Polls at most 100 times at 50 ms, about 5 s in total, and stops as soon as a data set
        // appears. Thread.sleep gives other threads time to run, and idle then runs whatever they
        // posted to the main looper.
        for (int i = 0; i < 100 && DataWorld.getDataSets().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }

        assertEquals(1, DataWorld.getDataSets().size());
        // The y column is the first column on graph 0's y axis, looked up by id in DataWorld.
        DataColumn2 y = DataWorld.getColumn(DataWorld.getGraph(0).yAxis.columnIds.get(0));
        assertTrue(y.getCount(true) >= 10);
    }

    @Test
    public void helpFromTheHomeMenu() {
        ExperimentBaseActivity home = launchHome();
        // The handler is called directly with a fake menu item, so no menu is inflated.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        HelpBaseActivity help = follow(home, HelpBaseActivity.class);
        GridView tips = help.findViewById(ViewIds.quick_tips);
        assertTrue(tips.isShown());
        assertTrue(tips.getAdapter().getCount() > 0);
    }
}
