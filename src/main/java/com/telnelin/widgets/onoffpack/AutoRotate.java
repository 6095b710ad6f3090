/*
 * Drives a home-screen toggle for automatic screen rotation. A tap broadcasts an app-specific
 * UPDATE action, and buildUpdate flips the ACCELEROMETER_ROTATION system setting between the
 * strings 0 and 1, mirrors it into a launcher_orientation key and redraws. onReceive routes taps
 * and update requests through updateWidgetState, which renders once and applies the views to every
 * instance of this provider. onReceive has no branch for rotation changes made elsewhere, so the
 * icon refreshes only on a tap or an update request.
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

public class AutoRotate extends AppWidgetProvider {

	private static final String TAG = "AutoRotate";
	/**
	 * Extra system-settings key written with the same 0 or 1 as the rotation setting.
	 */
	private static final String LAUNCHER_ORIENTATION = "launcher_orientation";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// An empty action renders the current setting without toggling.
		updateWidgetState(context, "");
		log("onUpdate");
	}

	private void updateWidgetState(Context context, String action) {
		ComponentName thisWidget = new ComponentName(context,
				AutoRotate.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		if (manager.getAppWidgetIds(thisWidget).length > 0) {
			RemoteViews updateViews = buildUpdate(context, action);
			manager.updateAppWidget(thisWidget, updateViews);
		}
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

		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (
				action.equals("com.telnelin.widgets.onoffpack.autorotate.UPDATE")
				|| action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			log("action: " + action);
			updateWidgetState(context, action);
		} else {
			super.onReceive(context, intent);
			log("onReceive");
		}
	}

	public static RemoteViews buildUpdate(Context context, String action) {
		int resLayout = SkinUtils.getCurrentLayout(context);
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);
		Intent updateIntent = new Intent("com.telnelin.widgets.onoffpack.autorotate.UPDATE");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 0, updateIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.ivWidget, pendingIntent);

		// Read as a string; it is null when the setting has never been stored.
		String sAutoRotate = Settings.System.getString(
				context.getContentResolver(), 
				Settings.System.ACCELEROMETER_ROTATION);

		if (action.equals("com.telnelin.widgets.onoffpack.autorotate.UPDATE")) {
			// Any non-null value other than a literal 0 counts as on and flips to 0; 0 or null
			// flips to 1, so a missing setting turns rotation on.
			if ((sAutoRotate != null) && (!sAutoRotate.equals("0"))) {
				sAutoRotate = "0";
			} else
				sAutoRotate = "1";
			
			Settings.System.putString(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION, sAutoRotate);
			
			Settings.System.putString(context.getContentResolver(),
					LAUNCHER_ORIENTATION, sAutoRotate);
		}

		boolean greyscale = false;
		String autoRotateState = "";
		// Without a tap, a null or any value other than 0 or 1 is shown greyscale as unknown.
		if ("0".equals(sAutoRotate)) {
			autoRotateState = "off";
			greyscale = true;
		} else if ("1".equals(sAutoRotate)) {
			autoRotateState = "on";
		} else {
			autoRotateState = "unknown";
			greyscale = true;
		}

		String iconName = SkinUtils.getIconNameByState(context,
				autoRotateState, "autorotate");

		Bitmap b = SkinUtils.getFullBitmapByName(context,
				"widget_bg", 
				autoRotateState, iconName, greyscale);
		
		updateViews.setImageViewBitmap(R.id.ivWidget, b);

		updateViews.setTextViewText(R.id.tvText, context.getText(R.string.autorotate_text));
		
		SkinUtils.updateSettingsButton(context, updateViews, "autorotate", resLayout, R.string.autorotate_text);
		
		return updateViews;
	}

	/**
	 * The body is empty, so the log calls throughout this class have no effect.
	 */
	private static void log(String message) {
	}

}
