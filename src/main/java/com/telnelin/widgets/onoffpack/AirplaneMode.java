/*
 * Drives a home-screen toggle for airplane mode. A tap broadcasts an app-specific UPDATE action,
 * and buildUpdate then flips the AIRPLANE_MODE_ON system setting, announces the change with the
 * airplane-mode broadcast and redraws. onReceive routes taps, service-state changes and update
 * requests through updateWidgetState. That method renders once with the static buildUpdate and
 * applies the result to every instance of this provider. Only the UPDATE action writes the
 * setting; every other path just reads it and shows it.
 */
package com.telnelin.widgets.onoffpack;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.RemoteViews;

public class AirplaneMode extends AppWidgetProvider {

	/**
	 * Values stored in AIRPLANE_MODE_ON; any other stored value is shown as unknown and is left
	 * unchanged by a tap.
	 */
	private static final int ENABLED = 1;
	private static final int DISABLED = 0;
	private static final String ACTION_SERVICE_STATE_CHANGED =
		"android.intent.action.SERVICE_STATE";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// An empty action means render only, with no toggle.
		updateWidgetState(context, "");
	}

	private void updateWidgetState(Context context, String action) {
		ComponentName thisWidget = new ComponentName(context, AirplaneMode.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		// No placed instances means no settings read and no bitmap work.
		if (manager.getAppWidgetIds(thisWidget).length > 0) {
			RemoteViews updateViews = buildUpdate(context, action);
			manager.updateAppWidget(thisWidget, updateViews);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();

		String action = intent.getAction();

		// The deleted broadcast carries one widget id; an absent id falls back to
		// INVALID_APPWIDGET_ID and is ignored.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (
				   action.equals("com.telnelin.widgets.onoffpack.airplanemode.UPDATE")
				|| action.equals(ACTION_SERVICE_STATE_CHANGED)
				|| action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			updateWidgetState(context, action);
		} else {
			super.onReceive(context, intent);
		}
	}

	public static RemoteViews buildUpdate(Context context, String action) {
		int resLayout = SkinUtils.getCurrentLayout(context);

		RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);
		// The click intent is attached before the state is known, so every state, including
		// unknown, taps back into the toggle.
		Intent intent = new Intent("com.telnelin.widgets.onoffpack.airplanemode.UPDATE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 0, intent, 0);
		updateViews.setOnClickPendingIntent(R.id.ivWidget, pendingIntent);

		// Defaults to 0 (off) when the setting is missing.
		int airplaneMode = Settings.System.getInt(
		        context.getContentResolver(),
		        Settings.System.AIRPLANE_MODE_ON,
		        0);

		if (action.equals("com.telnelin.widgets.onoffpack.airplanemode.UPDATE")) {
			switch (airplaneMode) {
			case ENABLED:
				airplaneMode = DISABLED;
				break;

			case DISABLED:
				airplaneMode = ENABLED;
				break;
			}
			// Written back even when the switch left the value unchanged, e.g. a stored 2 is
			// rewritten as 2.
			Settings.System.putInt(
			        context.getContentResolver(),
			        Settings.System.AIRPLANE_MODE_ON, airplaneMode);

			Intent airplaneIntent = new Intent(
					"android.intent.action.AIRPLANE_MODE");
			// The boolean extra mirrors the new value, so 1 becomes true and 0 becomes false.
			airplaneIntent.putExtra("state", airplaneMode == ENABLED);
			context.sendBroadcast(airplaneIntent);
		}
		boolean greyscale = false;
		
		String airplaneModeState = "";
		switch (airplaneMode) {
		// Only the on state is drawn in colour; off and unknown are greyscale.
		case ENABLED:
			airplaneModeState = "on";
			break;

		case DISABLED:
			airplaneModeState = "off";
			greyscale = true;
			break;

		default:
			airplaneModeState = "unknown";
			greyscale = true;
			break;
		}
		
		String iconName = SkinUtils.getIconNameByState(context, airplaneModeState,
				"airplanemode");		
		Bitmap b = SkinUtils.getFullBitmapByName(context,
				"widget_bg", airplaneModeState,
				iconName, greyscale);
		updateViews.setImageViewBitmap(R.id.ivWidget, b);

		updateViews.setTextViewText(R.id.tvText, context.getText(R.string.airplanemode_text));
		
		SkinUtils.updateSettingsButton(context, updateViews, "airplanemode", resLayout, R.string.airplanemode_text);
		
		return updateViews;
	}
}
