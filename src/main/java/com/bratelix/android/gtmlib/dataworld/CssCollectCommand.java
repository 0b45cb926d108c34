/*
 * Sends one start or stop control request to a networked sensor on a background thread. The
 * constructor captures the controller's sensor and the direction. When the task runs,
 * doInBackground calls sendCommand, which builds the URL, posts an empty request and ignores the
 * response. Failures are only logged, and the client's connection manager is shut down whether or
 * not the request succeeded.
 */
package com.bratelix.android.gtmlib.dataworld;

import android.os.AsyncTask;

import com.bratelix.android.gtmlib.graphtablemeter.GraphUtils;
import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.SensorUtils;
import com.bratelix.android.sensor.Sensor2;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

class CssCollectCommand extends AsyncTask<Void, Void, Void> {
    private final Sensor2 source;
    private final boolean startCollection;

    public CssCollectCommand(DataSyncController controller, boolean b) {
        this.source=controller.getSensor();
        startCollection =b;
    }

    protected Void sendCommand(Void... params) {

        String controlCommand = startCollection ? "start" : "stop";
        String fullUrl = "http://" + source.getAddress() + ":" + source.getPort() + "/control/" + controlCommand;

        LogSettings.log(LogCategory.SourceManagerCSS, null, "AsyncCSSCollectCommand fullUrl: " + fullUrl);

        HttpPost post = new HttpPost(fullUrl);
        HttpClient httpClient = SensorUtils.createHttpClient(fullUrl);
        try {
            httpClient.execute(post);
        } catch (ClientProtocolException e) {
            GraphUtils.logException("AsyncCSSCollectCommand", "", e);
        } catch (IOException e) {
            GraphUtils.logException("AsyncCSSCollectCommand", "", e);
        } catch (Exception e) {
            GraphUtils.logException("AsyncCSSCollectCommand", "", e);
        }
        finally {
            // This runs after success or after any caught exception, so each task releases the
            // connections its own client opened.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

    protected Void doInBackground(Void... params) {
        return sendCommand(params);
    }
}
