package com.bratelix.android.gtmlib.dataworld;

import android.util.Log;

import com.bratelix.android.gtmlib.ble.SocketConnectTask;
import com.bratelix.android.ngio.Ngio;
import com.bratelix.android.sensor.TickListener;

class SocketConnectCallback implements TickListener {
    final BluetoothSensorSource source;
    final SocketConnectTask connectTask;
    int attempts;


    SocketConnectCallback(BluetoothSensorSource source, SocketConnectTask connectTask) {
        this.source = source;
        this.connectTask = connectTask;
        attempts = 0;
    }

    @Override
    public void onTick() {
        /*
        Checks on the status of the socket connection task.
        Once the socket is connected, the device is set up by creating an Ngio with the socket.
        If the task has finished without a connection, the timer is stopped and the source stops listening.
         */
        if (source.socket.isConnected()) {
            //device is connected,
            source.ngio = new Ngio(source.context, source.socket);
            // The sensor handler is built only after the Ngio has been created on the connected
            // socket.
            source.sensorHandler = new SensorHandlerThread("TEST SENSOR HANDLER THREAD", source.context, source.ngio, source.sensor, source);
            source.connectRetryTimer.stop();
        } else {
            //failed to set up device
            attempts++;
            // While the task is still running, the timer keeps ticking. The source gives up only
            // after the task finishes unconnected.
            if (connectTask.finished) {
                Log.w("vst Ichabod", "failed to open bluetooth socket.");
                source.connectRetryTimer.stop();
                // This also unregisters the source's broadcast receivers.
                source.stopListening(false);
            }

        }
    }
}
