/*
 * Gives widget code one abstract type through which to read, refresh and query Bluetooth; a
 * subclass supplies the actual calls, and getState reports on the four-value scale given below.
 */
package com.telnelin.widgets.onoffpack;

/**
 * Common contract for the per-platform Bluetooth toggles used by the widget. getState gives
 * 0 = off, 1 = turning on, 2 = on, 3 = turning off.
 */
public abstract class BluetoothManager {
    public abstract int getState();
    public abstract void updateBluetoothState();
    public abstract boolean isEnabled();
}
