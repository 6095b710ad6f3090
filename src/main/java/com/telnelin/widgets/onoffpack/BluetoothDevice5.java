/*
 * Bluetooth backend for API 5 and later, built on the default BluetoothAdapter. It toggles the
 * radio and maps adapter states onto the widget's codes, where 0 is off, 1 turning on, 2 on and 3
 * turning off. When the device has no adapter, getDefaultAdapter returns null, so the state reads
 * as off, the toggle does nothing and isEnabled is false.
 */
package com.telnelin.widgets.onoffpack;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

public class BluetoothDevice5 extends BluetoothManager {

    private Intent mIntent;
    final BluetoothAdapter adapter;
    public static final String ACTION_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";

    
    public BluetoothDevice5(Context context, Intent intent) {
        mIntent = intent;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void updateBluetoothState() {
        if (adapter != null) {
            if (adapter.isEnabled()) {
                // enable and disable return before the change completes, and the adapter passes
                // through its turning-on or turning-off state.
                adapter.disable();
            } else {
                adapter.enable();
            }
        }
    }
    
    public int getState() {
        // Starting from STATE_OFF makes a null adapter map to code 0.
        int state = BluetoothAdapter.STATE_OFF;
        
        if (adapter != null) {
            state = adapter.getState();
        }
        
        // map adapter states to 0 = off, 1 = turning on, 2 = on, 3 = turning off
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                state = 0;
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                state = 1;
                break;
            case BluetoothAdapter.STATE_ON:
                state = 2;
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                state = 3;
                break;
        }
        
        // Other adapter values pass through unmapped and fall into buildUpdate's default case.
        return state;
    }

    public boolean isEnabled() {
        boolean enabled = false;
        
        if (adapter != null) {
            enabled = adapter.isEnabled();
        }
        
        return enabled;
    }

}
