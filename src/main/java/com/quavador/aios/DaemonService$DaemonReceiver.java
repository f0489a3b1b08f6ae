package com.quavador.aios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavador.aios.storage.PrefUtil;
import com.quavador.log.AILog;

public class DaemonService$DaemonReceiver extends BroadcastReceiver {
	final DaemonService service;

public DaemonService$DaemonReceiver(DaemonService service) {
   this.service = service;
}

   @Override
   public void onReceive(Context context, Intent intent) {
     AILog.errorText("DaemonService", "onReceive: "
                      + intent.getAction());
                      // Any broadcast clears all pending posts on the service handler, whatever
                      // its action.
                      if (null != service.handler) {
                              service.handler.removeCallbacksAndMessages(null);
                          }
                          AILog.errorText("DaemonService", "start aios by receiver: " + intent.getAction());
                          // Only introduce_end persists the flag, starts AIOS and unregisters, so
                          // this receiver fires once for it.
                          if ("aios.intent.action.introduce_end".equals(intent.getAction())){
                              PrefUtil.putBoolean(context, "yunos_introduce_end", true);
                              new StartAiosThread(this).start();
                              service.unregisterIntroReceiver();
                              service.receiver = null;
                          }
                  }
          }
