/*
 * Runs inside a PeriodicTimer: each run calls the listener's onTick while holding the listener's
 * own monitor.
 */
package com.bratelix.android.sensor;

import java.util.TimerTask;

class SyncTimerTask extends TimerTask {
	final PeriodicTimer owner;
	final TickListener lock;
	
	SyncTimerTask(PeriodicTimer owner, TickListener lock){
		this.owner = owner;
		this.lock = lock;
	}

	@Override
	public void run() {
		synchronized(lock){
			lock.onTick();			
		}
	}

}
