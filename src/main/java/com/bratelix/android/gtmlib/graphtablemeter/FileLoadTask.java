/*
 * Loads a saved experiment on a background thread while a progress message is shown. onPreExecute
 * shows progress and marks the data as changed. doInBackground reads the intent flags and either
 * imports an old-format file or loads a data model file into DataWorld. onPostExecute then hides
 * the progress, clears the changed flag and restores the views. The two flags are set in loadFile
 * and read afterwards in onFileLoaded.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.Intent;
import android.os.AsyncTask;

import com.bratelix.android.gtmlib.R;
import com.bratelix.android.gtmlib.dataworld.DataWorld;
import com.bratelix.android.sensor.SensorUtils;

class FileLoadTask extends AsyncTask<Void, Void, Void> {
    private final GtmBaseActivity activity;
    private final String fileName;
    private final Intent intent;
    private boolean oldFileFormat;
    private boolean cannedFile;

    public FileLoadTask(GtmBaseActivity activity, String fileName, Intent intent) {
        this.activity = activity;
        this.fileName = fileName;
        this.intent = intent;
    }

    protected Void loadFile(Void... voids) {
        oldFileFormat = intent.getBooleanExtra("OldFileFormat", false);
        cannedFile = intent.getBooleanExtra("CannedFile", false);
        // Old-format files are imported from the experiments directory; all others are loaded from
        // the data model directory, with the intent passed along.
        String dir = oldFileFormat? SensorUtils.getExperimentsDir(activity) : SensorUtils.getDataModelDir(activity);

        if (oldFileFormat){
            DataWorld.importDataFile(activity, dir, fileName);
        } else {
            DataWorld.loadFile(activity, dir, fileName, intent);
        }
        return null;
    }

    protected void onFileLoaded(Void result) {
        activity.hideProgress();
        // The data was just read from disk, so it counts as unchanged once loading ends.
        DataWorld.setChanged(false);
        activity.restoreViewState();
        if (oldFileFormat) {
            // An import can change which menu items apply, so the options menu is marked for
            // rebuilding.
            activity.setOptionsMenuDirty(true);
        }
        if (cannedFile) {
            // A canned file gets a device name made unique from its file name, and the menu is
            // rebuilt to show it.
            String deviceName = SensorUtils.uniqueFileName(activity, fileName);
            activity.setDeviceName(deviceName);
            activity.setOptionsMenuDirty(true);
        }
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return loadFile(voids);
    }

    @Override
    protected void onPostExecute(Void result) {
        onFileLoaded(result);
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress(activity.getString(R.string.loading_file));
        DataWorld.setChanged(true);
    }
}
