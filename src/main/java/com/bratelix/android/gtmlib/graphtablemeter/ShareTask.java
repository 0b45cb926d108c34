/*
 * Prepares a share in the background. Before starting, it shows progress and calls onHide on the
 * worker; the background thread calls onFocus. Afterwards it calls onBlur and clears the sharing
 * flag that the constructor set.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.os.AsyncTask;

import com.bratelix.android.gtmlib.StringResources;

class ShareTask extends AsyncTask<Void, Void, Void> {
	final GtmBaseActivity activity;
	private final GraphTableExecutive worker;

	public ShareTask(GtmBaseActivity activity, GraphTableExecutive worker) {
		this.activity = activity;
		activity.sharing = true;
		this.worker = worker;
	}

	@Override
	protected Void doInBackground(Void... params) {
		worker.onFocus();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		worker.onBlur();
		activity.sharing = false;

		// Progress stays visible while gweaPending is set on the worker's activity.
		if (!worker.activity.gweaPending) {
			activity.hideProgress();
		}
	}

	@Override
	protected void onPreExecute() {
		activity.showProgress(activity.getString(StringResources.preparing_for_share));

		worker.onHide();
	}

}
