package com.telnelin.widgets.onoffpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.TelephonyProvider;

/** The start: the launcher opens the app's home screen and the ten widgets are placed. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherOpensSkinManagerAndWidgetsReceiveTheirViews() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");

        ListView list = HomeScreen.startLauncher().findViewById(R.id.lvSkin);
        assertEquals(3, list.getCount());
        assertEquals("Default", ((TextView) list.getChildAt(1).findViewById(R.id.tvSkinName)).getText().toString());

        Class<?>[] widgets = { WiFi.class, Bluetooth.class, AutoSync.class, AirplaneMode.class, AutoRotate.class,
                APNProvider.class, LockScreen.class, SilentMode.class, ScreenTimeout.class, Network2G3G.class };
        int[] labels = { R.string.wifi_text, R.string.bluetooth_text, R.string.autosync_text, R.string.airplanemode_text,
                R.string.autorotate_text, R.string.apn_text, R.string.lockscreen_text, R.string.silentmode_text,
                R.string.screentimeout_text, R.string.network2g3g_text };
        ShadowAppWidgetManager homeScreen = shadowOf(AppWidgetManager.getInstance(context));
        int[] ids = new int[widgets.length];
        for (int i = 0; i < widgets.length; i++) {
            ids[i] = homeScreen.createWidget((Class<? extends AppWidgetProvider>) widgets[i], R.layout.widget);
        }
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < ids.length; i++) {
            ImageView picture = homeScreen.getViewFor(ids[i]).findViewById(R.id.ivWidget);
            assertNotNull(((BitmapDrawable) picture.getDrawable()).getBitmap());
            TextView label = homeScreen.getViewFor(ids[i]).findViewById(R.id.tvText);
            assertEquals(context.getString(labels[i]), label.getText().toString());
        }
    }
}
