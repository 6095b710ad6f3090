/*
 * A shortcut widget that opens the phone app's network settings screen and reads or changes no
 * setting itself. Updates arrive through onUpdate or the system update broadcast.
 * updateWidgetState rebuilds the views in buildUpdate only when at least one instance of this
 * provider is placed.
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
import android.widget.RemoteViews;

public class Network2G3G extends AppWidgetProvider {
	private static final String TAG = "2G3GProvider";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		log("onUpdate");
		updateWidgetState(context, "");
	}

	private void updateWidgetState(Context context, String action) {
		ComponentName thisWidget = new ComponentName(context,
				Network2G3G.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// When no instance exists, getAppWidgetIds returns an empty array and the rebuild is
		// skipped.
		if (manager.getAppWidgetIds(thisWidget).length > 0) {
			RemoteViews updateViews = buildUpdate(context);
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
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE) ) {
			updateWidgetState(context, action);
		} else {
			// Any other broadcast goes to the base class dispatch.
			super.onReceive(context, intent);
			log("onReceive");
		}
	}

	public RemoteViews buildUpdate(Context context) {
		log("buildUpdate");
		// Getting current skin layout 
		int resLayout = SkinUtils.getCurrentLayout(context); 
		// Getting the RemoteViews object associated with the layout file.
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);
		
		Intent detailIntent = new Intent(Intent.ACTION_MAIN);
		// The activity is named explicitly by package and class inside the phone app.
		detailIntent.setClassName("com.android.phone", "com.android.phone.Settings");
		PendingIntent pending = PendingIntent.getActivity(context, 0, detailIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);
		
		// The state is null and greyscale is always false, since this widget shows a fixed icon.
		Bitmap shortcut = SkinUtils.getFullBitmapByName(context, "shortcut", null, "network2g3g_shortcut_icon", false);
		updateViews.setImageViewBitmap(R.id.ivWidget, shortcut);
		updateViews.setTextViewText(R.id.tvText, context.getText(R.string.network2g3g_text));
		// "network2g3g" is the key that SkinUtils uses for this widget's settings button.
		SkinUtils.updateSettingsButton(context, updateViews, "network2g3g", resLayout, R.string.network2g3g_text);
		return updateViews;
	}

	private static void log(String msg) {
	}
}
