/*
 * Bluetooth backend for systems before API 5, reaching the "bluetooth" system service by
 * reflection and caching its enable, disable and isEnabled methods. getState uses the state extra
 * when the intent is this backend's state-changed broadcast; otherwise it reports 2 or 0 from
 * isEnabled. updateBluetoothState flips the radio, and reflection errors are printed and
 * swallowed.
 */
package com.telnelin.widgets.onoffpack;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.lang.reflect.Method;

public class BluetoothDevice3 extends BluetoothManager {

    private boolean mIsBusy = false;
    private Method mEnable;
    private Method mDisable;
    private Method mIsEnabled;
    private final Context mContext;
    private Object mDevice;
    private Intent mIntent;

    public static final String ACTION_STATE_CHANGED = "android.bluetooth.intent.action.BLUETOOTH_STATE_CHANGED";

    public BluetoothDevice3(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        
        try {
            // If the service is missing, the method fields stay null, and later invoke calls throw
            // exceptions that are caught, so isEnabled then returns false.
            mDevice = mContext.getSystemService("bluetooth");

            if (mDevice != null) {
                Class<? extends Object> deviceClass = mDevice.getClass();
                mEnable = deviceClass.getMethod("enable");
                mEnable.setAccessible(true);
                mDisable = deviceClass.getMethod("disable");
                mDisable.setAccessible(true);
                mIsEnabled = deviceClass.getMethod("isEnabled");
                mIsEnabled.setAccessible(true);
            }

            mIsBusy = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean enable() {
        Uri url = Settings.Secure.getUriFor(Settings.Secure.BLUETOOTH_ON);
        ContentResolver cr = mContext.getContentResolver();
        // Observers of the BLUETOOTH_ON setting are notified before the enable call is made.
        cr.notifyChange(url, null);

        try {
            // mIsBusy is only ever set to true after construction, so after one accepted call both
            // enable and disable keep returning true.
            if ((Boolean) mEnable.invoke(mDevice)) {
                mIsBusy = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mIsBusy;
    }

    private boolean disable() {
        Uri url = Settings.Secure.getUriFor(Settings.Secure.BLUETOOTH_ON);
        ContentResolver cr = mContext.getContentResolver();
        cr.notifyChange(url, null);
        
        try {
            if ((Boolean) mDisable.invoke(mDevice)) {
                mIsBusy = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mIsBusy;
    }

    public boolean isEnabled() {
        boolean enabled = false;
        try {
            enabled = (Boolean) mIsEnabled.invoke(mDevice);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return enabled;
    }

    public int getState() {
        if (mIntent != null && mIntent.getAction().equals(ACTION_STATE_CHANGED)) {
            // A broadcast missing the extra reads as 0, the off code.
            return mIntent.getIntExtra("android.bluetooth.intent.BLUETOOTH_STATE", 0);
        } else {
            // 2 = on, 0 = off
            return isEnabled() ? 2 : 0;
        }
    }

    public void updateBluetoothState() {
        if (isEnabled()) {
            disable();
        } else {
            enable();
        }
    }
}
