/*
 * Fetches the /status JSON from the connected sensor's host and port on a background thread and
 * parses it into a DataSession holding collection flags, timestamps, columns, sets and views. It
 * then cross-checks the ids between those parts and hands the result to the DataSyncController on
 * the UI thread. doInBackground builds the session in the shared status field and onPostExecute
 * reads it from there. An HTTP error, a parse exception or a failed validation leaves status null,
 * so applyStatus receives either a session that passed every check or null.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Runs as a single AsyncTask, so one instance performs one fetch. The parsed session travels
 * through the status field rather than the Void result.
 */
class StatusFetchTask extends AsyncTask<Void, Void, Void> {
    private final DataSyncController callback;
    /**
     * Taken from callback.getSensor() once, in the constructor, so this fetch keeps using that
     * connection object even if the controller later returns a different sensor.
     */
    private final Sensor2 connection;
    private final Context context;

    /**
     * Written only in doInBackground and read in onPostExecute. It stays null when the response
     * code is not 200, and it is reset to null on any exception or failed validation.
     */
    private DataSession status;

    public StatusFetchTask(Context context, DataSyncController callback) {
        super();
        this.callback = callback;
        this.connection = callback.getSensor();
        this.context = context;
    }

    /**
     * Reads the value as a string. "Blocked" sets photogate and a liveValue of 1.0, "Unblocked"
     * sets photogate and 0.0, and other text is parsed as a number, so "3.25" gives 3.25. Null or
     * empty text leaves the column unchanged. Text that is not a number throws from parseDouble
     * after readString has returned, so the value is dropped and parsing carries on with the next
     * field.
     */
    private void parseLiveValue(JsonReader reader, DataColumn column) throws IOException {
        try {
            String liveValue = GraphUtils.readString(reader);
            if (!TextUtils.isEmpty(liveValue)) {
                if (TextUtils.equals(liveValue, "Blocked")) {
                    column.photogate = true;
                    column.liveValue = 1.0;
                } else if (TextUtils.equals(liveValue, "Unblocked")) {
                    column.photogate = true;
                    column.liveValue = 0.0;
                } else {
                    column.liveValue = Double.parseDouble(liveValue);
                }
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Logs the body in slices of 1024 characters. For example, a 2500-character body is logged as
     * [0,1024), [1024,2048) and [2048,2500), which is three calls. Because this is a do-while
     * loop, an empty string still logs one empty slice.
     */
    private void logCssResponse(String jsonString) {
        LogSettings.log(LogCategory.SourceManagerCSS, null, "----------CSS Status------------");
        int count = 0;
        do {
            int nextChunk = count + 1024;
            // Clamps the final slice to the string length so that substring never reads past the
            // end.
            if (nextChunk >= jsonString.length()) {
                nextChunk = jsonString.length();
            }
            String twk = jsonString.substring(count, nextChunk);
            count += 1024;
            LogSettings.log(LogCategory.SourceManagerCSS, null, twk);
        }
        while (count < jsonString.length());
        LogSettings.log(LogCategory.SourceManagerCSS, null, "--------------------------------");
    }

    /**
     * Returns true when status is null, so a failed fetch passes through as null and is not
     * treated as invalid. For a parsed session it returns false if there are no columns or no
     * sets, if any column names a setID that no set has, or if any view refers to a column id that
     * does not exist. Every problem is logged before returning, rather than stopping at the first
     * one.
     */
    private boolean validateStatus() {
        boolean pStatus = true;
        if (status != null) {
            // Collects the set ids first so that each column's setID can be checked against them
            // below.
            List<String> validDataSetIds = new ArrayList<String>();
            for (DataGroup dataSet : status.sets) {
                validDataSetIds.add(dataSet.id);
            }
            // Flags an empty session but still runs the checks below, so every other problem is
            // logged as well.
            if (status.columns.size() == 0 || status.sets.size() == 0) {
                Log.e("AsyncCSSGetStatus", "status has empty datasets (" + status.sets.size() + ") or columns (" + status
                        .columns.size() + ")");
                pStatus = false;
            }

            // Gathers the column ids while checking set membership, so the view checks below can
            // look them up.
            List<String> validColumnIds = new ArrayList<String>();
            for (DataColumn col : status.columns) {
                validColumnIds.add(col.id);
                if (!validDataSetIds.contains(col.setID)) {
                    Log.e("AsyncCSSGetStatus", "status dataSets does not contain column " + col.id + " named " + col
                            .name + " referring to setId " + col.setID);
                    pStatus = false;
                }
            }

            // A graph view must refer to an existing base column and to existing left and right
            // trace columns, and a meter view only to an existing colID. Views with any other
            // viewType, or a null one, are not checked.
            for (DataView view : status.views) {
                if ("graph".equals(view.viewType)) {
                    if (!validColumnIds.contains(view.baseColID)) {
                        Log.e("AsyncCSSGetStatus", "status graph view id " + view.id + " contains non-existent baseColId " + view
                                .baseColID);
                        pStatus = false;
                    }
                    for (String leftId : view.leftTraceColIDs) {
                        if (!validColumnIds.contains(leftId)) {
                            Log.e("AsyncCSSGetStatus", "status graph view id " + view.id + " contains non-existent leftTraceId " + leftId);
                            pStatus = false;
                        }
                    }
                    for (String rightId : view.rightTraceColIDs) {
                        if (!validColumnIds.contains(rightId)) {
                            Log.e("AsyncCSSGetStatus", "status graph view id " + view.id + " contains non-existent rightTraceId " + rightId);
                            pStatus = false;
                        }
                    }
                } else if ("meter".equals(view.viewType)) {
                    if (!validColumnIds.contains(view.colID)) {
                        Log.e("AsyncCSSGetStatus", "status meter view id " + view.id + " contains non-existent colId " + view.colID);
                        pStatus = false;
                    }
                }
            }
        }
        return pStatus;
    }

    /**
     * Returns null for null, for empty text or for the two-character text "" (a quoted empty
     * string). Otherwise it returns the file name from SensorUtils.getFileName, with a .cmbl,
     * .qmbl, .ga3 or .gmbl extension removed in any letter case. For example, "Lab.CMBL" has its
     * dot at index 3 and becomes "Lab".
     */
    private String cleanSessionDesc(String sessionDesc) {
        String sessionBasicName = null;
        if (!TextUtils.isEmpty(sessionDesc) && !TextUtils.equals(sessionDesc, "\"\"")) {
            sessionBasicName = SensorUtils.getFileName(sessionDesc);
            String sessionBasicNameUpper = sessionBasicName.toUpperCase();
            if (sessionBasicNameUpper.endsWith(".CMBL") || sessionBasicNameUpper.endsWith(".QMBL") || sessionBasicNameUpper
                    .endsWith(".GA3") || sessionBasicNameUpper.endsWith(".GMBL")) {
                int dotIndex = sessionBasicName.lastIndexOf('.');
                // The extension is only removed when the dot is past index 1. "a.gmbl" has its dot
                // at index 1 and ".cmbl" has its dot at 0, so both keep the full name rather than
                // shrinking to one character or nothing.
                if (1 < dotIndex) {
                    sessionBasicName = sessionBasicName.substring(0, dotIndex);
                }
            }
        }
        return sessionBasicName;
    }

    /**
     * Sends a GET request to /status, reads the whole body, parses it with a streaming JsonReader
     * into a new DataSession, and then validates the result. Both parsing and the request have
     * their own catch blocks, and each failure path ends with status set to null.
     */
    @Override
    protected Void doInBackground(Void... params) {

        // TODO : validate url?
        final String fullUrl = "http://" + connection.getHost() + ":" + connection.getPort() + "/status";
        LogSettings.log(LogCategory.SourceManagerCSS, null, "AsyncCSSGetStatus fullUrl: " + fullUrl);
        HttpGet httpget = new HttpGet(fullUrl);

        // create a new HttpClient
        final HttpClient httpClient = SensorUtils.createHttpClient(fullUrl);

        // Declared outside the try so that the finally block can release the entity whether or not
        // parsing succeeded.
        HttpEntity entity = null;

        try {
            final HttpResponse response = httpClient.execute(httpget);
            int responseCode = response.getStatusLine().getStatusCode();

            // Only a 200 response is parsed. Any other code is logged and leaves status at its
            // initial null.
            if (HttpStatus.SC_OK == responseCode) {
                entity = response.getEntity();

                String jsonString = null;
                InputStream is = null;
                StringReader stringReader = null;
                JsonReader reader = null;

                try {
                    is = entity.getContent();
                    // Reads the full body into a string first, so that the optional log and the
                    // parser both work on the same text.
                    jsonString = GraphUtils.readStream(is);
                    // don't log entire string each time, only when SourceManagerCSS logging is enabled
                    if (LogSettings.isEnabled(LogCategory.SourceManagerCSS)) {
                        logCssResponse(jsonString);
                    }

                    stringReader = new StringReader(jsonString);
                    reader = new JsonReader(stringReader);

                    // Created before parsing begins, and each field is filled as its key appears.
                    // Keys may come in any order, and a key that is missing leaves that field at
                    // its DataSession default.
                    status = new DataSession();
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String name1 = reader.nextName();

                        // Within the collection object only canControl and isCollecting are read;
                        // every other key in it is skipped.
                        if ("collection".equals(name1)) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                String name2 = reader.nextName();

                                if ("canControl".equals(name2)) {
                                    status.canControl = reader.nextBoolean();
                                } else if ("isCollecting".equals(name2)) {
                                    status.isCollecting = reader.nextBoolean();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else if ("columnListTimeStamp".equals(name1)) {
                            Long columnListTimeStamp = GraphUtils.readLong(reader);
                            // A null from readLong is stored as 0. The same null-to-zero default
                            // applies to every numeric field below.
                            status.columnListTimeStamp = columnListTimeStamp != null ? columnListTimeStamp : 0;
                        } else if ("columns".equals(name1)) {
                            // Columns arrive as an object keyed by column id. Each DataColumn is
                            // added to the list before its body is parsed, but if parsing throws,
                            // the whole session is discarded anyway.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                DataColumn column = new DataColumn();
                                status.columns.add(column);
                                // The map key supplies the id first. An "id" field inside the
                                // body, if present, overwrites it.
                                column.id = reader.nextName();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String name2 = reader.nextName();

                                    if ("formatStr".equals(name2)) {
                                        column.formatStr = GraphUtils.readString(reader);
                                        // Rewrites, for example, "%0.2f" to "%.2f", because Java's
                                        // Formatter throws MissingFormatWidthException for a 0
                                        // flag with no width. If readString returns null, replace
                                        // throws a NullPointerException, and the catch below turns
                                        // that into a null status.
                                        column.formatStr = column.formatStr.replace("%0.", "%.");
                                    } else if ("groupID".equals(name2)) {
                                        column.groupID = GraphUtils.readString(reader);
                                    } else if ("id".equals(name2)) {
                                        column.id = GraphUtils.readString(reader);
                                    } else if ("liveValue".equals(name2)) {
                                        // Photogate text and numeric parsing are handled by
                                        // parseLiveValue, which can also leave liveValue
                                        // unchanged.
                                        parseLiveValue(reader, column);
                                    } else if ("liveValueTimeStamp".equals(name2)) {
                                        Long liveValueTimeStamp = GraphUtils.readLong(reader);
                                        column.liveValueTimeStamp = liveValueTimeStamp != null ? liveValueTimeStamp : 0;
                                    } else if ("name".equals(name2)) {
                                        column.name = GraphUtils.readString(reader);
                                    } else if ("position".equals(name2)) {
                                        Integer position = GraphUtils.readInteger(reader);
                                        column.position = position != null ? position : 0;
                                    } else if ("setID".equals(name2)) {
                                        column.setID = GraphUtils.readString(reader);
                                    } else if ("units".equals(name2)) {
                                        column.units = GraphUtils.readString(reader);
                                    } else if ("valueCount".equals(name2)) {
                                        Long valueCount = GraphUtils.readLong(reader);
                                        column.valueCount = valueCount != null ? valueCount : 0;
                                    } else if ("valuesTimeStamp".equals(name2)) {
                                        Long valuesTimeStamp = GraphUtils.readLong(reader);
                                        column.valuesTimeStamp = valuesTimeStamp != null ? valuesTimeStamp : 0;
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            reader.endObject();
                        } else if ("requestTimeStamp".equals(name1)) {
                            Long requestTimeStamp = GraphUtils.readLong(reader);
                            status.requestTimeStamp = requestTimeStamp != null ? requestTimeStamp : 0;
                        } else if ("sessionDesc".equals(name1)) {
                            status.sessionDesc = GraphUtils.readString(reader);
                            // Stores the cleaned base name without its session file extension, or
                            // null when the description is empty.
                            status.sessionDesc = cleanSessionDesc(status.sessionDesc);
                        } else if ("sessionID".equals(name1)) {
                            status.sessionID = GraphUtils.readString(reader);
                        } else if ("sets".equals(name1)) {
                            // Sets arrive as an object keyed by set id. Each set's colIDs array is
                            // appended to columnIds in the order given.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                DataGroup set = new DataGroup();
                                status.sets.add(set);
                                set.id = reader.nextName();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String name2 = reader.nextName();

                                    if ("colIDs".equals(name2)) {
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            set.columnIds.add(GraphUtils.readString(reader));
                                        }
                                        reader.endArray();
                                    } else if ("name".equals(name2)) {
                                        set.name = GraphUtils.readString(reader);
                                    } else if ("position".equals(name2)) {
                                        Integer position = GraphUtils.readInteger(reader);
                                        set.position = position != null ? position : 0;
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            reader.endObject();
                        } else if ("viewListTimeStamp".equals(name1)) {
                            Long viewListTimeStamp = GraphUtils.readLong(reader);
                            status.viewListTimeStamp = viewListTimeStamp != null ? viewListTimeStamp : 0;
                        } else if ("views".equals(name1)) {
                            // Views arrive as an object keyed by view id, and an inner "id" field
                            // overrides the key as it does for columns. Missing minimum and
                            // maximum values default to 0, and trace id arrays are appended in the
                            // order given.
                            reader.beginObject();
                            while (reader.hasNext()) {
                                DataView view = new DataView();
                                status.views.add(view);
                                view.id = reader.nextName();
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String name2 = reader.nextName();

                                    if ("colID".equals(name2)) {
                                        view.colID = GraphUtils.readString(reader);
                                    } else if ("baseColID".equals(name2)) {
                                        view.baseColID = GraphUtils.readString(reader);
                                    } else if ("baseMax".equals(name2)) {
                                        Double baseMax = GraphUtils.readDouble(reader);
                                        view.baseMax = baseMax != null ? baseMax : 0;
                                    } else if ("baseMin".equals(name2)) {
                                        Double baseMin = GraphUtils.readDouble(reader);
                                        view.baseMin = baseMin != null ? baseMin : 0;
                                    } else if ("connectLines".equals(name2)) {
                                        view.connectLines = GraphUtils.readBoolean(reader);
                                    } else if ("id".equals(name2)) {
                                        view.id = GraphUtils.readString(reader);
                                    } else if ("leftTraceColIDs".equals(name2)) {
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            view.leftTraceColIDs.add(GraphUtils.readString(reader));
                                        }
                                        reader.endArray();
                                    } else if ("leftTraceMax".equals(name2)) {
                                        Double leftTraceMax = GraphUtils.readDouble(reader);
                                        view.leftTraceMax = leftTraceMax != null ? leftTraceMax : 0;
                                    } else if ("leftTraceMin".equals(name2)) {
                                        Double leftTraceMin = GraphUtils.readDouble(reader);
                                        view.leftTraceMin = leftTraceMin != null ? leftTraceMin : 0;
                                    } else if ("rightTraceColIDs".equals(name2)) {
                                        reader.beginArray();
                                        while (reader.hasNext()) {
                                            view.rightTraceColIDs.add(GraphUtils.readString(reader));
                                        }
                                        reader.endArray();
                                    } else if ("rightTraceMax".equals(name2)) {
                                        Double rightTraceMax = GraphUtils.readDouble(reader);
                                        view.rightTraceMax = rightTraceMax != null ? rightTraceMax : 0;
                                    } else if ("rightTraceMin".equals(name2)) {
                                        Double rightTraceMin = GraphUtils.readDouble(reader);
                                        view.rightTraceMin = rightTraceMin != null ? rightTraceMin : 0;
                                    } else if ("title".equals(name2)) {
                                        view.title = GraphUtils.readString(reader);
                                    } else if ("viewType".equals(name2)) {
                                        view.viewType = GraphUtils.readString(reader);
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            reader.endObject();
                        } else {
                            // Unknown top-level keys are skipped as whole values, including any
                            // nested objects or arrays, so fields added to the response later do
                            // not break parsing.
                            reader.skipValue();
                        }
                    }
                    reader.endObject();

                    // Closing the JsonReader also closes the StringReader beneath it.
                    reader.close();
                } catch (NullPointerException e) {
                    status = null;
                    GraphUtils.logException("AsyncCSSGetStatus", "", e);
                } catch (OutOfMemoryError e) {
                    status = null;
                    System.gc();
                    Log.e("AsyncCSSGetStatus", "Out of memory " + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    status = null;
                    GraphUtils.logException("AsyncCSSGetStatus", "", e);
                }
            } else {
                Log.e("AsyncCSSGetStatus", "BAD status code from http request: " + responseCode);
            }

        } catch (NullPointerException e) {
            status = null;
            GraphUtils.logException("AsyncCSSGetStatus", "", e);
        } catch (OutOfMemoryError e) {
            status = null;
            System.gc();
            Log.e("AsyncCSSGetStatus", "Out of memory " + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            status = null;
            GraphUtils.logException("AsyncCSSGetStatus", "", e);
        } finally {
            // Runs on every path. consumeContent releases the response stream, and shutting down
            // the connection manager closes this request's connections.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                    GraphUtils.logException("AsyncCSSGetStatus", "", e);
                }
            }
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
        // Runs after cleanup, on whatever status remains. A null status passes unchanged, and a
        // parsed session that fails the id cross-checks is replaced by null.
        if (!validateStatus()) {
            status = null;
        }
        // The result is delivered through the status field, so the Void return value carries
        // nothing.
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // return status (null if errors) to callback
        LogSettings.log(LogCategory.SourceManagerCSS, null, "  status " + (status != null ? status.toString() : null));
        // Runs on the UI thread after doInBackground has finished. The controller receives either
        // a validated session or null, and null is its only signal of failure.
        callback.applyStatus(status);
    }

}
