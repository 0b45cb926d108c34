/*
 * Keeps a data source in step with a remote session by polling its status and fetching the column
 * values that changed. A status fetch runs as StatusFetchTask, and applyStatus takes each fetched
 * status. applyStatus then either starts a ColumnFetchTask for the changed columns, whose values
 * come back through dispatchValues, or restarts the throttle timer. The timer's listener starts
 * the next status fetch, and dispatchValues restarts the timer after storing values. currentStatus
 * and nullStatusReceived decide what isAvailable, requiresLiveReadout, isCollecting and
 * getLatestTimestamp report.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.bratelix.android.sensor.RepeatingTimer;
import com.bratelix.android.sensor.Sensor2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSyncController extends DataSource
{
    /**
     * Paces polling: it is restarted when a step ends, and its listener (RetryStatusCallback or
     * ReloadStatusCallback) starts the next status fetch.
     */
    private final RepeatingTimer throttle;
    private StatusFetchTask statusTask;
    private ColumnFetchTask uploadTask;
    private DataSession currentStatus;
    /**
     * True until the first applyStatus call ends, whether or not that status was null; gates the
     * showProgress check.
     */
    private boolean firstUpdate = true;
	/**
	 * Set while the latest status was null; it makes isAvailable and requiresLiveReadout return
	 * false, and it triggers a connected notice once a real status arrives.
	 */
	private boolean nullStatusReceived;

	public DataSyncController(Context context) {
		super(context);
		throttle = new RepeatingTimer(1000, true);
		nullStatusReceived = false;
	}

    /**
     * Replaces statusTask with a new fetch on the shared thread pool; applyStatus clears the
     * reference again.
     */
    final synchronized void startStatusTask()
    {
        statusTask = new StatusFetchTask(context, this);
        statusTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns an empty string, not null, while no status is held.
     */
    public String getStatusId()
    {
        return currentStatus != null ? currentStatus.sessionID : "";
    }

    /**
     * Clearing the held status makes the next status count every column as changed and send a
     * connected notice.
     */
    public void startSession(Sensor2 sensor)
    {
		this.sensor = sensor;
        currentStatus = null; // invalidate current status
		nullStatusReceived = false;
        startStatusTask();
        throttle.setListener(new RetryStatusCallback(this));
    }

    /**
     * Stops the timer and cancels pending tasks before the base reset, then starts a new session,
     * which also drops the held status.
     */
    @Override
	public void resetBounds(Sensor2 sensor, DdsRecord ddsRecord)
	{
		stopListening(true);
        super.resetBounds(sensor, ddsRecord);

        startSession(sensor);
	}

    /**
     * Unlike resetBounds, keeps currentStatus, so only columns that differ from it are fetched
     * again.
     */
    @Override
    public void resetBoundsIf(Sensor2 sensor, boolean value)
    {
        super.resetBoundsIf(sensor, value);

		nullStatusReceived = false;
        startStatusTask();
        throttle.setListener(new ReloadStatusCallback(this));
    }

    public void applyStatus(DataSession status)
    {
        statusTask = null;
        boolean shouldStartThrottle = true;

		if (status != null) {
	        // A session change counts only when both IDs are non-empty and differ; an empty ID on
	        // either side falls through to the normal update.
	        if (currentStatus != null &&
	            !TextUtils.isEmpty(currentStatus.sessionID) &&
	            !TextUtils.isEmpty(status.sessionID) &&
	            !TextUtils.equals(currentStatus.sessionID, status.sessionID))
	        {
	            // session ID changed
	            notifyNewFile();
	            if (uploadTask != null)
	                uploadTask.cancel(true);
	            // The throttle stays stopped here, so polling pauses; the new status is still
	            // stored below.
	            shouldStartThrottle = false;
	        }
	        else {
	            ArrayList<String> pathsToReset = new ArrayList<String>();
	            DataWorld.applySnapshot(context, status, pathsToReset);
	            notifyStatusName(status.sessionDesc);

	            // columns that are new or whose values changed since the last status
	            List<String> changedIds = new ArrayList<String>();
	            // A column counts as changed unless the old status has one with the same id,
	            // valueCount and valuesTimeStamp; e.g. old A with 10 values and new A with 11 is
	            // changed, and with no old status every column is changed.
	            for (DataColumn col : status.columns) {
	                boolean changed = true;
					if (currentStatus != null) {
	                    for (DataColumn col0 : currentStatus.columns) {
	                        if (TextUtils.equals(col0.id, col.id) &&
	                            col0.valueCount == col.valueCount &&
	                            col0.valuesTimeStamp == col.valuesTimeStamp)
	                        {
	                            changed = false;
	                            break;
	                        }
	                    }
					}
	                if (changed)
	                    changedIds.add(col.id);
	            }

	            if (changedIds.isEmpty())
	                shouldStartThrottle = true;
	            else {
	        		// Only on the first update, showProgress(null) is called once for each column
	        		// that hasLeftTraceColumn reports and that holds values.
	        		if (firstUpdate) {
	        			for (DataColumn col : status.columns) {
	                        if (status.hasLeftTraceColumn(col.id) && col.valueCount > 0) {
								showProgress(null);
							}
	                    }
	        		}
	                // The column fetch takes the throttle's place; dispatchValues restarts the
	                // throttle.
	                uploadTask = new ColumnFetchTask(this, status.sessionID, changedIds);
	                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	                shouldStartThrottle = false;
	            }
	            // Only the first status after the held status was cleared sends a connected notice
	            // here.
	            if (currentStatus == null)
	            	notifySourceConnected();
	        }

        	// Recovering from a null status also reports the source as connected again.
        	if (nullStatusReceived) {
        		notifySourceConnected();
        	}

        	nullStatusReceived = false;
	        currentStatus = status;

		} else {
			// A null status leaves currentStatus as it was and keeps polling through the throttle.
			nullStatusReceived = true;
			notifySourceDisconnected("Null status");
			shouldStartThrottle = true;
        }
        
        if (shouldStartThrottle)
            throttle.start();
        firstUpdate = false;
    }

    /**
     * Stores each fetched value list in its DataWorld column and notifies once for all stored ids;
     * ids with no matching column are skipped, and an empty map still notifies with an empty list
     * and restarts polling.
     */
    public void dispatchValues(Map<String, ArrayList<Double>> valuesMap)
    {
        uploadTask = null;
        ArrayList<String> columnIds = new ArrayList<String>();

		for (Map.Entry<String, ArrayList<Double>> entry : valuesMap.entrySet()) {
        	String columnId = entry.getKey();
            ArrayList<Double> values = entry.getValue();
            DataColumn2 column = DataWorld.getColumn(columnId);
            if (column != null) {
                column.setValues(values);
                columnIds.add(columnId);
            }
        }
        notifyColumnsChanged(columnIds, 0);
        throttle.start();
    }

    /**
     * Both tasks are cancelled whatever stopTasks is; the flag only goes to the base class.
     */
    @Override
    public void stopListening(boolean stopTasks)
    {
		super.stopListening(stopTasks);
		
		throttle.stop();
        if (statusTask != null)
            statusTask.cancel(true);
        if (uploadTask != null)
            uploadTask.cancel(true);
    }

    /**
     * True only while a held status allows control and no null status has come in since.
     */
    @Override
    public boolean isAvailable()
    {
        return currentStatus != null && currentStatus.canControl && !nullStatusReceived;
    }

	@Override
	public boolean requiresLiveReadout() {
        return currentStatus != null && !TextUtils.isEmpty(currentStatus.sessionID) && !nullStatusReceived;
	}
	
	/**
	 * Returns null while no status is held, otherwise the status request time widened to long.
	 */
	@Override
	public Long getLatestTimestamp()
	{
		return currentStatus != null ? (long)currentStatus.requestTimeStamp : null;
	}

    /**
     * Sends the start command only when isCollecting reports false, so a repeated call does
     * nothing.
     */
    @Override
    public void startCollection()
    {
        if (!isCollecting()) {
        	super.startCollection();
			CssCollectCommand collectRequest = new CssCollectCommand(this, true);
        	collectRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Sends the stop command only while isCollecting reports true.
     */
    @Override
    public void stopCollection()
    {
        if (isCollecting()) {
        	super.stopCollection();
            CssCollectCommand stopRequest = new CssCollectCommand(this, false);
        	stopRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

	/**
	 * Overwrites the inherited collecting field on every call; e.g. with collectionStartMillis at
	 * t, a call at t+1500 returns collectionActive while one at t+2500 returns the status flag.
	 */
	@Override
	public boolean isCollecting()
    {
        collecting = this.currentStatus != null && this.currentStatus.isCollecting;
		//Ignore changes immediately after collection starts and ends.
		if (collectionStartMillis > System.currentTimeMillis() - 2000) {
			collecting = collectionActive;
		}
        return collecting;
    }

	/**
	 * Stops the timer and cancels tasks, then drops the status, so getStatusId returns empty and
	 * isAvailable false afterwards.
	 */
	@Override
	public void onCollectionFinished() {
		stopListening(false);
		currentStatus = null;
	}

}
