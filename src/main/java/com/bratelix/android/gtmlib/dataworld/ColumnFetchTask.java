/*
 * Runs a background HTTP fetch of numeric columns from the sensor's host and port, then hands the
 * results to the DataSyncController on the UI thread. The constructor captures the controller's
 * current status id, host and port. doInBackground fetches each requested column that DataWorld
 * still knows, but only when that captured status id is empty or equals the requested one.
 * onPostExecute passes the filled id-to-values map to dispatchValues; the map is written only in
 * the background step and read only after it.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

class ColumnFetchTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Controller's status id at construction time, compared with requestedAddress so that a
	 * request for a different status id fetches nothing.
	 */
	private final String address;
	private final String host;
	private final String requestedAddress;
	private final int port;
	private final DataSyncController connection;
	/**
	 * Own list filled by addAll, so later changes to the caller's list do not alter which columns
	 * are fetched.
	 */
	private final List<String> columns = new ArrayList<String>();
	/**
	 * Column id to parsed values; ids whose fetch returned null get no entry.
	 */
	private final Map<String, ArrayList<Double>> results = new HashMap<String, ArrayList<Double>>();

	public ColumnFetchTask(final DataSyncController connection, final String statusId, final List<String> columns) {
		this.connection = connection;
		this.address = connection.getStatusId();
		this.requestedAddress = statusId;
		this.host = connection.getSensor().getHost();
		this.port = connection.getSensor().getPort();
		// A negative port is only logged; the request is still built with it.
		if (port < 0) {
			Log.e("AsyncDataValues", "AsyncDataValues called with invalid port: " + port);
		}
		this.columns.addAll(columns);
	}

	/**
	 * GETs /columns/<id> and expects a JSON object whose members are arrays; all arrays are
	 * appended in order into one list, JSON nulls kept as null entries, so {"a":[1,null],"b":[2]}
	 * yields [1.0, null, 2.0].
	 */
	private ArrayList<Double> fetchColumn(final String id) {
		final String namespacedId = id;
		ArrayList<Double> values = null;

		String fullUrl = "http://" + host + ":" + port + "/columns/" + namespacedId;
		LogSettings.log(LogCategory.DataWorld, null, "AsyncDataValues fullUrl: " + fullUrl);
		HttpGet request = new HttpGet(fullUrl);

		HttpEntity entity = null;
		InputStream in = null;
		HttpClient httpClient = SensorUtils.createHttpClient(fullUrl);
		try {
			HttpResponse response = httpClient.execute(request);
			entity = response.getEntity();
			in = entity.getContent();

			JsonReader reader = new JsonReader(new InputStreamReader(in, "utf-8"));
			// The list exists only from here on, so a failure before this returns null while a
			// failure during parsing returns the values read so far.
			values = new ArrayList<Double>();
			reader.beginObject();
			while (reader.hasNext()) {
				// Member names are read and discarded; only the array contents matter.
				reader.nextName();
				reader.beginArray();
				while (reader.hasNext()) {
					Double v = null;
					if (reader.peek() != JsonToken.NULL) {
						v = reader.nextDouble();
					} else {
						reader.skipValue();
					}
					values.add(v);
				}
				reader.endArray();
			}
			reader.endObject();
			reader.close();
		} catch (OutOfMemoryError e) {
			System.gc();
			Log.e("AsyncDataValues", "OOM trying to add data to column parsing json");
		} catch (Exception e) {
			GraphUtils.logError("AsyncDataValues", "", e);
		} finally {
			// Stream, entity and the per-call client's connection manager are all released whether
			// parsing succeeded or not.
			try {
				if (in != null) {
					in.close();
				}
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
				GraphUtils.logError("AsyncDataValues", "", e);
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return values;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (TextUtils.isEmpty(address) || TextUtils.equals(requestedAddress, address)) {
			for (String id : columns) {
				// Columns no longer registered in DataWorld are skipped without a request.
				if (DataWorld.getColumn(id) != null) {
					ArrayList<Double> column = fetchColumn(id);
					if (column != null) {
						results.put(id, column);
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void answer) {
		connection.dispatchValues(results);
	}
}
