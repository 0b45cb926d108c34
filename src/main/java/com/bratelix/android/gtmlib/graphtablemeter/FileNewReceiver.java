/*
 * On a new-file broadcast, starts a FILE_NEW task for the current file name when
 * isOptionsMenuDirty is true, and otherwise shows a NewSessionDialog.
 */
package com.bratelix.android.gtmlib.graphtablemeter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class FileNewReceiver extends BroadcastReceiver {
	final GtmBaseActivity activity;

	FileNewReceiver(GtmBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.isOptionsMenuDirty()) {
			activity.startTask(activity.dataSource.getFileName(), ActionCode.FILE_NEW);
		} else {
			NewSessionDialog dialog = NewSessionDialog.newInstance();
			activity.showDialog(dialog);
		}
	}
}
