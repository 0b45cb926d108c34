/*
 * Runs a JDK HttpServer on the loopback address and a free port, serving canned JSON on the
 * status, column-values and start-control paths, and points a DataSyncController at it through a
 * share Sensor2. The first test calls each fetch task's doInBackground and then onPostExecute on
 * the test thread, so the fetch runs synchronously before DataWorld is checked. The second test
 * calls startCollection and waits on a latch for the server thread to record the request method.
 */
package com.bratelix.android.gtmlib.dataworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bratelix.android.sensor.Sensor2;
import com.bratelix.android.sensor.SensorType;
import com.bratelix.android.test.AppTestRunner;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Network data share: the status poll and the column fetch, against a local server on
 * 127.0.0.1, fill DataWorld with the shared data set, its columns, live value and values.
 */
@RunWith(AppTestRunner.class)
public class DataShareFetchTest {
    /**
     * One set s1 holds one column c1. The test expects the format "%0.2f" back as "%.2f" and the
     * string liveValue "21.5" back as the number 21.5. valueCount 3 matches the three entries in
     * VALUES.
     */
    private static final String STATUS = "{\"collection\":{\"canControl\":true,\"isCollecting\":false},"
            + "\"columnListTimeStamp\":5,"
            + "\"columns\":{\"c1\":{\"formatStr\":\"%0.2f\",\"groupID\":\"g1\",\"id\":\"c1\",\"liveValue\":\"21.5\","
            + "\"liveValueTimeStamp\":9,\"name\":\"Temperature\",\"position\":1,\"setID\":\"s1\",\"units\":\"C\","
            + "\"valueCount\":3,\"valuesTimeStamp\":7}},"
            + "\"requestTimeStamp\":11,\"sessionDesc\":\"lab.cmbl\",\"sessionID\":\"abc\","
            + "\"sets\":{\"s1\":{\"colIDs\":[\"c1\"],\"name\":\"Run 1\",\"position\":0}},"
            + "\"viewListTimeStamp\":1,\"views\":{}}";
    /**
     * The null in the middle must come back as a gap, read as null at index 1, while the column
     * still counts three rows.
     */
    private static final String VALUES = "{\"c1\":[20.5,null,22.25]}";

    private HttpServer server;
    /**
     * Counted down by the server's handler thread only after the reply is written, so the test can
     * wait for a request that startCollection sends asynchronously.
     */
    private final CountDownLatch startPosted = new CountDownLatch(1);
    /**
     * Volatile because it is written on the server thread and read on the test thread.
     */
    private volatile String startMethod;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through
        // getAddress().getPort(). A backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/status", exchange -> reply(exchange, STATUS));
        server.createContext("/columns/c1", exchange -> reply(exchange, VALUES));
        server.createContext("/control/start", exchange -> {
            startMethod = exchange.getRequestMethod();
            reply(exchange, "{}");
            startPosted.countDown();
        });
        server.start();
    }

    /**
     * The declared length is the UTF-8 byte count, not the character count. Closing the body
     * stream in try-with-resources completes the exchange.
     */
    private static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The status code must be sent before the body is written.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    @After
    public void stopServer() {
        // Runs after every test and stops at once without waiting for open exchanges, so each test
        // gets a fresh server and port.
        server.stop(0);
    }

    @Test
    public void statusAndColumnFetchFillTheSharedDataSet() {
        Context context = RuntimeEnvironment.getApplication();
        DataWorld.clearAll();
        DataWorld.setGraphEnabled(true);
        DataSyncController controller = new DataSyncController(context);
        Sensor2 share = new Sensor2(context, "share", server.getAddress().getPort(), "share");
        // Matches the loopback address the server is bound to.
        share.hostAddress = "127.0.0.1";
        controller.attachSource(share, null);

        StatusFetchTask status = new StatusFetchTask(context, controller);
        // The order matters: doInBackground fetches the status, and only onPostExecute applies it
        // to DataWorld.
        status.doInBackground();
        status.onPostExecute(null);

        DataSet set = DataWorld.findDataSet("s1");
        assertNotNull(set);
        assertEquals("Run 1", set.getName());
        DataColumn2 column = DataWorld.getColumn("c1");
        assertNotNull(column);
        assertEquals("Temperature", column.getColumnName());
        assertEquals("%.2f", column.getFormat());
        assertEquals(SensorType.CONNECTED_SCIENCE, column.getSourceType());
        assertEquals(21.5, column.getLiveValue(), 0.0);
        assertEquals("abc", controller.getStatusId());

        // The session id "abc" is the one the status poll stored from sessionID.
        ColumnFetchTask values = new ColumnFetchTask(controller, "abc", Collections.singletonList("c1"));
        values.doInBackground();
        values.onPostExecute(null);

        assertEquals(3, column.getCount(true));
        assertEquals(20.5, column.getNumericValueAt(0), 0.0);
        assertNull(column.getNumericValueAt(1));
        assertEquals(22.25, column.getNumericValueAt(2), 0.0);
        controller.stopListening(true);
    }

    /** Starting collection on a shared session posts the start command to the sharing host. */
    @Test
    public void startCollectionPostsTheStartCommand() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DataSyncController controller = new DataSyncController(context);
        Sensor2 share = new Sensor2(context, "share", server.getAddress().getPort(), "share");
        share.hostAddress = "127.0.0.1";
        controller.attachSource(share, null);

        controller.startCollection();

        // A false return means the handler never ran within 10 seconds.
        assertTrue(startPosted.await(10, TimeUnit.SECONDS));
        assertEquals("POST", startMethod);
        assertTrue(controller.isCollecting());
        controller.stopListening(true);
    }
}
