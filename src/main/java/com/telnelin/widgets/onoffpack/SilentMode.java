/*
 * App widget that shows the phone's ringer mode and cycles it when tapped. Every path goes through
 * updateWidgetState to buildUpdate, which rebuilds the whole RemoteViews and pushes it to all
 * instances of this provider. A tap sends the silentmode UPDATE broadcast back to this receiver,
 * and only that action makes buildUpdate advance the ringer mode before drawing; ringer-mode
 * changes and standard widget updates just redraw.
 */
package com.telnelin.widgets.onoffpack;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.widget.RemoteViews;

public class SilentMode extends AppWidgetProvider {
	private static final String TAG = "SilentMode-Provider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// An empty action means redraw only, without touching the ringer mode.
		updateWidgetState(context, "");
		log("onUpdate");
	}

	private void updateWidgetState(Context context, String action) {
		RemoteViews updateViews = buildUpdate(context, action);
		// Updating by ComponentName refreshes every instance of this widget together, so the
		// appWidgetIds argument is not needed.
		ComponentName thisWidget = new ComponentName(context, SilentMode.class);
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
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		// Deletion is dispatched by hand from the extras; an invalid id is skipped.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
				this.onDeleted(context, new int[] { appWidgetId });
		} else if ("com.telnelin.widgets.onoffpack.silentmode.UPDATE".equals(action)) {
			updateWidgetState(context, action);
		} else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(action) || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			updateWidgetState(context, "");
		} else {
			super.onReceive(context, intent);
			log("onReceive");
		}
	}

	public RemoteViews buildUpdate(Context context, String action) {
		final int resLayout = SkinUtils.getCurrentLayout(context);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);
		Intent silentModeIntentUpdate = new Intent("com.telnelin.widgets.onoffpack.silentmode.UPDATE");
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, silentModeIntentUpdate, 0);
		updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);

		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		// The new mode is applied and then also used for the drawing below, so the widget shows
		// the mode just set without waiting for the ringer-change broadcast.
		if (action.equals("com.telnelin.widgets.onoffpack.silentmode.UPDATE")) {
			// Cycle: normal -> vibrate -> silent -> normal
			switch (ringerMode) {
			case AudioManager.RINGER_MODE_SILENT:
				ringerMode = AudioManager.RINGER_MODE_NORMAL;
				break;

			case AudioManager.RINGER_MODE_VIBRATE:
				ringerMode = AudioManager.RINGER_MODE_SILENT;
				break;

			case AudioManager.RINGER_MODE_NORMAL:
				ringerMode = AudioManager.RINGER_MODE_VIBRATE;
				break;
			}

			audioManager.setRingerMode(ringerMode);
		}

		// Silent maps to "off" drawn in greyscale, vibrate to "on_off", normal to "on"; SkinUtils
		// uses this name to pick the icon and bitmap.
		String stateName = null;
		boolean greyScale = false;
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_SILENT:
			stateName = "off";
			greyScale = true;
			break;

		case AudioManager.RINGER_MODE_VIBRATE:
			stateName = "on_off";
			break;

		case AudioManager.RINGER_MODE_NORMAL:
			stateName = "on";
			break;
		}

		String iconName = SkinUtils.getIconNameByState(context, stateName, "silentmode");

		Bitmap widget = SkinUtils.getFullBitmapByName(context, "widget_bg", stateName, iconName, greyScale);
		updateViews.setImageViewBitmap(R.id.ivWidget, widget);
		updateViews.setTextViewText(R.id.tvText, context.getText(R.string.silentmode_text));

		SkinUtils.updateSettingsButton(context, updateViews, "silentmode", resLayout, R.string.silentmode_text);
		
		return updateViews;
	}

	private static void log(String message) {
	}
}
