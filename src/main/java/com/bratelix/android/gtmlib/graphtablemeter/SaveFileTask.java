/*
 * Saves the activity's thumbnail and data file on a background thread while a progress message is
 * shown. onPreExecute shows the saving message on the UI thread, doInBackground writes the
 * thumbnail and then the file, and onPostExecute hides the progress and passes the stored callback
 * code to handleDialogResult, so the follow-up action runs only after the save finishes.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.os.AsyncTask;

import com.bratelix.android.gtmlib.StringResources;
import com.bratelix.android.gtmlib.dataworld.DataWorld;

class SaveFileTask extends AsyncTask<Void, Void, Void> {
    private final GtmBaseActivity activity;
    private final String fileName;
    private final String filePath;
    private final ActionCode callback;

    public SaveFileTask(
            GtmBaseActivity activity,
            String fileName,
            String filePath,
            ActionCode callback)    // ending behavior
    {
        this.activity = activity;
        this.fileName = fileName;
        this.filePath = filePath;
        this.callback = callback;
    }

    protected Void saveInBackground(Void... voids) {
        activity.saveThumbnail();
        DataWorld.saveFile(activity, fileName, filePath, null);
        return null;
    }

    protected void onSaveComplete(Void aVoid) {
        activity.hideProgress();
        activity.handleDialogResult(callback);
    }

    @Override
    protected Void doInBackground(Void... voids) {
        return saveInBackground(voids);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        onSaveComplete(aVoid);
    }

    @Override
    protected void onPreExecute() {
        activity.showProgress(activity.getString(StringResources.saving_file));
    }
}
