/*
 * Activity with no layout that broadcasts the mic-click action, including to stopped packages, and
 * finishes at once.
 */
package com.quavador.aios;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent("aios.intent.action.UI_MIC_CLICK");
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        getApplicationContext().sendBroadcast(intent);
        finish();
    }
}
