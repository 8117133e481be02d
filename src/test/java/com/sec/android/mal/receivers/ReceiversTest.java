package com.sec.android.mal.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sec.android.mal.MalCoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The manifest's receivers record boot and shutdown times where the core service and the power
 * data point read them; boot also starts the core service.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    @Test
    public void bootAndShutdownAreRecorded() {
        Application app = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = app.getSharedPreferences("MAL_preferences", Context.MODE_PRIVATE);
        assertTrue(prefs.getLong("bootup_time", -1) >= before);
        assertTrue(prefs.getLong("shutdown_time", -1) >= prefs.getLong("bootup_time", -1));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.sec.android.mal.coreservice.start", started.getAction());
        assertEquals(new ComponentName(app, MalCoreService.class), started.getComponent());
    }
}
