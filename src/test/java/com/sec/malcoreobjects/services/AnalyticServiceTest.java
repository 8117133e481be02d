package com.sec.malcoreobjects.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.sec.android.mal.MalCoreService;
import com.sec.malcoreobjects.cbo.CallBackObject;
import com.sec.malcoreobjects.cbo.CallbackConstants;
import com.sec.malcoreobjects.cbo.ProfilingCompleted;
import com.sec.malcoreobjects.cbo.ProfilingStarted;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A client app's AnalyticService starts the core, binds and registers, and gets its profile's
 * status decoded into callback objects.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticServiceTest {

    public static class Client extends AnalyticService {
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        @Override
        public void onAnalyticReady() {
            events.add("ready");
        }

        @Override
        public void onAnalyticError() {
            events.add("error");
        }

        @Override
        public void profileEnqueued(String runHandle, String configurationFile, String profileName) {
            events.add("enqueued " + profileName);
        }
    }

    /** A configuration file holding profile "p": no data points, collected every minute. */
    static File profileFile() throws IOException {
        File config = File.createTempFile("profiles", ".json");
        FileWriter writer = new FileWriter(config);
        writer.write("{\"malConfig\":[{\"profile\":{\"name\":\"p\",\"schedule\":{\"collectionInterval\":60},\"data_points\":[]}}]}");
        writer.close();
        return config;
    }

    @Test
    public void clientRunsAProfileOnTheCore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Client client = Robolectric.buildService(Client.class).create().get();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.sec.android.mal.coreservice.start", start.getAction());
        MalCoreService core = Robolectric.buildService(MalCoreService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), core.onBind(start));

        AnalyticStatusCallBack status = new AnalyticStatusCallBack() {
            @Override
            public void onStatusUpdate(String handle, CallBackObject statusObject) {
                client.events.add(statusObject);
            }
        };
        AnalyticDataCallBack data = new AnalyticDataCallBack() {
            @Override
            public void onDataAvailable(String handle, String data) {
                client.events.add(data);
            }
        };
        // Without a data callback or an output file the core refuses the profile.
        assertTrue(client.setupCallBacks(data, status, null));
        assertTrue(client.initAnalytics(new AnalyticService.AnalyticsInitResults() {
            @Override
            public void onResults(boolean results) {
                client.events.add("init " + results);
            }
        }));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ready", client.events.poll());
        assertEquals("init true", client.events.poll());

        File config = profileFile();
        assertTrue(client.startProfile(config.getPath(), "p", null));
        // The session reports its start from its own thread, before or after the client hears of
        // the enqueue.
        Object first = client.events.poll(10, TimeUnit.SECONDS);
        Object second = client.events.poll(10, TimeUnit.SECONDS);
        assertEquals("enqueued p", first instanceof ProfilingStarted ? second : first);
        assertTrue((first instanceof ProfilingStarted ? first : second) instanceof ProfilingStarted);
        String handle = client.isProfileActive(config.getPath(), "p");
        assertNotNull(handle);

        assertTrue(client.stopProfile(handle));
        CallBackObject completed = (CallBackObject) client.events.poll(10, TimeUnit.SECONDS);
        assertTrue(completed instanceof ProfilingCompleted);
        assertEquals(CallbackConstants.PROFILE_FINISHED, completed.getType());
        assertTrue(client.uninitAnalytics());
        assertNull(client.isProfileActive(config.getPath(), "p"));
        // Destroyed after uninitAnalytics unbound it, the client does not unbind again.
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        client.onDestroy();
    }

    @Test
    public void clientRunsProfilesAgainAfterTheCoreRestarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Client client = Robolectric.buildService(Client.class).create().get();
        Intent start = shadowOf(app).getNextStartedService();
        MalCoreService core = Robolectric.buildService(MalCoreService.class, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, start.getComponent(), core.onBind(start));
        AnalyticDataCallBack data = new AnalyticDataCallBack() {
            @Override
            public void onDataAvailable(String handle, String data) {
            }
        };
        client.setupCallBacks(data, null, null);
        client.initAnalytics(new AnalyticService.AnalyticsInitResults() {
            @Override
            public void onResults(boolean results) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        connection.onServiceDisconnected(start.getComponent());
        connection.onServiceConnected(start.getComponent(), core.onBind(start));
        assertEquals("ready", client.events.poll());
        assertEquals("error", client.events.poll());
        assertEquals("ready", client.events.poll());

        // The callbacks dropped with the lost core are set up again, then profiles start.
        File config = profileFile();
        assertFalse(client.startProfile(config.getPath(), "p", null));
        client.setupCallBacks(data, null, null);
        assertTrue(client.startProfile(config.getPath(), "p", null));
        assertEquals("enqueued p", client.events.poll(10, TimeUnit.SECONDS));
        assertTrue(client.stopProfile(client.isProfileActive(config.getPath(), "p")));
    }

    @Test
    public void clientWithoutACoreStartsAndIsDestroyed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).removeService(new ComponentName(app, MalCoreService.class));
        shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
        Client client = Robolectric.buildService(Client.class).create().get();
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(client.initAnalytics(new AnalyticService.AnalyticsInitResults() {
            @Override
            public void onResults(boolean results) {
            }
        }));
        client.onDestroy();
    }
}
