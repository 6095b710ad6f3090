/*
 * Drives the screen-timeout chooser, the skin configuration screen and About through real taps.
 * Each screen is opened from the intent that the widget or the skin-manager button actually
 * started. Timeout writes are checked in Settings.System and in the redrawn widget bitmap, and
 * configuration writes in the "settings" preferences and in the widgets that redraw afterwards.
 */
package com.telnelin.widgets.onoffpack;

import static com.telnelin.widgets.onoffpack.HomeScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnelin.widgets.onoffpack.flip.Rotate3dAnimation;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** The screen-timeout chooser, the widget configuration and About, started where the app starts them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {
    /**
     * The seven chooser buttons, in the order selected() scans them: 15 s, 30 s, 1 min, 2 min, 10
     * min, 30 min and off.
     */
    private static final int[] TIMEOUT_BUTTONS = { R.id.tvS15, R.id.tvS30, R.id.tvM1, R.id.tvM2, R.id.tvM10, R.id.tvM30, R.id.tvOff };
    private final ContentResolver resolver = app().getContentResolver();

    /** Opens the chooser as a tap on the placed screen-timeout widget does. */
    private ActivityController<ScreenTimeoutSelect> openChooser(int widget) {
        // The tap on the placed widget is what starts the chooser, and nextActivity() picks up
        // that very intent, so the test sees the same extras the widget sends.
        tap(widget, R.id.ivWidget);
        ActivityController<ScreenTimeoutSelect> chooser =
                Robolectric.buildActivity(ScreenTimeoutSelect.class, nextActivity()).setup();
        idle();
        return chooser;
    }

    /**
     * Returns the id of the only selected button, or 0 when none is selected. A second selected
     * button fails the assertion inside the loop.
     */
    private static int selected(Activity chooser) {
        int found = 0;
        for (int id : TIMEOUT_BUTTONS) {
            if (chooser.findViewById(id).isSelected()) {
                assertEquals(0, found);
                found = id;
            }
        }
        return found;
    }

    /**
     * Compares the widget with the bitmap that SkinUtils builds from the same pieces and text, so
     * the check follows the active skin instead of fixed pixel colours.
     */
    private boolean shows(int widget, String text) {
        return picture(widget).sameAs(SkinUtils.getFullBitmapByName(app(), "shortcut", null,
                "screentimeout_shortcut_icon", text, false));
    }

    @Test
    public void chooserWritesTheTappedTimeoutWhenLeft() {
        // 30000 ms is 30 seconds, so on opening the chooser must mark tvS30.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        int widget = place(ScreenTimeout.class);
        ActivityController<ScreenTimeoutSelect> chooser = openChooser(widget);
        assertEquals(R.id.tvS30, selected(chooser.get()));

        // A click only moves the selection; nothing is written until the chooser pauses.
        chooser.get().findViewById(R.id.tvM2).performClick();
        assertEquals(R.id.tvM2, selected(chooser.get()));
        chooser.pause();
        idle();
        // Leaving the chooser writes 2 minutes as 120000 ms and redraws the widget to read "2
        // min".
        assertEquals(120000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertTrue(shows(widget, "2 min"));

        chooser = openChooser(widget);
        chooser.get().findViewById(R.id.tvOff).performClick();
        chooser.pause();
        idle();
        // Choosing Off stores -1, which the widget then draws as "Off".
        assertEquals(-1, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertTrue(shows(widget, "Off"));
    }

    @Test
    public void chooserSelectionAndLeavingUntouched() {
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 300000);
        int widget = place(ScreenTimeout.class);
        ActivityController<ScreenTimeoutSelect> chooser = openChooser(widget);
        // 300000 ms (5 minutes) matches no button, so nothing is selected.
        assertEquals(0, selected(chooser.get()));
        assertEquals("15 sec", ScreenTimeoutSelect.getTimeoutText(app(), 15000));
        // Counts broadcasts before leaving, so the last assertion proves that leaving with no
        // choice sends no redraw.
        int broadcasts = shadowOf(app()).getBroadcastIntents().size();
        chooser.pause();
        assertEquals(300000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(broadcasts, shadowOf(app()).getBroadcastIntents().size());
    }

    @Test
    public void closeOnSelectClosesOnTapAndIsKept() {
        int widget = place(ScreenTimeout.class);
        ActivityController<ScreenTimeoutSelect> chooser = openChooser(widget);
        ((CheckBox) chooser.get().findViewById(R.id.cbCloseOnSelect)).setChecked(true);
        chooser.get().findViewById(R.id.tvM10).performClick();
        // With close-on-select checked, the tap finishes the activity at once, yet the choice is
        // still written on the pause that follows.
        assertTrue(chooser.get().isFinishing());
        chooser.pause();
        // 600000 ms is the 10 minutes just tapped.
        assertEquals(600000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));

        chooser = openChooser(widget);
        // The checkbox state is kept between openings of the chooser.
        assertTrue(((CheckBox) chooser.get().findViewById(R.id.cbCloseOnSelect)).isChecked());
    }

    @Test
    public void tapOutsideTheDialogClosesItWithoutWriting() {
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        ActivityController<ScreenTimeoutSelect> chooser = openChooser(place(ScreenTimeout.class));
        // R.id.content is the dialog's own panel, so a tap there does not close it;
        // android.R.id.content is the window around it, and a tap there does.
        chooser.get().findViewById(R.id.content).performClick();
        assertFalse(chooser.get().isFinishing());
        chooser.get().findViewById(android.R.id.content).performClick();
        assertTrue(chooser.get().isFinishing());
        chooser.pause();
        assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 0));
    }

    @Test
    public void settingsButtonFlipsToTheOtherSideAndBack() {
        ActivityController<ScreenTimeoutSelect> chooser = openChooser(place(ScreenTimeout.class));
        ViewGroup container = chooser.get().findViewById(R.id.container);
        // The second child is the back face and starts hidden.
        assertEquals(View.INVISIBLE, container.getChildAt(1).getVisibility());

        chooser.get().findViewById(R.id.ibSettings).performClick();
        // The click starts the flip on the container itself.
        assertTrue(container.getAnimation() instanceof Rotate3dAnimation);
        // Idling for 2 seconds assumes both halves of the flip, and the view swap posted between
        // them, finish within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, container.getChildAt(1).getVisibility());
        assertEquals(View.INVISIBLE, container.getChildAt(0).getVisibility());

        chooser.get().findViewById(R.id.ibSettings).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A second click flips back, showing the first face and hiding the second again.
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, container.getChildAt(1).getVisibility());
    }

    /** Opens a screen as the skin manager's button for it does. */
    private static <T extends Activity> T openFromSkinManager(int button, Class<T> screen) throws Exception {
        // Starts the real launcher activity and clicks its button, then builds the target screen
        // from the intent that click started.
        Activity manager = startLauncher();
        manager.findViewById(button).performClick();
        return Robolectric.buildActivity(screen, shadowOf(manager).getNextStartedActivity()).setup().get();
    }

    private static View row(Activity configure, int i) {
        // Rows are the children of the configure screen's content group, one per widget, in a
        // fixed order.
        return ((ViewGroup) configure.findViewById(R.id.content)).getChildAt(i);
    }

    @Test
    public void configureSavesLayoutAndLabelsAndWidgetsRedraw() throws Exception {
        // Places two widgets first, so the save can be checked in how both of them redraw.
        int wifi = place(WiFi.class);
        int bluetooth = place(Bluetooth.class);
        SkinConfigure configure = openFromSkinManager(R.id.bConf, SkinConfigure.class);
        // With nothing saved yet, the icon layout is the default choice.
        assertEquals(R.id.rbLayoutIcon, ((RadioGroup) configure.findViewById(R.id.rgLayout)).getCheckedRadioButtonId());
        ViewGroup rows = configure.findViewById(R.id.content);
        // Twelve rows: the first is 2G/3G and the last is Wi-Fi, with a default text of "Wi-Fi".
        assertEquals(12, rows.getChildCount());
        assertEquals("2G/3G", ((TextView) row(configure, 0).findViewById(R.id.name)).getText().toString());
        assertEquals("Wi-Fi", ((EditText) row(configure, 11).findViewById(R.id.edit)).getText().toString());

        ((RadioGroup) configure.findViewById(R.id.rgLayout)).check(R.id.rbLayoutCentered);
        ((CheckBox) row(configure, 5).findViewById(R.id.check)).setChecked(false);
        // Unchecking a row's show box disables its text field.
        assertFalse(row(configure, 5).findViewById(R.id.edit).isEnabled());
        ((EditText) row(configure, 11).findViewById(R.id.edit)).setText("Net");
        configure.findViewById(R.id.bSave).performClick();
        idle();
        // Save finishes the screen after writing.
        assertTrue(configure.isFinishing());

        SharedPreferences prefs = app().getSharedPreferences("settings", 0);
        // The centred layout is stored as 2, and row 5 maps to the Bluetooth show-label key.
        assertEquals(2, prefs.getInt("layout", 0));
        assertFalse(prefs.getBoolean("bluetooth_show_label", true));
        assertEquals("Net", prefs.getString("wifi_label_text", null));
        // The centred layout adds a Settings view to the widget, and the Wi-Fi label now shows the
        // saved text.
        assertNotNull(view(wifi, R.id.Settings));
        assertEquals("Net", label(wifi));
        // A hidden label is INVISIBLE, so it still takes up its space in the layout.
        assertEquals(View.INVISIBLE, view(bluetooth, R.id.tvText).getVisibility());

        configure = openFromSkinManager(R.id.bConf, SkinConfigure.class);
        // Reopening the screen reads back the saved layout and checkbox state.
        assertEquals(R.id.rbLayoutCentered, ((RadioGroup) configure.findViewById(R.id.rgLayout)).getCheckedRadioButtonId());
        assertFalse(((CheckBox) row(configure, 5).findViewById(R.id.check)).isChecked());
        ((EditText) row(configure, 11).findViewById(R.id.edit)).setText("");
        configure.findViewById(R.id.bSave).performClick();
        idle();
        // Saving an empty text brings back the default label.
        assertEquals("Wi-Fi", label(wifi));
    }

    @Test
    public void configureShowAllChecksOrUnchecksEveryRow() throws Exception {
        SkinConfigure configure = openFromSkinManager(R.id.bConf, SkinConfigure.class);
        // The show-all box drives every row: checked, each row's box and text field are on;
        // unchecked, both are off.
        CheckBox all = configure.findViewById(R.id.cbShowAll);
        // True first, then false, so both directions are checked.
        for (boolean checked : new boolean[] { true, false }) {
            all.setChecked(checked);
            for (int i = 0; i < 12; i++) {
                assertEquals(checked, ((CheckBox) row(configure, i).findViewById(R.id.check)).isChecked());
                assertEquals(checked, row(configure, i).findViewById(R.id.edit).isEnabled());
            }
        }
    }

    @Test
    public void aboutShowsTheAboutLayout() throws Exception {
        About about = openFromSkinManager(R.id.bAbout, About.class);
        // The first child of the about layout's root shows the app name.
        ViewGroup root = (ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(app().getString(R.string.app_name), ((TextView) root.getChildAt(0)).getText().toString());
    }
}
