/*
 * Checks skins end to end. The skin manager lists the installed skin, checks one on a tap and
 * applies it on Apply. Placed widgets redraw with the skin's pieces where it has them and with the
 * app's pieces where it does not. An active skin that is missing falls back to the app's own. The
 * skin test screen builds the Wi-Fi "on" widget and its separate layers. Every test starts with
 * the NAVY skin installed and Wi-Fi on.
 */
package com.telnelin.widgets.onoffpack;

import static com.telnelin.widgets.onoffpack.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The skin manager, widgets drawn from the active skin, and the skin test screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkinsTest {
    /**
     * The same preferences file that the app reads, so tests can see and set the active skin
     * directly.
     */
    private final SharedPreferences prefs = app().getSharedPreferences("settings", 0);

    /**
     * Runs before each test: installs NAVY, and turns Wi-Fi on so Wi-Fi widgets draw their "on"
     * pieces.
     */
    @Before
    public void installSkin() {
        Skins.install();
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
    }

    private static CheckedTextView name(ListView list, int position) {
        // Child index equals list position only while the list has not scrolled, which holds for
        // these four short rows.
        return list.getChildAt(position).findViewById(R.id.tvSkinName);
    }

    @Test
    public void skinManagerListsChecksAndAppliesASkin() throws Exception {
        int wifi = place(WiFi.class);
        int bluetooth = place(Bluetooth.class);
        ListView list = startLauncher().findViewById(R.id.lvSkin);

        // Four rows: index 1 is the app's own skin, 2 is Navy and 3 is the footer; index 0 is not
        // inspected.
        assertEquals(4, list.getCount());
        assertEquals("Default", name(list, 1).getText().toString());
        assertEquals("On/Off Widgets team, team@example.com\nhttp://www.example.com",
                ((TextView) list.getChildAt(1).findViewById(R.id.tvInfo)).getText().toString());
        assertEquals("Navy", name(list, 2).getText().toString());
        assertEquals("Skin Maker, skins@example.com",
                ((TextView) list.getChildAt(2).findViewById(R.id.tvInfo)).getText().toString());
        assertNotNull(((ImageView) list.getChildAt(2).findViewById(R.id.ivPreview)).getDrawable());
        // With no active skin saved, the app's own entry is checked.
        assertTrue(name(list, 1).isChecked());
        assertFalse(name(list, 2).isChecked());

        // A click on a row only moves the check; nothing is saved until Apply, as the next
        // assertion shows.
        list.performItemClick(list.getChildAt(2), 2, 2);
        idle();
        assertTrue(name(list, 2).isChecked());
        assertFalse(name(list, 1).isChecked());
        assertFalse(prefs.contains("active_skin"));

        list.getRootView().findViewById(R.id.bApply).performClick();
        idle();
        // Apply saves the choice, sends ACTION_APPWIDGET_UPDATE as the first broadcast, and placed
        // widgets redraw from the skin.
        assertEquals(Skins.NAVY, prefs.getString("active_skin", null));
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertEquals(Skins.NAVY_BG, picture(wifi).getPixel(2, 2));
        assertEquals(Skins.NAVY_ON, state(wifi));
        assertEquals(Skins.NAVY_WIFI_ON, picture(wifi).getPixel(36, 30));
        // The Bluetooth widget still shows the app's background, so the skin is used only where it
        // has the pieces.
        assertEquals(Skins.APP_BG, picture(bluetooth).getPixel(2, 2));
    }

    @Test
    public void skinManagerFooterAndButtonsOpenTheirScreens() throws Exception {
        Activity manager = startLauncher();
        ListView list = manager.findViewById(R.id.lvSkin);
        // Row 3 is the footer; its first child is the text that leads to more skins.
        View footer = list.getChildAt(3);
        TextView findMore = (TextView) ((ViewGroup) footer).getChildAt(0);
        // A tap on the footer's padding, beside its text, checks no skin.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // A down and up touch at x = 1, just above the footer's bottom edge, lands on padding
            // rather than on the text.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, footer.getBottom() - 1, 0));
        }
        // Idling lets the list's delayed click handling run before the check state is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(name(list, 1).isChecked());

        // With checkActivities on, starting an activity that nothing resolves throws, so the tap
        // takes the no-market path and shows its toast.
        shadowOf(app()).checkActivities(true);
        findMore.performClick();
        assertEquals(app().getString(R.string.toast_nomarket), ShadowToast.getTextOfLatestToast());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=OnOff Skin"));
        // Once something resolves the search intent, the same tap starts it with that data.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        findMore.performClick();
        assertEquals(market.getData(), shadowOf(manager).getNextStartedActivity().getData());

        // Each button must start its matching screen, checked by class name.
        int[] buttons = { R.id.bConf, R.id.bTest, R.id.bAbout };
        Class<?>[] screens = { SkinConfigure.class, com.telnelin.widgets.onoffpack.Test.class, About.class };
        for (int i = 0; i < buttons.length; i++) {
            manager.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void missingActiveSkinFallsBackToTheAppsOwn() throws Exception {
        // Points the active skin at a package that is not installed.
        Skins.activate("com.example.uninstalled");
        int wifi = place(WiFi.class);
        // The widget draws with the app's background instead.
        assertEquals(Skins.APP_BG, picture(wifi).getPixel(2, 2));

        ListView list = startLauncher().findViewById(R.id.lvSkin);
        // Opening the skin manager rewrites the saved choice to the app's own package and checks
        // that entry.
        assertEquals(app().getPackageName(), prefs.getString("active_skin", null));
        assertTrue(name(list, 1).isChecked());
    }

    @Test
    public void skinPiecesAreLookedUpByNameWithFallbackAndGreyscale() {
        // With no skin active, the "on" state uses the generic icon name.
        assertEquals("wifi_icon", SkinUtils.getIconNameByState(app(), "on", "wifi"));
        Skins.activate(Skins.NAVY);
        // NAVY has a state-specific icon for "on", but "off" falls back to the generic name.
        assertEquals("wifi_on_icon", SkinUtils.getIconNameByState(app(), "on", "wifi"));
        assertEquals("wifi_icon", SkinUtils.getIconNameByState(app(), "off", "wifi"));

        // The skin lacks wifi_icon, so an off Wi-Fi widget is drawn wholly from the app's own pieces.
        ((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        int wifi = place(WiFi.class);
        assertEquals(Skins.APP_BG, picture(wifi).getPixel(2, 2));
        // The state bar is also the app's own "off" colour.
        assertEquals(OFF, state(wifi));

        // The skin's grayscale string reads "true", so it keeps greying the icon.
        assertTrue(grey(SkinUtils.getFullBitmapByName(app(), "widget_bg", "off", "wifi_on_icon", true)));
        // Without grey, the skin's own "on" icon colour shows in the middle of the picture.
        assertEquals(Skins.NAVY_WIFI_ON, SkinUtils.getFullBitmapByName(app(), "widget_bg", "on", "wifi_on_icon", false).getPixel(36, 30));
    }

    @Test
    public void skinTestScreenShowsTheWifiOnWidgetAndItsPieces() throws Exception {
        // One row per pass, giving the colours for background, state bar and icon: the app's own
        // first, then NAVY's.
        int[][] expected = { { Skins.APP_BG, ON, Skins.APP_WIFI }, { Skins.NAVY_BG, Skins.NAVY_ON, Skins.NAVY_WIFI_ON } };
        for (int[] skin : expected) {
            Activity manager = startLauncher();
            manager.findViewById(R.id.bTest).performClick();
            Activity test = Robolectric.buildActivity(com.telnelin.widgets.onoffpack.Test.class,
                    shadowOf(manager).getNextStartedActivity()).setup().get();
            // bOk builds the test images: the whole widget in ivTest and the separate layers in
            // ivBack, ivState and ivService.
            test.findViewById(R.id.bOk).performClick();
            assertEquals(skin[0], bitmap(test, R.id.ivTest).getPixel(2, 2));
            assertEquals(skin[1], bitmap(test, R.id.ivTest).getPixel(36, 64));
            assertEquals(skin[2], bitmap(test, R.id.ivTest).getPixel(36, 30));
            assertEquals(skin[0], bitmap(test, R.id.ivBack).getPixel(2, 2));
            assertEquals(skin[1], bitmap(test, R.id.ivState).getPixel(36, 64));
            assertEquals(skin[2], bitmap(test, R.id.ivService).getPixel(36, 30));
            // Switches to NAVY after the first pass, so the second pass draws with the skin.
            Skins.activate(Skins.NAVY);
        }
    }

    private static Bitmap bitmap(Activity activity, int id) {
        return ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
    }
}
