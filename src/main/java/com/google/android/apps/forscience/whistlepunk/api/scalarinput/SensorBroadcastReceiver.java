package com.google.android.apps.forscience.whistlepunk.api.scalarinput;

import android.content.BroadcastReceiver;

import com.bratelix.android.gtmlib.dataworld.DataSource;
import com.bratelix.android.sensor.RemoteSensorId;

/**
 * Base of the receivers that follow one observed data source's broadcasts for ObservationManager.
 * A new receiver stands for a connect in progress (connecting); connected is set once the source
 * has connected, and collecting while it collects.
 */
public abstract class SensorBroadcastReceiver extends BroadcastReceiver {
    final DataSource dataWorld;
    final SensorStatusListener statusListener;
    /**
     * The observed sensor's id, from the source's sensor.
     */
    final RemoteSensorId sensor;
    boolean connecting;
    boolean ready;
    boolean connected;
    boolean collecting;

    public SensorBroadcastReceiver(DataSource dataWorld, SensorStatusListener statusListener) {
        this.dataWorld = dataWorld;
        this.statusListener = statusListener;
        this.sensor = dataWorld.getSensor().getConnection();
        this.connecting = true;
    }
}
