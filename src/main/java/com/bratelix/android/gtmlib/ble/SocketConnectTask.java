/*
 * Connects a prepared Bluetooth socket off the UI thread and announces success with a local
 * broadcast. doInBackground cancels adapter discovery and tries socket.connect() up to three
 * times, stopping at the first success. onPostExecute runs on the UI thread: it sends the
 * bluetoothSocketConnected broadcast only if a try succeeded, then sets finished.
 */
package com.bratelix.android.gtmlib.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bratelix.android.sensor.LogCategory;
import com.bratelix.android.sensor.LogSettings;
import com.bratelix.android.sensor.Sensor2;

import java.io.IOException;

public class SocketConnectTask extends AsyncTask<Void, Void, Void> {



    private final Context context;
    private BluetoothAdapter adapter;
    private final Sensor2 listener;
    private BluetoothSocket socket;
    private boolean connected = false;
    /**
     * Becomes true once onPostExecute has run, whether or not the connection succeeded, so pollers
     * can tell the task is over.
     */
    public boolean finished = false;


    public SocketConnectTask(Context context, Sensor2 listener, BluetoothSocket socket) {
        this.context = context;
        this.listener = listener;
        this.socket = socket;
        final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.adapter = manager.getAdapter();

    }
    @Override
    protected Void doInBackground(Void... params) {

        // Discovery is cancelled before connecting because an ongoing device scan slows a socket
        // connection.
        adapter.cancelDiscovery();
        // Example: two IOExceptions followed by a success end the loop on the third pass with
        // connected true. Three failures leave it false and no broadcast is sent.
        for (int i = 0; i < 3 && !connected; i++){
            try {
                LogSettings.log(LogCategory.Ichabod,null,"about to connect");
                socket.connect();
                LogSettings.log(LogCategory.Ichabod,null,"connected!");
                connected = true;
            } catch (IOException e) {
                LogSettings.log(LogCategory.Ichabod,null,"exception " + e.getMessage());
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        LogSettings.log(LogCategory.Ichabod,null,"onPostExecute");
        if (connected) {
            Intent i = new Intent();
            i.setAction("bluetoothSocketConnected");
            android.support.v4.content.LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        }
        finished = true;


    }


}
