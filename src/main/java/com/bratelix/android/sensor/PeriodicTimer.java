package com.bratelix.android.sensor;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A Timer that runs a single tick task. setSource must be called before start, because start
 * schedules whatever task is set at that moment.
 */
public class PeriodicTimer extends Timer {
    TimerTask task;
    long period;
    boolean started = false;
    boolean fixedRate;
    private boolean cancelled = false;
    
    public PeriodicTimer(long period, boolean fixedRate){
    	super("12345", false);
    	this.period = period;
    	this.fixedRate = fixedRate;
    }
    
    public void start(){
    	started = true;
    	if(!fixedRate){
    		scheduleAtFixedRate(task, period, period);
    	}else{
    		schedule(task,period);
    	}
    }
    
    public void setSource(TickListener ql){
    	task = new SyncTimerTask(this, ql);
    }
    
    @Override
    public void cancel(){
    	cancelled=true;
    	super.cancel();
    }

}
