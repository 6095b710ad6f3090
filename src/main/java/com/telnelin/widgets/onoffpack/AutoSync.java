/*
 * Drives a home-screen toggle for background auto-sync. On a tap's UPDATE action, buildUpdate
 * picks a sync-settings implementation by platform level, flips its state, starts or cancels
 * syncing to match, announces the change and redraws. onReceive passes the tap's action through to
 * buildUpdate, while sync-status and update broadcasts are given an empty action so they only
 * redraw. updateWidgetState renders once and applies the views to every instance of this provider.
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
import android.widget.RemoteViews;

public class AutoSync extends AppWidgetProvider {
    private static final String ACTION_AUTOSYNC_CHANGESTATUS =
        "com.android.sync.SYNC_CONN_STATUS_CHANGED";
    private static final String TAG = "AutoSyncProvider";
    /**
     * Reassigned on every buildUpdate call, so each render and each toggle uses a freshly built
     * implementation.
     */
    private AutosyncManager mSyncSettings;	

    @Override
    public void onUpdate(
            Context context,
            AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
		updateWidgetState(context, "");
		log("onUpdate");
	}

    private void updateWidgetState(Context context, String action) {
		ComponentName thisWidget = new ComponentName(context, AutoSync.class);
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
        } else if ("com.telnelin.widgets.onoffpack.autosync.UPDATE".equals(action)) {
			// Only this branch forwards the UPDATE action, the one value that makes buildUpdate
			// toggle.
			updateWidgetState(context, action);
			log("AutoSync was changed");			
		} else if (
				   ACTION_AUTOSYNC_CHANGESTATUS.equals(action)
				|| action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
			// If the status broadcast that buildUpdate sends after a toggle reaches this provider,
			// it lands here with an empty action and only redraws, so it cannot toggle a second
			// time.
			updateWidgetState(context, "");
			log("AutoSync was updated");

		} else {
			super.onReceive(context, intent);
			log("onReceive");
		}
	}

    private int getSDKVersion() {
        // Parses the legacy string form of the platform level, e.g. "4" gives 4.
        return Integer.valueOf(Build.VERSION.SDK).intValue();
    }

    public RemoteViews buildUpdate(Context context, String action) {

        int api = getSDKVersion();
        // Level 3 or lower uses AutoSyncManager3, exactly 4 uses AutoSyncManager4, and anything
        // newer, e.g. 7, uses AutosyncManager5.
        if (api <= Build.VERSION_CODES.CUPCAKE) {
            mSyncSettings = new AutoSyncManager3(context.getContentResolver());
        } else 
            if (api == Build.VERSION_CODES.DONUT) {
            mSyncSettings = new AutoSyncManager4(context.getContentResolver());
		} else {
            mSyncSettings = new AutosyncManager5(context);
        }    
        int resLayout = SkinUtils.getCurrentLayout(context);
		
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), resLayout);
        Intent autoSyncIntentUpdate = new Intent("com.telnelin.widgets.onoffpack.autosync.UPDATE");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
				context, 0, autoSyncIntentUpdate, 0);
        updateViews.setOnClickPendingIntent(R.id.ivWidget, pendingIntent);

        if (action.equals("com.telnelin.widgets.onoffpack.autosync.UPDATE")) {
            boolean autoSyncStatus = mSyncSettings.getState();
            // The state is read before it is written, so the start-or-cancel choice below follows
            // the old value: off before means sync is started, on before means it is cancelled.
            mSyncSettings.setState(!autoSyncStatus);
            if (autoSyncStatus == false) {
                mSyncSettings.startSyncForEnabledProviders();
            } else {
                mSyncSettings.cancelSyncForEnabledProviders();
            }
            Intent syncintent = new Intent(ACTION_AUTOSYNC_CHANGESTATUS);
            context.sendBroadcast(syncintent);
            log("Update was done");
		}

        // Read again after any toggle so the icon shows the value the manager now reports rather
        // than the intended one.
        boolean autoSyncStatus = mSyncSettings.getState();

        String autoSyncState = "";
        boolean greyscale = false;
        // There is no unknown state here: the boolean allows only on in colour or off in
        // greyscale.
        if (autoSyncStatus) {
		autoSyncState = "on";
        } else {
            autoSyncState = "off";
            greyscale = true;
        }
        String iconName = SkinUtils.getIconNameByState(context, autoSyncState,
				"autosync");

        Bitmap b = SkinUtils.getFullBitmapByName(context,
				"widget_bg", autoSyncState, iconName, greyscale);
		updateViews.setImageViewBitmap(R.id.ivWidget, b);

        updateViews.setTextViewText(R.id.tvText, context.getText(R.string.autosync_text));
		
		SkinUtils.updateSettingsButton(context, updateViews, "autosync", resLayout, R.string.autosync_text);
		
        return updateViews;
    }

    private static void log(String message) {
    }

}
