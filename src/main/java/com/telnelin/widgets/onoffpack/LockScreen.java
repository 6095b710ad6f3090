/*
 * A home-screen widget that shows the lock-pattern setting and, on older platforms, toggles it.
 * Each update builds one RemoteViews in buildUpdate and pushes it to every instance of this
 * provider through AppWidgetManager. Above ECLAIR_MR1 the widget is only a shortcut to security
 * settings. Below that, a tap broadcasts the private UPDATE action back to onReceive, and
 * buildUpdate then flips LOCK_PATTERN_ENABLED before drawing. The layout, icon bitmap and settings
 * button all come from SkinUtils.
 */
package com.telnelin.widgets.onoffpack;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;
import android.widget.Toast;

public class LockScreen extends AppWidgetProvider {
	/**
	 * These are the stored values of LOCK_PATTERN_ENABLED. NOT_SET is the default passed to getInt
	 * when the setting is absent, and because it is neither 0 nor 1 it lands in the default
	 * branches.
	 */
	private static final int DISABLED = 0;
	private static final int ENABLED = 1;
	private static final int NOT_SET = -1;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// The empty action never matches the private UPDATE string, so a periodic update only
		// reads and redraws the state and never toggles it.
		updateWidgetState(context, "");
		log("onUpdate");
	}

	/**
	 * The update is addressed by component name rather than by id, so every placed instance gets
	 * the same views.
	 */
	private void updateWidgetState(Context context, String action) {
		RemoteViews updateViews = buildUpdate(context, action);
		ComponentName thisWidget = new ComponentName(context, LockScreen.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		manager.updateAppWidget(thisWidget, updateViews);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		log("onDeleted");
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		log("onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		log("onEnabled");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		log(intent.getAction());
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		// A single deleted id is read from the extras and forwarded to onDeleted, and an invalid
		// id is ignored.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (action.equals("com.telnelin.widgets.onoffpack.lockscreen.UPDATE") || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ) {
			updateWidgetState(context, action);
		} else {
			// Enable, disable and other broadcasts fall through to the base class dispatch.
			super.onReceive(context, intent);
		}
	}

	public static RemoteViews buildUpdate(Context context, String action) {
		// Getting current skin layout 
		int resLayout = SkinUtils.getCurrentLayout(context); 
		// Getting the RemoteViews object associated with the layout file.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);
		
		PendingIntent pending;
		boolean greyscale = false;
		String state;
		// Above API 7 no setting is read or written, so the state stays "shortcut" and a tap opens
		// the security settings screen.
		if (getSDKVersion() > Build.VERSION_CODES.ECLAIR_MR1) {
			Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS); 
			pending = PendingIntent.getActivity(context, 0, intent, 0);
			state = "shortcut";
		} else {
			// The tap sends this broadcast, which comes back into onReceive and then into this
			// method with the same action.
			pending = PendingIntent.getBroadcast(context, 0, new Intent("com.telnelin.widgets.onoffpack.lockscreen.UPDATE"), 0); 
			// Current lock pattern state from settings
			int locked = Settings.System.getInt(context.getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED, NOT_SET); 
			// The toggle happens only for the tap action. For example, a stored 0 becomes 1, is
			// written back, and the switch below then shows "on".
			if (action.equals("com.telnelin.widgets.onoffpack.lockscreen.UPDATE")) {
				switch (locked) {
					case DISABLED:
						locked = ENABLED;
						break;
					case ENABLED:
						locked = DISABLED;
						break;
					// When the setting is missing, locked stays NOT_SET, so nothing is written and
					// the pattern setup screen is started instead; NEW_TASK is needed because the
					// context is not an activity.
					default:
						Toast.makeText(context, R.string.no_pattern, Toast.LENGTH_LONG).show();
						Intent detailIntent = new Intent();
						detailIntent.setClassName("com.android.settings", "com.android.settings.ChooseLockPatternTutorial");
						detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(detailIntent);
				}
				if(locked != NOT_SET) Settings.System.putInt(context.getContentResolver(), Settings.System.LOCK_PATTERN_ENABLED, locked);
			}
			// This maps the value, after any toggle, to the state name used for the icon; "off"
			// and "unknown" are drawn in greyscale.
			switch (locked) {
				case DISABLED:
					state = "off";
					greyscale = true;
					break;
				case ENABLED:
					state = "on";
					break;
				default:
					state = "unknown";
					greyscale = true;
			}
		}
		
		updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);
		String iconName = SkinUtils.getIconNameByState(context, state,"lockscreen"); 
		// The state icon is combined with the "widget_bg" background, greyed when greyscale is
		// set.
		Bitmap widget = SkinUtils.getFullBitmapByName(context,"widget_bg",state, iconName, greyscale);
		updateViews.setImageViewBitmap(R.id.ivWidget, widget);
		updateViews.setTextViewText (R.id.tvText, context.getText(R.string.lockscreen_text));
		SkinUtils.updateSettingsButton(context, updateViews, "lockscreen", resLayout, R.string.lockscreen_text);
		return updateViews;
	}

	/**
	 * This parses the SDK string into an int; a non-numeric string would throw
	 * NumberFormatException.
	 */
	private static int getSDKVersion() { 
		return Integer.valueOf(Build.VERSION.SDK);
	}

	private static void log(String msg) {
	}
}
