/*
 * Abstract contract behind the autosync managers: read or set the switch, and start or cancel
 * provider syncs.
 */
package com.telnelin.widgets.onoffpack;

public abstract class AutosyncManager {
    public abstract void setState(boolean state);
    public abstract boolean getState();
    public abstract void startSyncForEnabledProviders();
    public abstract void cancelSyncForEnabledProviders();
}
