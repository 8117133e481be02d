package com.sec.android.mal.access_points;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.hardware.input.InputManager;
import android.util.JsonWriter;
import android.view.InputDevice;

import com.samsung.dct.sta.trafficstats.ITrafficStatsService;
import com.samsung.dct.sta.trafficstats.TrafficStatsService;
import com.sec.malcoreobjects.dap.Battery;
import com.sec.malcoreobjects.dap.DAP;
import com.sec.malcoreobjects.dap.Memory;
import com.sec.malcoreobjects.dap.WiFi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Each data point, made by DAPFactory by its profile name, reads its platform source and writes
 * only its tracked fields; the returned JSON comes back through dap.DAPFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPointsTest {
    private Application mApp;
    private int mServed = 0;
    private int mAvailable = 0;
    private DAP mReturned;

    private final DataAccessPoint.DataAvailableListener mListener = new DataAccessPoint.DataAvailableListener() {
        @Override
        public void onDataAvailable(DataAccessPoint dap) {
            mAvailable++;
        }

        @Override
        public void onInstancesServed(DataAccessPoint dap) {
            mServed++;
        }
    };

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
    }

    private DataAccessPoint start(String name, String... filters) {
        DataAccessPoint dap = DAPFactory.getInstance().getDAP(name);
        for (String filter : filters)
            dap.addFilter(filter);
        assertTrue(name, dap.init(mApp, mListener, false, 0));
        return dap;
    }

    /** One serialization: the written object, with the returned JSON decoded into mReturned. */
    private JSONObject collect(DataAccessPoint dap) throws Exception {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);
        String json = dap.serializeData(writer, true);
        writer.flush();
        JSONObject written = new JSONObject(out.toString());
        mReturned = com.sec.malcoreobjects.dap.DAPFactory.getAccessPoint(json);
        assertEquals(written.getString("dap"), mReturned.dap);
        assertTrue(mReturned.getDate() > 0);
        return written;
    }

    private JSONObject collectOnce(String name, String... filters) throws Exception {
        DataAccessPoint dap = start(name, filters);
        JSONObject written = collect(dap);
        dap.reset();
        return written;
    }

    private TableProvider provider(String authority) {
        return Robolectric.setupContentProvider(TableProvider.class, authority);
    }

    private static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] instanceof String)
                values.put((String) pairs[i], (String) pairs[i + 1]);
            else
                values.put((String) pairs[i], ((Number) pairs[i + 1]).longValue());
        }
        return values;
    }

    @Test
    public void bluetooth() throws Exception {
        JSONObject data = collectOnce("bluetooth", "state", "adapter_name");
        assertEquals("OFF", data.getString("state"));
        assertTrue(data.has("adapter_name"));
        assertFalse(data.has("scanMode"));
    }

    @Test
    public void bluetoothBondChangesOfDevicesWithoutClassOrExtra() throws Exception {
        DataAccessPoint dap = start("bluetooth", "pairing_state");
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray paired = collect(dap).getJSONArray("pairedDevices");
        assertEquals(1, paired.length());
        assertEquals("paired", paired.getJSONObject(0).getString("pair_status"));
        assertEquals(2, mAvailable);
        dap.reset();
    }

    @Test
    public void wifi() throws Exception {
        WifiManager wifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        WifiConfiguration configuration = new WifiConfiguration();
        configuration.SSID = "\"home\"";
        configuration.wepKeys[1] = "0123456789";
        wifi.addNetwork(configuration);
        JSONObject data = collectOnce("wifi", "state", "configuredNetworks");
        assertEquals("DISABLED", data.getString("state"));
        JSONObject network = data.getJSONArray("configuredNetworks").getJSONObject(0);
        assertEquals("\"home\"", network.getString("ssid"));
        assertEquals(1, network.getJSONArray("wepKeys").length());
        JSONObject returned = new JSONObject(mReturned.toJSON()).getJSONArray(WiFi.ConfiguredNetwork.CONFIGURED_NETWORKS).getJSONObject(0);
        assertEquals(network.getInt(WiFi.ConfiguredNetwork.NETWORK_ID), returned.getInt(WiFi.ConfiguredNetwork.NETWORK_ID));
        assertFalse(data.has("rssiStrength"));
    }

    @Test
    public void phoneCallsReportsEachCallOnce() throws Exception {
        TableProvider calls = provider(CallLog.AUTHORITY);
        calls.insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE, CallLog.Calls.DURATION, 60, CallLog.Calls.DATE, 1000L));
        calls.insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE, CallLog.Calls.DURATION, 0, CallLog.Calls.DATE, 2000L));
        DataAccessPoint dap = start("phone_calls", "status", "duration");
        JSONArray first = collect(dap).getJSONArray("calls");
        assertEquals(2, first.length());
        assertEquals("OUTGOING", first.getJSONObject(0).getString("status"));
        assertEquals(60, first.getJSONObject(0).getInt("duration"));
        assertEquals("MISSED", first.getJSONObject(1).getString("status"));
        assertFalse(first.getJSONObject(0).has("timeStamp"));
        assertEquals(0, collect(dap).getJSONArray("calls").length());
        calls.insert(CallLog.Calls.CONTENT_URI, values(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE, CallLog.Calls.DURATION, 5, CallLog.Calls.DATE, 3000L));
        assertTrue(mAvailable > 0);
        JSONArray later = collect(dap).getJSONArray("calls");
        assertEquals(1, later.length());
        assertEquals("INCOMING", later.getJSONObject(0).getString("status"));
        dap.reset();
    }

    @Test
    public void battery() throws Exception {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        status.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        status.putExtra(BatteryManager.EXTRA_SCALE, 50);
        status.putExtra(BatteryManager.EXTRA_TEMPERATURE, 312);
        status.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB);
        status.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING);
        mApp.sendStickyBroadcast(status);
        JSONObject data = collectOnce("battery", "level", "temperature", "charger");
        assertEquals(45, data.getInt("level"));
        assertEquals(31.2, data.getDouble("temperature"), 0.001);
        assertEquals("USB", data.getJSONObject("charger").getString("chargerType"));
        assertEquals(Battery.Charger.CHARGING_STATUS_DISCHARGING, data.getJSONObject("charger").getString("status"));
        assertFalse(data.has("max_level"));
    }

    @Test
    public void airplaneModeReportsChangesElseTheCurrentState() throws Exception {
        Settings.Global.putInt(mApp.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        DataAccessPoint dap = start("airplane_mode", "state");
        JSONArray current = collect(dap).getJSONArray("data");
        assertEquals(1, current.length());
        assertEquals("ON", current.getJSONObject(0).getString("state"));
        mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        mApp.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        shadowOf(Looper.getMainLooper()).idle();
        JSONArray changes = collect(dap).getJSONArray("data");
        assertEquals(2, changes.length());
        assertEquals("OFF", changes.getJSONObject(0).getString("state"));
        dap.reset();
    }

    @Test
    public void smsFilteredByDirection() throws Exception {
        TableProvider sms = provider("sms");
        sms.insert(Telephony.Sms.CONTENT_URI, values(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX, Telephony.Sms.DATE, 1000L));
        sms.insert(Telephony.Sms.CONTENT_URI, values(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT, Telephony.Sms.DATE, 2000L));
        JSONArray messages = collectOnce("sms", "received").getJSONArray("sms_data");
        assertEquals(1, messages.length());
        assertEquals("INCOMING", messages.getJSONObject(0).getString("type"));
    }

    @Test
    public void packageRecordsAddedPackagesByName() throws Exception {
        DataAccessPoint dap = start("package", "added", "total_apps");
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.app")).putExtra(Intent.EXTRA_UID, 10123));
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old")).putExtra(Intent.EXTRA_UID, 10124));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject data = collect(dap);
        assertTrue(data.getInt("total_apps") > 0);
        assertEquals(1, data.getJSONArray("stats").length());
        JSONObject added = data.getJSONArray("stats").getJSONObject(0);
        assertEquals("com.example.app", added.getString("package_name"));
        assertEquals("added", added.getString("action"));
        dap.reset();
    }

    @Test
    public void power() throws Exception {
        mApp.getSharedPreferences("MAL_preferences", Context.MODE_PRIVATE).edit().putLong("bootup_time", 1000000L).putLong("shutdown_time", 900000L).commit();
        JSONObject data = collectOnce("power", "boot");
        assertTrue(data.getString("boot").startsWith("1970-01-01T"));
        assertFalse(data.has("shutdown"));
    }

    @Test
    public void contacts() throws Exception {
        TableProvider contacts = provider(ContactsContract.AUTHORITY);
        for (int i = 0; i < 3; i++)
            contacts.insert(ContactsContract.Contacts.CONTENT_URI, values("display_name", "c" + i));
        assertEquals(3, collectOnce("contacts", "number").getInt("number"));
    }

    @Test
    public void memory() throws Exception {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 1000;
        info.totalMem = 4000;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        JSONObject data = collectOnce(Memory.NAME, "available");
        assertEquals(1000, data.getLong("available"));
        assertFalse(data.has("total"));
    }

    @Test
    public void calendar() throws Exception {
        TableProvider calendars = provider(CalendarContract.AUTHORITY);
        calendars.insert(CalendarContract.Calendars.CONTENT_URI, values(CalendarContract.Calendars.ACCOUNT_TYPE, "local", CalendarContract.Calendars.ACCOUNT_NAME, "me"));
        JSONObject data = collectOnce("calendar", "total", "type");
        assertEquals(1, data.getInt("total"));
        assertEquals("local", data.getJSONArray("calendars").getJSONObject(0).getString("type"));
        assertFalse(data.getJSONArray("calendars").getJSONObject(0).has("account_name"));
    }

    @Test
    public void network() throws Exception {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        assertEquals("connecting", collectOnce("network", "state").getString("state"));
        // With no active network the state is disconnected, not the last one seen.
        DataAccessPoint dap = start("network", "state");
        collect(dap);
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("disconnected", collect(dap).getString("state"));
        dap.reset();
    }

    @Test
    public void accounts() throws Exception {
        shadowOf(AccountManager.get(mApp)).addAccount(new Account("me@example.com", "com.example"));
        JSONObject data = collectOnce("account", "total", "name");
        assertEquals(1, data.getInt("total"));
        JSONObject account = data.getJSONArray("accounts").getJSONObject(0);
        assertEquals("me@example.com", account.getString("name"));
        assertFalse(account.has("type"));
    }

    @Test
    public void media() throws Exception {
        TableProvider media = provider(MediaStore.AUTHORITY);
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values("title", "a"));
        media.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values("title", "b"));
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values("title", "c"));
        JSONObject data = collectOnce("media", "num_audio_files");
        assertEquals(2, data.getInt("num_audio_files"));
        assertFalse(data.has("num_image_files"));
    }

    @Test
    public void mediaImageChangeWithoutUriRecounts() throws Exception {
        TableProvider media = provider(MediaStore.AUTHORITY);
        DataAccessPoint dap = start("media", "num_image_files");
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values("title", "c"));
        mAvailable = 0;
        for (ContentObserver observer : shadowOf(mApp.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
            observer.dispatchChange(false, null);
        assertEquals(1, mAvailable);
        assertEquals(1, collect(dap).getInt("num_image_files"));
        dap.reset();
    }

    /** A media provider whose count query is slow enough for the data point to be reset meanwhile. */
    public static class ResettingProvider extends TableProvider {
        static DataAccessPoint sResetDuringQuery;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (sResetDuringQuery != null)
                sResetDuringQuery.reset();
            sResetDuringQuery = null;
            return super.query(uri, projection, selection, args, sortOrder);
        }
    }

    @Test
    public void mediaResetDuringARecount() throws Exception {
        Robolectric.setupContentProvider(ResettingProvider.class, MediaStore.AUTHORITY);
        DataAccessPoint dap = start("media", "num_audio_files");
        ResettingProvider.sResetDuringQuery = dap;
        for (ContentObserver observer : shadowOf(mApp.getContentResolver()).getContentObservers(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI))
            observer.dispatchChange(false, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        assertEquals(1, mAvailable);
    }

    @Test
    public void settingsReadTheTrackedNames() throws Exception {
        Settings.Global.putString(mApp.getContentResolver(), Settings.Global.AUTO_TIME, "1");
        Settings.System.putInt(mApp.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        JSONObject global = collectOnce("global_settings", Settings.Global.AUTO_TIME).getJSONObject("settings");
        assertEquals("1", global.getString(Settings.Global.AUTO_TIME));
        assertEquals(1, global.length());
        assertEquals("100", collectOnce("system_settings", Settings.System.SCREEN_BRIGHTNESS).getJSONObject("settings").getString(Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void spen() throws Exception {
        assertEquals(0, collectOnce("spen", "status").getInt("status"));
        InputDevice pen = ShadowInputDevice.makeInputDeviceNamed("pen");
        ReflectionHelpers.setField(pen, "mSources", InputDevice.SOURCE_STYLUS);
        shadowOf((InputManager) mApp.getSystemService(Context.INPUT_SERVICE)).addInputDevice(pen);
        assertEquals(1, collectOnce("spen", "status").getInt("status"));
    }

    /** Per-uid byte counters, which Robolectric leaves unsupported. */
    @Implements(android.net.TrafficStats.class)
    public static class UidCounters {
        static final Map<Integer, long[]> sBytes = new HashMap<Integer, long[]>();

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return sBytes.containsKey(uid) ? sBytes.get(uid)[0] : -1;
        }

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return sBytes.containsKey(uid) ? sBytes.get(uid)[1] : -1;
        }
    }

    @Test
    @Config(shadows = UidCounters.class)
    public void trafficStatsBooksBytesToTheActiveNetwork() throws Exception {
        int uid = mApp.getApplicationInfo().uid;
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        UidCounters.sBytes.put(uid, new long[]{100, 1000});
        Intent bind = new Intent(ITrafficStatsService.class.getName()).setClass(mApp, TrafficStatsService.class);
        TrafficStatsService service = Robolectric.buildService(TrafficStatsService.class, bind).create().get();
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(mApp, TrafficStatsService.class), service.onBind(bind));

        DataAccessPoint dap = start("trafficstats", "package_name", "wifi_rx_bytes", "mobile_rx_bytes");
        shadowOf(Looper.getMainLooper()).idle();
        UidCounters.sBytes.put(uid, new long[]{300, 5000});
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true));
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        UidCounters.sBytes.put(uid, new long[]{300, 5500});
        JSONObject stats = collect(dap).getJSONArray("stats").getJSONObject(0);
        assertEquals(mApp.getPackageName(), stats.getString("package_name"));
        assertEquals(4000, stats.getLong("wifi_rx_bytes"));
        assertEquals(500, stats.getLong("mobile_rx_bytes"));
        assertFalse(stats.has("wifi_tx_bytes"));
        dap.reset();
        UidCounters.sBytes.clear();
    }

    @Test
    public void trafficStatsFailsWithoutItsService() {
        shadowOf(mApp.getPackageManager()).removeService(new ComponentName(mApp, TrafficStatsService.class));
        assertFalse(DAPFactory.getInstance().getDAP("trafficstats").init(mApp, mListener, false, 0));
    }

    @Test
    public void boundInstancesAreServedOnceCounted() throws Exception {
        DataAccessPoint bound = DAPFactory.getInstance().getDAP("network");
        bound.init(mApp, mListener, true, 2);
        collect(bound);
        assertFalse(bound.isInstanceServed());
        collect(bound);
        assertTrue(bound.isInstanceServed());
        assertEquals(1, mServed);
        bound.reset();

        // 0 instances means no limit, also in real time.
        DataAccessPoint unlimited = DAPFactory.getInstance().getDAP("network");
        unlimited.init(mApp, mListener, true, 0);
        collect(unlimited);
        assertFalse(unlimited.isInstanceServed());
        assertEquals(1, mServed);
        unlimited.reset();
    }

    @Test
    public void untrackedFieldsAreNotWritten() throws Exception {
        JSONObject data = collectOnce("battery");
        assertEquals(2, data.length());
        assertTrue(data.has("dap") && data.has("timeStamp"));
        assertEquals(null, DAPFactory.getInstance().getDAP("unknown"));
    }
}
