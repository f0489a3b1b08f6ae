/*
 * Callable that asks a named third-party node to start by broadcasting an intent. It returns true
 * when the intent is posted and false otherwise.
 */
package com.quavador.aios.nodes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quavador.aios.AIOSApplication;

import java.util.concurrent.Callable;

// 开启需要的第三方节点
class StartNodeCallable implements Callable<Boolean> {

    final String nodeName;

    final DaemonNode owner;

    StartNodeCallable(DaemonNode daemonNode, String name) {
        owner = daemonNode;
        nodeName = name;
    }

    public Boolean startNodeIfEnabled() throws Exception{
        if (owner.thirdPartyNodes.contains(nodeName)) {
            String action;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AIOSApplication.getContext());
            // The action is read from default preferences under its own key and defaults to that
            // key, so for a node "music" both are "aios.intent.action.START_MUSIC_NODE". A stored
            // empty string returns false.
            action = prefs.getString("aios.intent.action.START_" + nodeName.toUpperCase() + "_NODE",
                    "aios.intent.action.START_" + nodeName.toUpperCase() + "_NODE");

            if (!action.equals("")) {
                Intent i = new Intent(action);
                // Lets the intent reach applications that are in the stopped state.
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                AIOSApplication.postIntent(i);
                return true;
            }
        }

        return false;
    }

    @Override
    public Boolean call() throws Exception {
        return startNodeIfEnabled();
    }
}
