/*
 * Home-screen widget that shows Wi-Fi state and toggles it on tap. onUpdate, Wi-Fi state-change
 * broadcasts and the widget's own UPDATE broadcast all pass through updateWidgetState, which
 * rebuilds the views only when at least one instance is placed. buildUpdate reads the WifiManager
 * state. When the action is UPDATE and Wi-Fi is fully on or off, it flips Wi-Fi and draws the
 * transitional state at once; a later state-change broadcast then redraws the settled state. The
 * tap intent is attached only in the off, on and unknown states.
 */
package com.telnelin.widgets.onoffpack;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * 
 * Wi-Fi On/Off widget.
 *
 */
public class WiFi extends AppWidgetProvider
{

	private static final String TAG = "WiFi";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		// An empty action means buildUpdate only shows the current state and never toggles Wi-Fi.
		updateWidgetState(context, "");
		log("onUpdate");
	}

	static void updateWidgetState(Context context, String action)
	{
		// Set the values for the custom views and force an update
		ComponentName thisWidget = new ComponentName(context, WiFi.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// With no instance of this provider on screen, nothing is built.
		if (manager.getAppWidgetIds(thisWidget).length > 0)
		{
			RemoteViews updateViews = buildUpdate(context, action);
			manager.updateAppWidget(thisWidget, updateViews);
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
		log("onDeleted");
	}

	@Override
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
		log("onDisabled");
	}

	@Override
	public void onEnabled(Context context)
	{
		super.onEnabled(context);
		log("onEnabled");
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		String action = intent.getAction();
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action))
		{
			// A deletion broadcast for one widget goes to onDeleted, but only when it carries a
			// valid id.
			int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
			{
				onDeleted(context, new int[] { appWidgetId });
			}
		}
		else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
		{
			updateWidgetState(context, action);
		}
		else if (action.equals("com.telnelin.widgets.onoffpack.wifi.UPDATE") || action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
		{
			updateWidgetState(context, action);
		}
		else
		{
			super.onReceive(context, intent);
			log("onReceive");
		}
	}

	public static RemoteViews buildUpdate(Context context, String action)
	{
		log("buildUpdate: " + action);
		
		// The skin decides the layout; the same resource id goes to updateSettingsButton so it
		// targets the right views.
		int resLayout = SkinUtils.getCurrentLayout(context);
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);

		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		Intent updateIntent = new Intent("com.telnelin.widgets.onoffpack.wifi.UPDATE");
		// A tap sends the UPDATE broadcast back to this provider, where onReceive routes it here
		// with that action.
		PendingIntent pending = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
		
		String stateName;
		boolean greyscale = false;
		
		switch (wifi.getWifiState())
		{
		case WifiManager.WIFI_STATE_DISABLED:
			log("WIFI_STATE_DISABLED");
			// Example: tapped while off, the action is UPDATE, so Wi-Fi is switched on and
			// "enabling" is drawn; any other refresh while off draws "off".
			if(action.equals("com.telnelin.widgets.onoffpack.wifi.UPDATE"))
			{
				log("WIFI_STATE_DISABLED: UPDATE");
				wifi.setWifiEnabled(true);
				stateName = "enabling";
			} else stateName = "off";
			updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);
			// Off is always drawn greyscale, including the "enabling" frame that follows a tap.
			greyscale = true;
			break;
		case WifiManager.WIFI_STATE_DISABLING:
			log("WIFI_STATE_DISABLING");
			stateName = "disabling";
			greyscale = true;
			break;
		case WifiManager.WIFI_STATE_ENABLED:
			log("WIFI_STATE_ENABLED");
			if(action.equals("com.telnelin.widgets.onoffpack.wifi.UPDATE"))
			{
				log("WIFI_STATE_ENABLED: UPDATE");
				// Example: tapped while on, Wi-Fi is switched off and a greyscale "disabling"
				// frame is drawn; otherwise a full-colour "on" is drawn.
				wifi.setWifiEnabled(false);
				stateName = "disabling";
				greyscale = true;
			} else stateName = "on";
			updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);
			break;
		case WifiManager.WIFI_STATE_ENABLING:
			log("WIFI_STATE_ENABLING");
			stateName = "enabling";
			greyscale = true;
			break;
		default:
			log("WIFI_STATE_UNKNOWN");
			stateName = "unknown";
			updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);
			greyscale = true;
			break;
		}
		
		// The skin maps the state name and "wifi" to an icon, which is composed over "widget_bg"
		// with the chosen greyscale flag.
		String iconName = SkinUtils.getIconNameByState(context, stateName, "wifi");
		Bitmap widget = SkinUtils.getFullBitmapByName(context, "widget_bg", stateName, iconName, greyscale);
		updateViews.setImageViewBitmap(R.id.ivWidget, widget);
		// Refreshes the settings button on the same layout with the Wi-Fi label.
		SkinUtils.updateSettingsButton(context, updateViews, "wifi", resLayout, R.string.wifi_text);

		return updateViews;
	}

	/**
	 * log discards its message, so the calls in this class produce no output.
	 */
	private static void log(String message)
	{
	}
}
