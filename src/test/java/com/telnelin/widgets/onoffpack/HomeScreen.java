/*
 * Test helpers built on Robolectric's shadow AppWidgetManager and main looper, so tests can place
 * a provider's widget, send broadcasts and clicks, then read back what the widget shows. Every
 * helper that acts idles the main looper afterwards, so queued receivers and posted work have run
 * before a test reads anything. Helpers that read find views by id in the view tree the shadow
 * manager holds for the widget, and they sample fixed pixels of the ivWidget bitmap.
 */
package com.telnelin.widgets.onoffpack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home screen as the tests use it: place widgets, send broadcasts, tap, and read what shows. */
final class HomeScreen {
    // The app's placeholder state overlays and the centre of the service icon layer.
    static final int ON = 0xFF4CAF50, OFF = 0xFFF44336, ON_OFF = 0xFFFFC107, ENABLING = 0xFF00BCD4,
            DISABLING = 0xFFFF9800, UNKNOWN = 0xFF9E9E9E;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ShadowAppWidgetManager manager() {
        return shadowOf(AppWidgetManager.getInstance(app()));
    }

    static int place(Class<? extends AppWidgetProvider> provider) {
        // Every provider is created with the same widget layout. The idle() that follows drains
        // whatever the placement queued, so the returned id already shows its first drawing.
        int id = manager().createWidget(provider, R.layout.widget);
        idle();
        return id;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        idle();
    }

    /**
     * Clicks the view that is built from the RemoteViews, so the widget's pending intent fires as
     * it would on a real tap, and idle() then lets the receiver finish its redraw.
     */
    static void tap(int widget, int viewId) {
        view(widget, viewId).performClick();
        idle();
    }

    static View view(int widget, int viewId) {
        return manager().getViewFor(widget).findViewById(viewId);
    }

    static String label(int widget) {
        return ((TextView) view(widget, R.id.tvText)).getText().toString();
    }

    static Bitmap picture(int widget) {
        // Expects the image to have been set as a bitmap; any other drawable type makes the cast
        // throw ClassCastException.
        return ((BitmapDrawable) ((ImageView) view(widget, R.id.ivWidget)).getDrawable()).getBitmap();
    }

    /** The colour of the state overlay, drawn as a bar near the bottom. */
    static int state(int widget) {
        // (36, 64) is where the state bar is sampled. The bitmap must be larger than that point,
        // or getPixel throws.
        return picture(widget).getPixel(36, 64);
    }

    /** Whether the service icon, drawn in the middle, is greyed. */
    static boolean grey(int widget) {
        return grey(picture(widget));
    }

    static boolean grey(Bitmap picture) {
        // A pixel counts as grey when its red, green and blue channels are equal, for example
        // 0xFF808080. Alpha plays no part in the check.
        int c = picture.getPixel(36, 30);
        return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
    }

    /** Starts the app as the launcher does: the activity that answers its MAIN/LAUNCHER intent. */
    @SuppressWarnings("unchecked")
    static Activity startLauncher() throws ClassNotFoundException {
        // Asks the package manager for the launch intent and resolves it to an activity name, so
        // the test follows the manifest instead of naming the class itself.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        String name = app().getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        // setup() takes the activity through create, start, resume and visible. Class.forName
        // requires the resolved name to be a class on the test classpath.
        Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), launch).setup().get();
        idle();
        return activity;
    }

    static Intent nextActivity() {
        // Each call removes the intent it returns from the shadow's queue, so a second call gives
        // the next started activity, or null if there is none.
        return shadowOf(app()).getNextStartedActivity();
    }
}
