package com.sec.android.mal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Base64;

import com.sec.malcoreobjects.cbo.CallBackObject;
import com.sec.malcoreobjects.cbo.CallbackConstants;
import com.sec.malcoreobjects.dap.DAP;
import com.sec.malcoreobjects.dap.DAPFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The core service's API as a client in another process sees it: every call and callback goes
 * through the Proxy and Stub pair. Sessions are run with the test as host, firing due alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class MalCoreServiceTest {
    private Application mApp;
    private IMALCoreAPI mApi;
    private final IBinder mToken = new Binder();
    private final LinkedBlockingQueue<Object[]> mResults = new LinkedBlockingQueue<Object[]>();
    private IMALCallback mCallback;
    private File mDir;
    private Object[] mLast;
    /** The main looper and those of earlier tests' sessions. */
    private Collection<Looper> mOldLoopers;

    /** A binder in "another process": queryLocalInterface finds nothing, so calls go through transact. */
    private static IBinder remote(final IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mOldLoopers = ShadowLooper.getAllLoopers();
        Intent start = new Intent("com.sec.android.mal.coreservice.start");
        MalCoreService service = Robolectric.buildService(MalCoreService.class, start).create().startCommand(0, 1).get();
        mApi = IMALCoreAPI.Stub.asInterface(remote(service.onBind(start)));
        mCallback = IMALCallback.Stub.asInterface(remote(new IMALCallback.Stub() {
            @Override
            public void onResult(int what, String handle, String json) {
                mResults.add(new Object[]{what, handle, json});
            }
        }));
        mDir = Files.createTempDirectory("mal").toFile();
    }

    private String profiles(String profiles) throws Exception {
        File file = new File(mDir, "profiles.json");
        FileWriter writer = new FileWriter(file);
        writer.write("{\"malConfig\":[" + profiles.replace('\'', '"') + "]}");
        writer.close();
        return file.getPath();
    }

    private static String profile(String name, String schedule, String dataPoints) {
        return "{'profile':{'name':'" + name + "','schedule':{" + schedule + "},'data_points':[" + dataPoints + "]}}";
    }

    private static final String NETWORK = "{'name':'network','attributes':[{'attribute':'state','track':1}]}";

    private String start(String config, String name, String output) throws RemoteException {
        return mApi.startProfile(mToken, config, name, output, mCallback, mCallback, mCallback);
    }

    /**
     * Waits until every session thread of this test has handled what it was sent so far, so that
     * the clock only moves on once the sessions are idle. A session that quits meanwhile may drop
     * the message; its looper has then left the list.
     */
    private void drainSessions() throws InterruptedException {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            CountDownLatch handled = new CountDownLatch(1);
            if (mOldLoopers.contains(looper) || !new Handler(looper).post(handled::countDown))
                continue;
            for (int waits = 0; !handled.await(10, TimeUnit.MILLISECONDS) && ShadowLooper.getAllLoopers().contains(looper); waits++)
                assertTrue(waits < 1000);
        }
    }

    /**
     * The host: fires the alarms that are due, moving the clock on to the next one, until the
     * callback with the given code arrives; returns every callback code seen until then.
     */
    private List<Integer> runUntil(int code) throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(AlarmManager.class));
        List<Integer> codes = new ArrayList<Integer>();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                if (alarm.triggerAtTime <= SystemClock.elapsedRealtime())
                    alarms.fireAlarm(alarm);
            }
            shadowOf(Looper.getMainLooper()).idle();
            drainSessions();
            Object[] result = mResults.poll(50, TimeUnit.MILLISECONDS);
            if (result == null) {
                ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
                if (next != null && next.triggerAtTime > SystemClock.elapsedRealtime())
                    shadowOf(Looper.getMainLooper()).idleFor(next.triggerAtTime - SystemClock.elapsedRealtime(), TimeUnit.MILLISECONDS);
                continue;
            }
            codes.add((Integer) result[0]);
            mLast = result;
            if ((Integer) result[0] == code)
                return codes;
        }
        fail("no callback " + code + " after " + codes);
        return codes;
    }

    @Test
    public void registerUnregisterAndClientDeath() throws Exception {
        assertFalse(mApi.isRegistered(mToken));
        assertTrue(mApi.register(mToken));
        assertTrue(mApi.isRegistered(mToken));
        assertTrue(mApi.unregister(mToken));
        assertFalse(mApi.isRegistered(mToken));

        assertTrue(mApi.register(mToken));
        String handle = start(profiles(profile("p", "'collectionInterval':60", NETWORK)), "p", null);
        runUntil(CallbackConstants.PROFILING_STARTED);
        shadowOf((Binder) mToken).getDeathRecipients().get(0).binderDied();
        assertFalse(mApi.isRegistered(mToken));
        runUntil(CallbackConstants.PROFILE_FINISHED);
        assertNotNull(handle);
    }

    @Test
    public void onlyPackagesSignedLikeMalAreServed() throws Exception {
        Signature certificate = new Signature("0123456789abcdef");
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures = new Signature[]{certificate};
        PackageInfo partner = new PackageInfo();
        partner.packageName = "com.example.partner";
        partner.signatures = new Signature[]{certificate};
        shadowOf(mApp.getPackageManager()).installPackage(partner);
        shadowOf(mApp.getPackageManager()).setPackagesForUid(12345, "com.example.partner");
        shadowOf(mApp.getPackageManager()).setPackagesForUid(12346, "com.example.other");

        ShadowBinder.setCallingUid(12345);
        assertTrue(mApi.register(mToken));
        ShadowBinder.setCallingUid(12346);
        try {
            mApi.isRegistered(mToken);
            fail("served an unknown package");
        } catch (RemoteException expected) {
        }
        ShadowBinder.reset();
        assertTrue(mApi.isRegistered(mToken));
    }

    @Test
    public void handleIsTheBase64Sha1OfFileAndProfile() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", new java.math.BigInteger(1, Utils.stringSHA1("abc")).toString(16));
        mApi.register(mToken);
        String config = profiles(profile("p", "'collectionInterval':60", NETWORK));
        assertEquals(Base64.encodeToString(Utils.stringSHA1(config + "p"), Base64.DEFAULT), start(config, "p", null));
    }

    @Test
    public void intervalProfileEndsAfterItsInstances() throws Exception {
        mApi.register(mToken);
        String config = profiles(profile("three", "'collectionInterval':5,'collectionInstances':3",
                NETWORK + ",{'name':'power','attributes':[{'attribute':'boot','track':1}]}"));
        File output = new File(mDir, "out.json");
        String handle = start(config, "three", output.getPath());
        assertEquals(handle, mApi.isProfileActive(mToken, config, "three"));
        List<Integer> codes = runUntil(CallbackConstants.PROFILE_FINISHED);
        assertEquals(CallbackConstants.PROFILING_STARTED, (int) codes.get(0));
        assertEquals(6, codes.size() - 2);

        JSONObject written = new JSONObject(new String(Files.readAllBytes(output.toPath())));
        assertEquals("three", written.getString("profile"));
        JSONArray data = written.getJSONArray("data");
        assertEquals(6, data.length());
        assertEquals("network", data.getJSONObject(0).getString("dap"));
        assertEquals("power", data.getJSONObject(1).getString("dap"));
        // The session leaves the client's list on its own thread, after its completion callback.
        drainSessions();
        assertNull(mApi.isProfileActive(mToken, config, "three"));
    }

    @Test
    public void dataCallbacksDecodeToTheirDataObjects() throws Exception {
        mApi.register(mToken);
        String config = profiles(profile("one", "'collectionInterval':5,'collectionInstances':1", NETWORK));
        String handle = start(config, "one", null);
        runUntil(CallbackConstants.PROFILE_DATA_OBJECT);
        assertEquals(handle, mLast[1]);
        CallBackObject data = CallbackConstants.getCoreObject(CallbackConstants.PROFILE_DATA_OBJECT, (String) mLast[2]);
        assertEquals("one", data.getProfileName());
        assertEquals(config, data.getConfiguration());
        DAP dap = DAPFactory.getAccessPoint(data.getMessage());
        assertEquals("network", dap.dap);
    }

    @Test
    public void profileStopsAtItsEndTime() throws Exception {
        mApi.register(mToken);
        String config = profiles(profile("short", "'collectionInterval':2,'collectionDuration':5", NETWORK));
        String handle = start(config, "short", null);
        List<Integer> codes = runUntil(CallbackConstants.PROFILE_FINISHED);
        int collections = codes.size() - 2;
        // At 0, 2 and 4 s; the end timer stops the profile at 5 s.
        assertEquals(3, collections);
        assertNotNull(handle);
    }

    @Test
    public void stopProfileEndsIt() throws Exception {
        mApi.register(mToken);
        String config = profiles(profile("open", "'collectionInterval':60", NETWORK));
        String handle = start(config, "open", null);
        runUntil(CallbackConstants.PROFILING_STARTED);
        assertTrue(mApi.stopProfile(mToken, handle));
        runUntil(CallbackConstants.PROFILE_FINISHED);
    }

    @Test
    public void realTimeProfileReportsChangesUntilItsInstancesAreServed() throws Exception {
        mApi.register(mToken);
        String config = profiles(profile("live", "'realTime':1,'collectionInstances':2",
                "{'name':'airplane_mode','attributes':[{'attribute':'state','track':1}]}"));
        start(config, "live", null);
        runUntil(CallbackConstants.PROFILING_STARTED);
        mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        runUntil(CallbackConstants.PROFILE_DATA_OBJECT);
        mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        List<Integer> codes = runUntil(CallbackConstants.PROFILE_FINISHED);
        assertEquals(CallbackConstants.PROFILE_DATA_OBJECT, (int) codes.get(0));
    }

    @Test
    public void startErrors() throws Exception {
        String config = profiles(profile("p", "'collectionInterval':60", NETWORK));
        assertNull(start(config, "p", null));
        assertEquals(CallbackConstants.ERR_CLIENT_NOT_REGISTERED, runUntil(CallbackConstants.ERR_CLIENT_NOT_REGISTERED).get(0).intValue());

        mApi.register(mToken);
        assertNotNull(start(config, "p", null));
        assertNull(start(config, "p", null));
        runUntil(CallbackConstants.ERR_PROFILE_ALREADY_ACTIVE);

        start(new File(mDir, "missing.json").getPath(), "p", null);
        runUntil(CallbackConstants.ERR_PROFILE_START_ERROR);
        runUntil(CallbackConstants.PROFILE_FINISHED);

        start(config, "no_such_profile", null);
        runUntil(CallbackConstants.ERR_PROFILE_START_ERROR);

        String other = profiles(profile("q", "'collectionInterval':60", NETWORK));
        start(other, "q", new File(mDir, "no/such/dir/out.json").getPath());
        runUntil(CallbackConstants.ERR_PROFILE_DATA_WRITE_ERROR);
    }

    @Test
    public void expiredProfileIsRefused() throws Exception {
        mApi.register(mToken);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = new Date().getTime();
        String schedule = "'collectionInterval':5,'startTime':'" + format.format(new Date(now - 7200000))
                + "','endTime':'" + format.format(new Date(now - 3600000)) + "'";
        start(profiles(profile("old", schedule, NETWORK)), "old", null);
        assertEquals(CallbackConstants.ERR_PROFILE_CANNOT_SCHEDULE, runUntil(CallbackConstants.PROFILE_FINISHED).get(0).intValue());
    }
}
