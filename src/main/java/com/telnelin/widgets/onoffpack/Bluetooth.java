/*
 * Home-screen widget provider that shows and toggles Bluetooth. Every redraw path goes through
 * updateWidgetState: onUpdate, either system state-change broadcast, the widget's own UPDATE
 * broadcast, and APPWIDGET_UPDATE. updateWidgetState rebuilds the views only when at least one
 * widget instance is placed. buildUpdate picks the Bluetooth backend by SDK level and reads a
 * state code, where 0 is off, 1 turning on, 2 on and 3 turning off. When the action is the
 * widget's own UPDATE, it also flips the radio and draws the transitional state. A tap sends that
 * UPDATE broadcast, and only the settled on and off states attach that tap.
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

public class Bluetooth extends AppWidgetProvider {

    private static final String TAG = "BluetoothProvider";
    
    /**
     * Empty body, so every log(...) call has no effect.
     */
    private static void log(String str) {
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // An empty action makes buildUpdate only redraw, because the toggle branches require the
        // UPDATE action.
        updateWidgetState(context, "", null);
        log("onUpdate");
    }
    
    private static int getSDKVersion() {
        // Build.VERSION.SDK is a string, so it is parsed into the API level.
        return Integer.valueOf(Build.VERSION.SDK);
    }
    
    static void updateWidgetState(Context context, String action, Intent intent) {
        ComponentName thisWidget = new ComponentName(context, 
                Bluetooth.class);
        
        // Push update for this widget to the home screen
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // With no placed widget, buildUpdate is skipped, so an UPDATE broadcast then never toggles
        // the radio.
        if (manager.getAppWidgetIds(thisWidget).length > 0) {
            RemoteViews updateViews = buildUpdate(context, action, intent);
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
        log(action);
        // Deletion is forwarded by hand as a single-id array, and only when the extra holds a
        // valid id.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else if (BluetoothDevice3.ACTION_STATE_CHANGED.equals(action)) {
            log("System BluetoothChanged");
            updateWidgetState(context, action, intent);
        } else if (action.equals("com.telnelin.widgets.onoffpack.bluetooth.UPDATE")) {
            updateWidgetState(context, action, intent);
        } else if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            updateWidgetState(context, action, intent);
        } else if (BluetoothDevice5.ACTION_STATE_CHANGED.equals(action)) {
            log("System BluetoothChanged 2");
            updateWidgetState(context, action, intent);
        } else {
            super.onReceive(context, intent);
            log("onReceive");
        }
    }

    
    public static RemoteViews buildUpdate(Context context, String action, Intent intent) {
        
        int resLayout = SkinUtils.getCurrentLayout(context);
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), 
                resLayout);
        
        BluetoothManager bluetoothManager;

        // BluetoothAdapter exists from API 5 (ECLAIR), so older systems use the reflection-based
        // backend.
        if (getSDKVersion() >= Build.VERSION_CODES.ECLAIR) {
            bluetoothManager = new BluetoothDevice5(context, intent);
        } else {
            bluetoothManager = new BluetoothDevice3(context, intent);
        }
        
        Intent updateIntent = new Intent("com.telnelin.widgets.onoffpack.bluetooth.UPDATE");
        // Request code 0 and flags 0 yield the same broadcast PendingIntent on every rebuild.
        PendingIntent pending = PendingIntent.getBroadcast(context, 0, updateIntent, 0);

        boolean grey = false;
        
        // Stays "unknown" when the backend returns a code outside 0 to 3.
        String state = "unknown";
        // 0 = off, 1 = turning on, 2 = on, 3 = turning off
        switch (bluetoothManager.getState()) {
            case 2:
                log("Bluetooth enabled");
                // A tap while on starts disabling and draws "disabling" greyed; later state-change
                // broadcasts, handled in onReceive, redraw the settled state.
                if (action.equals("com.telnelin.widgets.onoffpack.bluetooth.UPDATE")) {
                    bluetoothManager.updateBluetoothState();
                    state = "disabling";
                    grey = true;
                } else {
                    state = "on";
                }
                updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);
                break;
            case 0:
                log("Bluetooth disabled");
                if (action.equals("com.telnelin.widgets.onoffpack.bluetooth.UPDATE")) {
                    log("Bluetooth disabled: UPDATE");
                    bluetoothManager.updateBluetoothState();
                    state = "enabling";
                } else {
                    state = "off";
                }
                // grey ends up false only for a settled "on" or an unknown code.
                grey = true;
                updateViews.setOnClickPendingIntent(R.id.ivWidget, pending);
                break;
            // The transitional cases attach no click intent in this update.
            case 1:
                log("Bluetooth enabling");
                state = "enabling";
                grey = true;
                break;
            case 3:
                log("Bluetooth disabling");
                state = "disabling";
                grey = true;
                break;
            default:
                break;
        }
        
        // The icon name is resolved from the state string under the "bluetooth" key, and the drawn
        // bitmap combines it with the widget background.
        String name = SkinUtils.getIconNameByState(context, state, "bluetooth"); 
        Bitmap widget = SkinUtils.getFullBitmapByName(context, "widget_bg", state, name, grey);
        updateViews.setImageViewBitmap(R.id.ivWidget, widget);

        SkinUtils.updateSettingsButton(context, updateViews, "bluetooth", resLayout, 
                R.string.bluetooth_text);

        return updateViews;
    }
}
