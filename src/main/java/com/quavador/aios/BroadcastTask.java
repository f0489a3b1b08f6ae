/*
 * Runnable that logs an intent's action, then broadcasts the intent through the context held in
 * AIOSApplication.context.
 */
package com.quavador.aios;

import android.content.Intent;

import com.quavador.log.AILog;

final class BroadcastTask implements Runnable
{
    final Intent intent;
    
    BroadcastTask( Intent intent )
    {
        super();
        this.intent = intent;
    }
    
	@Override
	public void run() {
		AILog.infoText("AIOSApplication", "[ postBroadcast ]" + intent.getAction());		
		AIOSApplication.context.sendBroadcast(intent);
	}
}
