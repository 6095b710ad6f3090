/*
 * Exercises every widget as a user would. Each test sets the system state through Robolectric
 * shadows or Settings, places the widget, taps it and checks both the system change and the
 * redrawn bitmap: the state bar colour and whether the icon is grey. Several tests fake older
 * platform levels by setting Build.VERSION.SDK, and restoreSdk puts the value back after each
 * test. The auto-sync test on API 4 also swaps ContentResolver's content service for a proxy and
 * clears it again at the end.
 */
package com.telnelin.widgets.onoffpack;

import static com.telnelin.widgets.onoffpack.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IContentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.View;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.TelephonyProvider;

/** Each widget as a user meets it on the home screen: placed, tapped, and redrawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    @Test
    public void wifiTapTogglesTheRadio() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // With Wi-Fi off, the widget shows OFF with a grey icon.
        wifi.setWifiEnabled(false);
        int w = place(WiFi.class);
        assertEquals(OFF, state(w));
        assertTrue(grey(w));

        // The tap turns Wi-Fi on, but the widget shows ENABLING until the state-change broadcast
        // makes it redraw as ON.
        tap(w, R.id.ivWidget);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(ENABLING, state(w));
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals(ON, state(w));
        assertFalse(grey(w));

        // A second tap turns Wi-Fi off and shows DISABLING.
        tap(w, R.id.ivWidget);
        assertFalse(wifi.isWifiEnabled());
        assertEquals(DISABLING, state(w));
    }

    @Test
    public void bluetoothTapTogglesTheAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        int w = place(Bluetooth.class);
        assertEquals(OFF, state(w));

        // Bluetooth follows the same enable, broadcast, redraw order as Wi-Fi.
        tap(w, R.id.ivWidget);
        assertTrue(adapter.isEnabled());
        assertEquals(ENABLING, state(w));
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertEquals(ON, state(w));
        assertFalse(grey(w));

        tap(w, R.id.ivWidget);
        assertFalse(adapter.isEnabled());
        assertEquals(DISABLING, state(w));
    }

    @Test
    public void autoSyncTapFlipsMasterSyncAndSyncsEveryAccount() {
        // Two accounts and two authorities give four sync targets.
        Account[] accounts = { new Account("a", "com.example"), new Account("b", "com.example") };
        for (Account a : accounts) shadowOf(AccountManager.get(app())).addAccount(a);
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType("contacts", "com.example", true, true),
                new SyncAdapterType("calendar", "com.example", true, true) });
        ContentResolver.setMasterSyncAutomatically(false);
        int w = place(AutoSync.class);
        assertEquals(OFF, state(w));

        tap(w, R.id.ivWidget);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
        assertEquals(ON, state(w));
        for (Account a : accounts) {
            for (String authority : new String[] { "contacts", "calendar" }) {
                ShadowContentResolver.Status status = ShadowContentResolver.getStatus(a, authority);
                // Turning sync on requests exactly one forced sync for each of the four account
                // and authority pairs.
                assertEquals(1, status.syncRequests);
                assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_FORCE));
            }
        }
        // The widget also announces the sync status change as its last broadcast.
        assertEquals("com.android.sync.SYNC_CONN_STATUS_CHANGED", lastBroadcast().getAction());

        tap(w, R.id.ivWidget);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
        assertEquals(OFF, state(w));
        // Turning sync off requests no new syncs.
        assertEquals(0, ShadowContentResolver.getStatus(accounts[0], "contacts").syncRequests);
    }

    /** The part of API 4's content service that holds the auto-sync flag. */
    public interface NetworkTickles {
        /**
         * The proxy implements this interface beside IContentService, so the widget can call these
         * two methods on the content service.
         */
        boolean getListenForNetworkTickles();
        void setListenForNetworkTickles(boolean listen);
    }

    @Test
    public void autoSyncOnApi4FlipsTheContentServiceFlag() {
        // Build.VERSION.SDK is the string form of the platform level; restoreSdk undoes this
        // change after the test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
        // A one-element array, so the lambda can change the flag.
        boolean[] listen = { false };
        Object service = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { IContentService.class, NetworkTickles.class }, (proxy, method, args) -> {
                    // The setter stores its argument, and every call returns the current flag; the
                    // return value is ignored for void methods.
                    if (method.getName().equals("setListenForNetworkTickles")) listen[0] = (Boolean) args[0];
                    return listen[0];
                });
        // Puts the proxy in as ContentResolver's cached content service.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", service);
        int w = place(AutoSync.class);
        assertEquals(OFF, state(w));
        tap(w, R.id.ivWidget);
        assertTrue(listen[0]);
        assertEquals(ON, state(w));
        tap(w, R.id.ivWidget);
        assertFalse(listen[0]);
        // Clears the cached service so that later tests do not get the proxy.
        ReflectionHelpers.setStaticField(ContentResolver.class, "sContentService", null);
    }

    @Test
    public void airplaneModeTapFlipsTheSettingAndTellsTheSystem() {
        ContentResolver cr = app().getContentResolver();
        Settings.System.putInt(cr, Settings.System.AIRPLANE_MODE_ON, 0);
        int w = place(AirplaneMode.class);
        assertTrue(grey(w));

        tap(w, R.id.ivWidget);
        assertEquals(1, Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, -1));
        assertEquals(ON, state(w));
        assertFalse(grey(w));
        assertEquals("android.intent.action.AIRPLANE_MODE", lastBroadcast().getAction());
        // The tap broadcasts the airplane-mode action with "state" set to the new value: true
        // here, then false after the second tap.
        assertTrue(lastBroadcast().getBooleanExtra("state", false));

        tap(w, R.id.ivWidget);
        assertEquals(0, Settings.System.getInt(cr, Settings.System.AIRPLANE_MODE_ON, -1));
        assertEquals(OFF, state(w));
        assertTrue(grey(w));
        assertEquals("android.intent.action.AIRPLANE_MODE", lastBroadcast().getAction());
        assertFalse(lastBroadcast().getBooleanExtra("state", true));
    }

    @Test
    public void stateOutsideTheKnownOnesDrawsUnknown() {
        // 5 is neither 0 nor 1, so airplane mode draws UNKNOWN with a grey icon.
        Settings.System.putInt(app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 5);
        int airplane = place(AirplaneMode.class);
        assertEquals(UNKNOWN, state(airplane));
        assertTrue(grey(airplane));

        // 99 is outside the four values of getState, so Bluetooth draws UNKNOWN, yet its icon
        // stays in colour.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(99);
        int bluetooth = place(Bluetooth.class);
        assertEquals(UNKNOWN, state(bluetooth));
        assertFalse(grey(bluetooth));

        // A missing rotation setting also draws UNKNOWN, and a tap then turns rotation on by
        // writing "1".
        Settings.System.putString(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, null);
        int rotate = place(AutoRotate.class);
        assertEquals(UNKNOWN, state(rotate));
        tap(rotate, R.id.ivWidget);
        assertEquals("1", Settings.System.getString(app().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void wifiIgnoresTapsWhileChanging() {
        WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        // While Wi-Fi is enabling, the icon is grey and a tap changes nothing.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLING);
        int w = place(WiFi.class);
        assertEquals(ENABLING, state(w));
        assertTrue(grey(w));
        tap(w, R.id.ivWidget);
        assertEquals(WifiManager.WIFI_STATE_ENABLING, wifi.getWifiState());
    }

    @Test
    public void autoRotateTapFlipsRotationAndLauncherOrientation() {
        ContentResolver cr = app().getContentResolver();
        Settings.System.putString(cr, Settings.System.ACCELEROMETER_ROTATION, "1");
        int w = place(AutoRotate.class);
        assertEquals(ON, state(w));

        tap(w, R.id.ivWidget);
        assertEquals("0", Settings.System.getString(cr, Settings.System.ACCELEROMETER_ROTATION));
        // The launcher orientation key is written with the same value as the rotation setting.
        assertEquals("0", Settings.System.getString(cr, "launcher_orientation"));
        assertEquals(OFF, state(w));

        tap(w, R.id.ivWidget);
        assertEquals("1", Settings.System.getString(cr, Settings.System.ACCELEROMETER_ROTATION));
        assertEquals("1", Settings.System.getString(cr, "launcher_orientation"));
        assertEquals(ON, state(w));
    }

    /**
     * The current-APN table of the telephony provider.
     */
    private static final Uri APN = Uri.parse("content://telephony/carriers/current");

    @Test
    public void apnTapDisablesAndEnablesEveryCurrentApn() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        // Two current APNs, both of type default.
        for (String name : new String[] { "internet", "mms" }) {
            ContentValues row = new ContentValues();
            row.put("apn", name);
            row.put("type", "default");
            app().getContentResolver().insert(APN, row);
        }
        int w = place(APNProvider.class);
        assertEquals(ON, state(w));

        tap(w, R.id.ivWidget);
        assertEquals(OFF, state(w));
        try (Cursor c = app().getContentResolver().query(APN, null, null, null, "_id")) {
            while (c.moveToNext()) {
                // Turning the APNs off appends a marker to both the apn and type columns of every
                // row.
                assertTrue(c.getString(c.getColumnIndex("apn")).endsWith("[disabled]"));
                assertTrue(c.getString(c.getColumnIndex("type")).endsWith("[disabled]"));
            }
        }

        tap(w, R.id.ivWidget);
        assertEquals(ON, state(w));
        try (Cursor c = app().getContentResolver().query(APN, null, null, null, "_id")) {
            c.moveToFirst();
            // Turning them back on strips the marker and restores the original values.
            assertEquals("internet", c.getString(c.getColumnIndex("apn")));
            assertEquals("default", c.getString(c.getColumnIndex("type")));
            c.moveToNext();
            assertEquals("mms", c.getString(c.getColumnIndex("apn")));
        }
    }

    @Test
    public void apnWithNoApnIsUnknownAndOpensApnSettings() {
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
        int w = place(APNProvider.class);
        // With no APN rows, the widget draws UNKNOWN and a tap opens APN settings instead of
        // toggling.
        assertEquals(UNKNOWN, state(w));
        tap(w, R.id.ivWidget);
        assertEquals("android.settings.APN_SETTINGS", nextActivity().getAction());
    }

    @Test
    public void lockScreenIsASecuritySettingsShortcut() {
        int w = place(LockScreen.class);
        tap(w, R.id.ivWidget);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, nextActivity().getAction());
    }

    /**
     * JUnit builds a new instance for each test, so this holds the SDK value from before the test
     * body changes it.
     */
    private final String sdk = Build.VERSION.SDK;

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
    }

    @Test
    public void lockScreenUpToApi7FlipsThePatternOrAsksForOne() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "7");
        ContentResolver cr = app().getContentResolver();
        int w = place(LockScreen.class);
        // At API 7, with no pattern setting stored, the widget draws UNKNOWN.
        assertEquals(UNKNOWN, state(w));
        tap(w, R.id.ivWidget);
        // The tap shows a no-pattern toast and opens the pattern tutorial.
        assertEquals(app().getString(R.string.no_pattern), ShadowToast.getTextOfLatestToast());
        assertEquals("com.android.settings.ChooseLockPatternTutorial", nextActivity().getComponent().getClassName());

        // Once a pattern is enabled, taps turn it off and on again.
        Settings.System.putInt(cr, Settings.System.LOCK_PATTERN_ENABLED, 1);
        tap(w, R.id.ivWidget);
        assertEquals(0, Settings.System.getInt(cr, Settings.System.LOCK_PATTERN_ENABLED, -1));
        assertEquals(OFF, state(w));
        tap(w, R.id.ivWidget);
        assertEquals(1, Settings.System.getInt(cr, Settings.System.LOCK_PATTERN_ENABLED, -1));
        assertEquals(ON, state(w));
    }

    @Test
    public void bluetoothBeforeApi5ShowsTheStateOfTheOldBroadcast() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", "4");
        int w = place(Bluetooth.class);
        assertEquals(OFF, state(w));
        // The old broadcast reports the state under this extra; 2 means on, by the scale in
        // BluetoothManager.
        app().sendBroadcast(new Intent(BluetoothDevice3.ACTION_STATE_CHANGED).putExtra("android.bluetooth.intent.BLUETOOTH_STATE", 2));
        idle();
        assertEquals(ON, state(w));
    }

    @Test
    public void silentModeTapCyclesTheRinger() {
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        int w = place(SilentMode.class);
        assertEquals(ON, state(w));

        // Taps cycle the ringer from normal to vibrate to silent and back to normal. Vibrate draws
        // ON_OFF with a colour icon, and silent draws OFF with a grey one.
        tap(w, R.id.ivWidget);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        assertEquals(ON_OFF, state(w));
        assertFalse(grey(w));
        tap(w, R.id.ivWidget);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(OFF, state(w));
        assertTrue(grey(w));
        tap(w, R.id.ivWidget);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(ON, state(w));

        // A ringer change made outside the widget is picked up through the ringer broadcast.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        broadcast(AudioManager.RINGER_MODE_CHANGED_ACTION);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(OFF, state(w));
    }

    @Test
    public void screenTimeoutShowsTheTimeoutAndOpensTheChooser() {
        ContentResolver cr = app().getContentResolver();
        // 90000 ms is drawn as "1 min 30 sec".
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 90000);
        int w = place(ScreenTimeout.class);
        assertTrue(picture(w).sameAs(SkinUtils.getFullBitmapByName(app(), "shortcut", null,
                "screentimeout_shortcut_icon", "1 min 30 sec", false)));
        // -1 is drawn as "Off" after the widget's own update broadcast.
        Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, -1);
        broadcast("com.telnelin.widgets.onoffpack.screentimeout.UPDATE");
        assertTrue(picture(w).sameAs(SkinUtils.getFullBitmapByName(app(), "shortcut", null,
                "screentimeout_shortcut_icon", "Off", false)));

        tap(w, R.id.ivWidget);
        assertEquals(ScreenTimeoutSelect.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void network2g3gOpensThePhoneSettings() {
        int w = place(Network2G3G.class);
        tap(w, R.id.ivWidget);
        assertEquals("com.android.phone.Settings", nextActivity().getComponent().getClassName());
    }

    @Test
    public void labelShowsDefaultOrOwnTextHidesAndOpensSettings() {
        SharedPreferences prefs = app().getSharedPreferences("settings", 0);
        int w = place(WiFi.class);
        // With nothing saved, the label is the default text, and a tap on it opens Wi-Fi settings.
        assertEquals("Wi-Fi", label(w));
        tap(w, R.id.tvText);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());

        // Saved label text shows after the next redraw.
        prefs.edit().putString("wifi_label_text", "Net").commit();
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals("Net", label(w));
        assertEquals(View.VISIBLE, view(w, R.id.tvText).getVisibility());

        // Turning the label off makes it INVISIBLE.
        prefs.edit().putBoolean("wifi_show_label", false).commit();
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals(View.INVISIBLE, view(w, R.id.tvText).getVisibility());

        // Layout 2 adds a Settings view that also opens Wi-Fi settings.
        prefs.edit().putBoolean("wifi_show_label", true).putInt("layout", 2).commit();
        broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION);
        assertEquals("Net", label(w));
        tap(w, R.id.Settings);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextActivity().getAction());
    }

    /**
     * Returns the most recent broadcast; an empty list makes get throw.
     */
    private static Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }
}
