/*
 * A widget that prints the current screen-off timeout on a shortcut icon and opens
 * ScreenTimeoutSelect when tapped. A redraw is triggered by the system update broadcast or by the
 * private screentimeout UPDATE action, which this class never sends itself. Every redraw rereads
 * SCREEN_OFF_TIMEOUT, so the label follows changes made elsewhere.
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

public class ScreenTimeout extends AppWidgetProvider {
	private static final String TAG = "ScreenTimeoutProvider";
	/**
	 * Given in milliseconds like SCREEN_OFF_TIMEOUT, this is 30000 ms, or 30 seconds, and is used
	 * when the setting is absent.
	 */
	public static final int FALLBACK_SCREEN_TIMEOUT_VALUE = 30000;
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		updateWidgetState(context, "");
		log("onUpdate");
	}

	/**
	 * The views are pushed to all instances of this component, even when none is placed.
	 */
	private void updateWidgetState(Context context, String action) {
		RemoteViews updateViews = buildUpdate(context, action);
		ComponentName thisWidget = new ComponentName(context,
				ScreenTimeout.class);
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
		log("onDisabled");
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(Context context) {
		log("onEnabled");
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		// A single deleted id from the extras is forwarded, and an invalid id is ignored.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (action.equals("com.telnelin.widgets.onoffpack.screentimeout.UPDATE") || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ) {
			updateWidgetState(context, action);
		} else {
			super.onReceive(context, intent);
			log("onReceive");
		}
	}

	public static RemoteViews buildUpdate(Context context, String action) { //TODO: action useless 
		// Getting current skin layout 
		int resLayout = SkinUtils.getCurrentLayout(context); 
		// Getting the RemoteViews object associated with the layout file.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);
		
		// Settings Activity 
		Intent screenTimeoutIntent = new Intent(context, ScreenTimeoutSelect.class);
		// This is an explicit intent to the selection activity, with request code 0.
		PendingIntent pending = PendingIntent.getActivity(context, 0, screenTimeoutIntent, 0);

		updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);
		// Current screen timeout value
		int timeout = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, FALLBACK_SCREEN_TIMEOUT_VALUE);
		// The timeout is turned into text by ScreenTimeoutSelect.getTimeoutText and drawn onto the
		// icon. For example, a missing setting passes 30000.
		Bitmap widget = SkinUtils.getFullBitmapByName(context, "shortcut", null,"screentimeout_shortcut_icon", ScreenTimeoutSelect.getTimeoutText(context, timeout), false);
		updateViews.setImageViewBitmap(R.id.ivWidget, widget);
		updateViews.setTextViewText (R.id.tvText, context.getText(R.string.screentimeout_text));
		// "screentimeout" is the key that SkinUtils uses for this widget's settings button.
		SkinUtils.updateSettingsButton(context, updateViews, "screentimeout", resLayout, R.string.screentimeout_text);
		return updateViews;
	}
	private static void log(String msg) {
	}
}
