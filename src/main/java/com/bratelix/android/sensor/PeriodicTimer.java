/*
 * A Timer that runs one task, built by setSource, either repeatedly every period milliseconds or
 * once after period milliseconds. setSource must be called before start, since start schedules
 * whatever task is set at that moment.
 */
package com.bratelix.android.sensor;

import java.util.Timer;
import java.util.TimerTask;

public class PeriodicTimer extends Timer {
    TimerTask task;
    long period;
    boolean started = false;
    boolean oneShot;
    private boolean cancelled = false;
    
    public PeriodicTimer(long period, boolean oneShot){
    	// Passing false for isDaemon gives a non-daemon timer thread, which keeps running until
    	// cancel is called.
    	super("12345", false);
    	this.period = period;
    	this.oneShot = oneShot;
    }
    
    public void start(){
    	started = true;
    	if(!oneShot){
    		scheduleAtFixedRate(task, period, period);
    	}else{
    		schedule(task,period);
    	}
    }
    
    public void setSource(TickListener listener){
    	task = new SyncTimerTask(this, listener);
    }
    
    @Override
    public void cancel(){
    	cancelled=true;
    	super.cancel();
    }

}
