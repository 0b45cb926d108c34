/*
 * Home screen that lists saved experiments in a multi-select grid. onCreate may finish at once
 * when the activity is only brought to front; otherwise it records the install time once and
 * copies the bundled sample experiments whenever the device language differs from the one
 * recorded. It then loads the sensor map and builds the grid. The experiment list combines files
 * from the data-model directory (new format) and the experiments directory (old format) with a
 * dummy "create new" entry, then sorts them. The grid adapter reads this same list, so grid
 * positions equal list indices, which selection and deletion rely on. A local "experiment_renamed"
 * receiver is registered only while resumed.
 */
package com.bratelix.android.graphicalanalysis;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.apps.forscience.whistlepunk.api.scalarinput.VSTDiscoverer;
import com.bratelix.android.gtmlib.dataworld.SensorMapLoader;
import com.bratelix.android.gtmlib.graphtablemeter.DialogHostActivity;
import com.bratelix.android.gtmlib.help.HelpBaseActivity;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ExperimentBaseActivity extends DialogHostActivity {
    static String logTag = "ExperimentBaseActivity";
    
    LayoutInflater inflater;
    BaseAdapter adapter;
    GridView experimentGrid;

    /**
     * Grid position i shows experiments.get(i); reloadExperiments replaces this list and
     * deleteExperiments removes entries from it.
     */
    List<ExperimentFile> experiments = new ArrayList<ExperimentFile>();
    /**
     * Non-null while the contextual selection mode is active; the Manage item will not start a
     * second one.
     */
    ActionMode actionMode;
    
    /**
     * Registered in onResume and unregistered in onPause.
     */
    private final BroadcastReceiver renamedReceiver = new ExperimentStateChangeReceiver(this);

    final ActionMode.Callback actionModeCallback = new ExperimentActionModeCallback(this);
    
    /**
     * A stored time of -1 is treated as no earlier nag: the nag shows and now is saved. Later it
     * shows again only after more than 108000000 ms (30 hours); e.g. last at 0 and now at
     * 108000001 shows it and stores 108000001.
     */
    private void maybeShowNag() {
        long lastNagTime = getLongPreference( "nag_time" );
        long now = System.currentTimeMillis();
        if( -1 == lastNagTime ) {
            saveLongPreference("nag_time", now);
            showNag( null );
        } else {
            long lastNagTimeDiff = ((now - getLongPreference( "nag_time" )));
            if( lastNagTimeDiff > 108000000 ) {
                saveLongPreference("nag_time", now);
                showNag( null );
            }
        }
    }
    
    //if our language changes  or we install new
    //build out the Files/ dir in assets with (at least) two types of files <Name>.data and <Name>_thumb.png
    private void copyCannedExperiments() {
        // The language is saved first, so onCreate will not call this again for the same language
        // even if copying below fails.
        saveStringPreference("CannedInstalledLocale", Locale.getDefault().getLanguage());
        AssetManager assetManager = getAssets();
        List table = new ArrayList();
        table.add(new CannedExperiment(this,
              "boyles_law",
              getString(R.string.boyles_law)));
       table.add(new CannedExperiment(this,
              "ball_toss",
              getString(R.string.ball_toss)));
       table.add(new CannedExperiment(this,
              "plant_transpiration",
              getString(R.string.plant_transpiration)));
       table.add(new CannedExperiment(this,
              "crystal_violet_kinetics",
              getString(R.string.crystal_violet_kinetics)));
       table.add(new CannedExperiment(this,
              "periodic_table",
              getString(R.string.periodic_table)));
        // Removes any earlier copies in the old-format directory under the current file names.
        Iterator it = table.iterator();
        // cleanup first
        while (it.hasNext()) {

            CannedExperiment old = (CannedExperiment) it.next();
            new File(SensorUtils.getExperimentsDir(this), old.getFileName()).delete();
            
        }
        // Also removes old-format files stored under these fixed names.
        List oldNames = new ArrayList();
        oldNames.add("Boyle's Law");
        oldNames.add("Ball Toss");
        oldNames.add("Plant Transpiration");
        oldNames.add("Crystal Violet Kinetics");
        oldNames.add("Periodic Table");
        
        
        it = oldNames.iterator();
        while (it.hasNext()) {
            String oldName = (String) it.next();
            new File(SensorUtils.getExperimentsDir(this), oldName).delete();
            
        }
  
        
        //get any old installed temp names
        String oldFileNames = getStringPreference("CannedFileNames");
        // CannedFileNames holds the comma-joined names from the previous copy; each is deleted
        // from the data-model directory before the new copies are written.
        if (!TextUtils.isEmpty(oldFileNames) ) {
            String[] oldFileNamesArray = oldFileNames.split(",");
            int numEntries = oldFileNamesArray.length;
            for (int i = 0; i<numEntries; i++) {
                String aDBFileName = oldFileNamesArray[i];
                new File(SensorUtils.getDataModelDir(this), aDBFileName).delete();

            }
        }

        // Builds "a,b,c,d,e," with a trailing comma; split(",") drops the trailing empty string,
        // so the next run sees only the five names.
        StringBuilder sb = new StringBuilder();
        it = table.iterator();
        while (it.hasNext()) {
            CannedExperiment nat = (CannedExperiment) it.next();
            sb.append(nat.getFileName()).append(",");
        }

        saveStringPreference("CannedFileNames", sb.toString());
 
        Long installTimeMillis = null;

        String installTimeAsString = getStringPreference("InstallTime");
        try { 
            // The value was stored in onCreate as decimal milliseconds.
            installTimeMillis = Long.parseLong(installTimeAsString);
        } catch (NumberFormatException e) {
            Log.e(logTag, "Bad time in prefs " + installTimeAsString);
        }

        it = table.iterator();
        while (it.hasNext()) {
            CannedExperiment nat = (CannedExperiment) it.next();
            try {
                String id = nat.getAssetName();
                id += ".data";
                String fileName = nat.getFileName();
                // Reads asset "Files/<asset>.data" and writes it to the data-model directory under
                // the experiment's file name.
                BufferedInputStream in = new BufferedInputStream(assetManager.open("Files/" + id));
                File file = new File(SensorUtils.getDataModelDir(this), fileName);
                BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
                SensorUtils.copyStream(in, fout);
                // Makes each copied file's last-modified time the install time rather than the
                // moment of copying.
                file.setLastModified(installTimeMillis);
    
            } catch (IOException e) {
                 // An IOException for one sample is printed and the loop moves on to the next
                 // sample.
                 e.printStackTrace();
            }
        }

        it = table.iterator();
        while (it.hasNext()) {
            CannedExperiment nat = (CannedExperiment) it.next();
            try {
                String id = nat.getAssetName();
                id += "_thumb";
                id += ".png";
                String fileName = nat.getFileName();
                // Thumbnails come from "Files/<asset>_thumb.png" and get the same file name as the
                // data file, so a thumbnail is found, and deleted, by experiment name.
                BufferedInputStream in = new BufferedInputStream(getAssets().open("Files/" + id));
                File file = new File(SensorUtils.getThumbsDir(this), fileName);
                BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(file));
                SensorUtils.copyStream(in, fout);
        
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }       
     }


    /**
     * The rename item shows only when exactly one experiment is checked and it is not a sample.
     * The first checked position below the adapter count is mapped to the list index. The title
     * uses the count both to pick the plural form and as its argument, e.g. 3 gives the resource's
     * form for 3.
     */
    final void updateActionModeTitle() {
        int numSelected = experimentGrid.getCheckedItemCount();
        if (numSelected == 1) {
            ExperimentFile selected = null;
            SparseBooleanArray array = experimentGrid.getCheckedItemPositions();
            int size = adapter.getCount();
            for (int i = 0; i < size; i++) {
                if (array.get(i)) {
                    selected = (ExperimentFile) experiments.get(i);
                    break;
                }
            }
            
            // canned experiments cannot be renamed
            if (selected != null && !selected.isCannedFile(this)) {
                actionMode.getMenu().findItem(R.id.menu_rename).setVisible(true);
            } else {
                actionMode.getMenu().findItem(R.id.menu_rename).setVisible(false);
            }
        } else {
            actionMode.getMenu().findItem(R.id.menu_rename).setVisible(false);
        }
        String title = getResources().getQuantityString(R.plurals.cab_selected,
            numSelected, numSelected);
        actionMode.setTitle(title);
    }     
    
    // Clears the selection of all selected items.
    final void clearSelection() {
        // Covers every grid position, including the dummy entry.
        int length = experimentGrid.getCount();
        for (int i = 0; i < length; i++) {
            experimentGrid.setItemChecked(i, false);
        }
    }

    final void createNewExperiment() {
        
       // New experiments start at SourceTypeSelectorActivity only while the VSTDiscoverer service
       // is not running; otherwise a toast asks the user to stop the other app.
       if ( !isServiceRunning( VSTDiscoverer.class)){
            Intent intent = new Intent(this, SourceTypeSelectorActivity.class);
            startActivity(intent);
          
       } else {
           Toast.makeText(this, "Please stop the Science Journal app before running Graphical Analysis", Toast.LENGTH_LONG).show();
       }
    }
    
    /** This doesn't sort, just finds the files and sets the flag to see if it is new format or not*/
    private List loadExperiments() {
        List experiments = new ArrayList();
        File dir = new File(SensorUtils.getDataModelDir(this));
        File[] files = dir.listFiles();
        // listFiles gives null for a missing or unreadable directory, which is skipped and yields
        // no entries.
        if (files != null) {
            for (File file : dir.listFiles()) {
                if (!file.isDirectory()) {
                    ExperimentFile expFile = new ExperimentFile();
                    expFile.setName(file.getName());
                    expFile.setLastModified(file.lastModified());
                    // Files in the data-model directory are the new format; those in the
                    // experiments directory below are flagged old format, which tells
                    // deleteExperiments where each file lives.
                    expFile.setOldDBFormat(false);
                    experiments.add(expFile);
                }
            }
        }
        File dir2 = new File(SensorUtils.getExperimentsDir(this));
        files = dir2.listFiles();
        if (files != null) {
            for (File file : dir2.listFiles()) {
                if (!file.isDirectory()) {
                    ExperimentFile expFile = new ExperimentFile();
                    expFile.setName(file.getName());
                    expFile.setLastModified(file.lastModified());
                    expFile.setOldDBFormat(true);
                    experiments.add(expFile);
                }
            }
        }
        return experiments;
    }

    private void reloadExperiments() {
        experiments = loadExperiments();
        // Rebuilds the options menu, since onCreateOptionsMenu picks its layout from the list
        // size.
        invalidateOptionsMenu();
        // Add a dummy "create new" entry to the grid.
        ExperimentFile experiment = new ExperimentFile();
        experiment.setCreateNew(true); // This is a dummy experiment.
        experiment.setLastModified(0);
        experiment.setName(getString(R.string.create_new_experiment));
        // The dummy "create new" entry is added before sorting, so the sort decides its position
        // like any other entry.
        experiments.add(experiment);
        LogSettings.log(LogCategory.FileIO,"", "experiments before sort: " + experiments.toString());
        Collections.sort(experiments);
        LogSettings.log(LogCategory.FileIO,"", ".     after sort: " + experiments.toString());
        // Redraws the grid from the new list.
        adapter.notifyDataSetChanged();
    }

    public void deleteExperiments(boolean[] checkedExperiments) {
        List<ExperimentFile> deletedExperiments = new ArrayList<ExperimentFile>();
        // checkedExperiments is indexed like experiments. The dummy entry is skipped, and a failed
        // file or thumbnail delete is only logged, so the entry still leaves the list.
        for (int i = 0; i < checkedExperiments.length; i++) {
            if (checkedExperiments[i]) {
                ExperimentFile experiment = (ExperimentFile) experiments.get(i);
                if (!experiment.isCreateNew()) {
                    String baseDirName;
                    // The format flag set in loadExperiments picks the directory the file came
                    // from.
                    if (experiment.isOldDBFormat()) {
                        baseDirName = SensorUtils.getExperimentsDir(this);
                    } else {
                        baseDirName = SensorUtils.getDataModelDir(this);
                    }
                    if(!(new File(baseDirName, experiment.getName())).delete()) {
                        Log.e(logTag, "could not delete " + baseDirName );
                    }
                    String thumbDirName = SensorUtils.getThumbsDir(this) + "/" +
                            experiment.getName();
                    if(!(new File(thumbDirName)).delete()) {
                        Log.e(logTag, "could not delete " + thumbDirName);
                    }
                    deletedExperiments.add(experiment);
                }
            }
        }
        // Entries are removed only after the scan, so index i keeps matching the checked array
        // during it.
        for (ExperimentFile deletedExperiment : deletedExperiments) {
            experiments.remove(deletedExperiment);
        }
        adapter.notifyDataSetChanged();
        if (!deletedExperiments.isEmpty()) {
            // When something was deleted, the menu refresh is left to an idle handler that runs
            // once the message queue is idle.
            Looper.myQueue().addIdleHandler(new OptionsMenuIdleHandler(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The non-short-circuit & evaluates both tests; the activity finishes when it was only
        // brought to front and the intent has no extras.
        if ((0 != (getIntent().getFlags() &  Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT))
                & null==getIntent().getExtras()) {
            //FLAG_ACTIVITY_BROUGHT_TO_FRONT  == 0x00400000
            finish();
            return;
        }
        // Written only once, as decimal milliseconds; copyCannedExperiments reads it back to stamp
        // the sample files.
        if (TextUtils.isEmpty(getStringPreference("InstallTime"))) {
            Long installTime = System.currentTimeMillis();
            saveStringPreference("InstallTime", "" + installTime);
        }
        String currentLocale = Locale.getDefault().getLanguage();
        String installedLocale = getStringPreference("CannedInstalledLocale");
        // TextUtils.equals treats null as unequal to a language, so the first launch always copies
        // the samples.
        boolean isInstalledLocaleSame = TextUtils.equals(installedLocale, currentLocale);
        if (!isInstalledLocaleSame) {
                copyCannedExperiments();
        }
        // A missing sensor map is only logged and start-up continues.
        if(!SensorMapLoader.initialize(this))
        {
            Log.w("VST", "couldn't load sensormap file");
        }
        
        setContentView(R.layout.experiment_base_activity);
        setTitle(getString(R.string.app_marketing_name));
        inflater = getLayoutInflater();
        experimentGrid = (GridView) findViewById(R.id.experiments);
        adapter = new ExperimentGridAdapter(this, this);
        // Multiple choice mode is what lets getCheckedItemPositions and getCheckedItemCount track
        // the selection.
        experimentGrid.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
        experimentGrid.setAdapter(adapter);
        experimentGrid.setOnItemClickListener(new ExperimentItemClickListener(this));
        experimentGrid.setOnItemLongClickListener(new ExperimentItemLongClickListener(this));
        reloadExperiments();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A size of 1 means only the dummy entry, so the empty-list menu is shown.
        if (experiments.isEmpty() || experiments.size() == 1 /* only have dummy experiment */) {
            getMenuInflater().inflate(R.menu.empty_experiment_view_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.experiment_menu, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Frees the grid's thumbnails before the activity goes away.
        cleanupView(findViewById(R.id.experiments));
        super.onDestroy();
    }

    /**
     * Lets go of the thumbnails a view tree holds, so their bitmaps do not outlive the screen.
     * The view is null when onCreate finished before setContentView.
     */
    private static void cleanupView(View view) {
        if (view instanceof ImageView) {
            Drawable d = ((ImageView) view).getDrawable();
            if (d != null) {
                // Clears the drawable's callback so it holds no reference back to the view.
                d.setCallback(null);
            }
            ((ImageView) view).setImageDrawable(null);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                cleanupView(group.getChildAt(i));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to handled; Manage reports false when selection mode is already active.
        boolean retVal = true;
        int itemId = item.getItemId();
        if (itemId == R.id.action_new_experiment) {
            createNewExperiment();
        } else if (itemId == R.id.action_manage) {
            if (actionMode != null) {
                retVal = false;
            } else {
                actionMode = startActionMode(actionModeCallback);
            }
        } else if (itemId == R.id.action_help) {
            Intent intent = new Intent(this, HelpBaseActivity.class);
            startActivity(intent);
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(renamedReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The nag is shown only on Android M and newer; older versions hide it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            maybeShowNag();
        } else {
            hideNag();
        }
        // Registered before super.onResume and unregistered in onPause, so renames are heard only
        // while resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                renamedReceiver,
                new IntentFilter("experiment_renamed"));
        super.onResume();
    }

}
