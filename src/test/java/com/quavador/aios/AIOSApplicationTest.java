package com.quavador.aios;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AiosTestRunner.class)
public class AIOSApplicationTest {

    @Test
    public void onCreateStartsTheDaemonService() {
        AIOSApplication app = (AIOSApplication) RuntimeEnvironment.getApplication();
        assertEquals(app, AIOSApplication.getInstance());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DaemonService.class.getName(), started.getComponent().getClassName());
    }
}
