/*
 * Drives a home-screen toggle for mobile data. A tap broadcasts an app-specific UPDATE action, and
 * ApnManager then flips every current APN between its plain form and its marked-disabled form
 * before the widget is redrawn. onReceive sends the tap, data-state changes and update requests to
 * updateWidgetState. That method calls the static buildUpdate and pushes one RemoteViews to every
 * instance of this provider. buildUpdate alone decides whether to toggle, by comparing the action
 * it receives with the UPDATE string, so every other entry point passes an action that only
 * redraws.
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

public class APNProvider extends AppWidgetProvider {

	private static final String ACTION_DATA_STATE_CHANGED = 
		"android.intent.action.ANY_DATA_STATE";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// An empty action makes buildUpdate only read and render the current APN state, never
		// toggle it.
		updateWidgetState(context, "");
	}

	private void updateWidgetState(Context context, String action) {
		ComponentName thisWidget = new ComponentName(context, APNProvider.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		// Skips the ApnManager query and the bitmap work when no instance of this widget is
		// placed.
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

		// The constant is on the left so a missing action does not fail here; the single id from
		// the extras is forwarded to onDeleted, and an absent id is ignored.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
			final int appWidgetId = extras.getInt(
					AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);

			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				this.onDeleted(context, new int[] { appWidgetId });
			}
		} else if (
				   action.equals("com.telnelin.widgets.onoffpack.apn.UPDATE")
				|| action.equals(ACTION_DATA_STATE_CHANGED)) {
			// Both the tap and system data-state changes redraw, but only the UPDATE action makes
			// buildUpdate toggle.
			updateWidgetState(context, action);
		} else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// Handled here instead of by super, so onUpdate is not reached on this path; the
			// result is the same redraw without a toggle.
			updateWidgetState(context, action);
		} else
			super.onReceive(context, intent);
	}

	public static RemoteViews buildUpdate(Context context, String action) {
	    int resLayout = SkinUtils.getCurrentLayout(context);
		
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);
		ApnManager apnManager = new ApnManager(context);
		int apnState = apnManager.getApnState();
		if (action.equals("com.telnelin.widgets.onoffpack.apn.UPDATE")) {
			switch (apnState) {
			case ApnManager.APN_DISABLED:
				apnManager.enableAPN(true);
				break;
			case ApnManager.APN_ENABLED:
				apnManager.enableAPN(false);
				break;
			default:
				break;
			}

			// Re-read after the write so the icon shows what the provider now reports; when no APN
			// was found, nothing was written and the state stays unknown.
			apnState = apnManager.getApnState();
		}

		String apnStateString = "";
		PendingIntent pendingIntent = null;
		boolean greyscale = false;
		switch (apnState) {
		case ApnManager.APN_DISABLED:
			apnStateString = "off";
			// Request code 0 and the same action on every call, so repeated builds match one
			// shared PendingIntent for the tap.
			pendingIntent = PendingIntent.getBroadcast(context,
					0, new Intent("com.telnelin.widgets.onoffpack.apn.UPDATE"), 0);
			greyscale = true;
			
			break;

		case ApnManager.APN_ENABLED:
			apnStateString = "on";
			pendingIntent = PendingIntent.getBroadcast(context,
					0, new Intent("com.telnelin.widgets.onoffpack.apn.UPDATE"), 0);
			break;
		default:
			apnStateString = "unknown";
			// No APN found: a tap opens the APN settings instead of toggling
			pendingIntent = PendingIntent.getActivity(context,
                    0 /* no requestCode */, new Intent("android.settings.APN_SETTINGS"),
                    0 /* no flags */);
			greyscale = true;
			
			break;
		}

		updateViews.setOnClickPendingIntent(R.id.ivWidget, pendingIntent);
		String iconName = SkinUtils.getIconNameByState(context, apnStateString,
				"apn");
		
		Bitmap b = SkinUtils.getFullBitmapByName(context,
				"widget_bg", apnStateString, iconName, greyscale);
		updateViews.setImageViewBitmap(R.id.ivWidget, b);
		updateViews.setTextViewText(R.id.tvText, context.getText(R.string.apn_text));
		SkinUtils.updateSettingsButton(context, updateViews, "apn", resLayout, R.string.apn_text);
		
		return updateViews;
	}
}
