/*
 * A smoke test of startup: the launcher opens the skin manager, and each of the ten widget
 * providers, once placed and sent a general update broadcast, shows a non-empty picture and its
 * default label.
 */
package com.telnelin.widgets.onoffpack;

import static com.telnelin.widgets.onoffpack.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.TelephonyProvider;

/** The start: the launcher opens the app's home screen and the ten widgets are placed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensSkinManagerAndWidgetsReceiveTheirViews() throws Exception {
        // Registers TelephonyProvider under the "telephony" authority, so the APN widget has a
        // provider to query while drawing.
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");

        ListView list = startLauncher().findViewById(R.id.lvSkin);
        // Three rows with no extra skin installed; SkinsTest sees four once NAVY is installed.
        assertEquals(3, list.getCount());
        assertEquals("Default", ((TextView) list.getChildAt(1).findViewById(R.id.tvSkinName)).getText().toString());

        // widgets and labels line up by index: each provider's default label string sits at the
        // same position.
        Class<?>[] widgets = { WiFi.class, Bluetooth.class, AutoSync.class, AirplaneMode.class, AutoRotate.class,
                APNProvider.class, LockScreen.class, SilentMode.class, ScreenTimeout.class, Network2G3G.class };
        int[] labels = { R.string.wifi_text, R.string.bluetooth_text, R.string.autosync_text, R.string.airplanemode_text,
                R.string.autorotate_text, R.string.apn_text, R.string.lockscreen_text, R.string.silentmode_text,
                R.string.screentimeout_text, R.string.network2g3g_text };
        int[] ids = new int[widgets.length];
        for (int i = 0; i < widgets.length; i++) {
            ids[i] = place((Class<? extends AppWidgetProvider>) widgets[i]);
        }
        // One broadcast reaches every placed widget, so all ten have redrawn before the checks.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        for (int i = 0; i < ids.length; i++) {
            assertTrue(picture(ids[i]).getWidth() > 0);
            assertEquals(app().getString(labels[i]), label(ids[i]));
        }
    }
}
