package com.telnelin.widgets.onoffpack;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

/**
 * Bluetooth control through BluetoothAdapter, with states mapped to the 0–3 codes buildUpdate
 * switches on.
 */
public class BluetoothDevice5 extends BluetoothManager {

    private Intent mIntent;
    final BluetoothAdapter badapter;
    public static final String ACTION_STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";

    
    public BluetoothDevice5(Context context, Intent in) {
        mIntent = in;
        // getDefaultAdapter gives null when the device has no Bluetooth. Every method checks for
        // that.
        badapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * enable and disable only start the transition. The outcome arrives later with
     * ACTION_STATE_CHANGED.
     */
    public void updateBluetoothState() {
        if (badapter != null) {
            if (badapter.isEnabled()) {
                badapter.disable();
            } else {
                badapter.enable();
            }
        }
    }
    
    public int getState() {
        int state = 10; // BluetoothAdapter.STATE_OFF
        
        if (badapter != null) {
            state = badapter.getState();
        }
        
        // map adapter states to 0 = off, 1 = turning on, 2 = on, 3 = turning off
        switch (state) {
            case 10:
                state = 0;
                break;
            case 11:
                state = 1;
                break;
            case 12:
                state = 2;
                break;
            case 13:
                state = 3;
                break;
        }
        
        // Values outside 10–13 pass through unmapped and fall into buildUpdate's default case.
        return state;
    }

    public boolean isEnabled() {
        boolean enabled = false;
        
        if (badapter != null) {
            enabled = badapter.isEnabled();
        }
        
        return enabled;
    }

}
