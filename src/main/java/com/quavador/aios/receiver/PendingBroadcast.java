/*
 * Holds a deferred action for DaemonReceiver's queue. Extras stay null when the one-argument
 * constructor is used, and the flush then sends no extras.
 */
package com.quavador.aios.receiver;

import android.os.Bundle;

class PendingBroadcast {
	
	public String action;
	public Bundle extras;
	
	public PendingBroadcast(String action) {
		this.action = action;
	}
	
	public PendingBroadcast(String action, Bundle extras) {
		this.action = action;
		this.extras = extras;
	}
}
