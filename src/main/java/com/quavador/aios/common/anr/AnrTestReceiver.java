/*
 * Receives the ANR test broadcast and passes its text extra to the manager as the new node
 * configuration.
 */
package com.quavador.aios.common.anr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavador.log.AILog;

class AnrTestReceiver extends BroadcastReceiver {
    final AnrTestManager manager;

    AnrTestReceiver(AnrTestManager manager){
        this.manager=manager;
    }

    @Override
    public void onReceive(Context context, Intent intent){
        String action=intent.getAction();
        if(TextUtils.isEmpty(action)){
            AILog.errorText("AnrTestUtil","action is empty!");
        }else{
            try{
                // Other actions are ignored without logging.
                if("aios.intent.action.ANR_TEST".equals(action)){
                    // A missing extras bundle or a non-string extra throws here and is caught and
                    // logged below, so a bad broadcast never changes the table.
                    Object text=intent.getExtras().get("aios.intent.extra.TEXT");
                    if(!TextUtils.isEmpty((CharSequence)text)){
                        manager.loadConfig((String)text);
                    }else {
                        AILog.errorText("AnrTestUtil","text isEmpty!!!");
                    }
                }
            }catch (Exception e){
                AILog.errorText("AnrTestUtil",e.getMessage());
            }
        }
    }
}
