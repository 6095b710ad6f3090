/*
 * Implements the switch with the public account sync API, where getState and setState map to the
 * master sync-automatically flag. The constructor takes a snapshot of all accounts and all sync
 * adapter types, and bulk start or cancel walks every account against every adapter type. Accounts
 * or adapters added after construction are not seen until a new instance is made.
 */
package com.telnelin.widgets.onoffpack;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.os.Bundle;

public class AutosyncManager5 extends AutosyncManager {
    private Context mContext;
    private Account[] accounts;
    private SyncAdapterType[] syncTypes;

    public AutosyncManager5(Context context) {
        mContext = context;
        AccountManager accountManager = AccountManager.get(mContext);
        // A snapshot taken once; later account changes are not reflected by this instance.
        accounts = accountManager.getAccounts();
        syncTypes = ContentResolver.getSyncAdapterTypes();
    }

    @Override
    public boolean getState() {
        return ContentResolver.getMasterSyncAutomatically();
    }

    @Override
    public void setState(boolean state) {
        ContentResolver.setMasterSyncAutomatically(state);
    }

    /**
     * Refresh ALL
     */
    @Override
    public void startSyncForEnabledProviders() {
        for (Account account : accounts) {
            for (SyncAdapterType syncType : syncTypes) {
                // Every account is paired with every adapter type, so two accounts and three
                // adapter types give six requests.
                requestOrCancelSync(account, syncType.authority, true);
            }
        }
    }

    @Override
    public void cancelSyncForEnabledProviders() {
        for (Account account : accounts) {
            for (SyncAdapterType syncType : syncTypes) {
                requestOrCancelSync(account, syncType.authority, false);
            }
        }
    }
    
    private void requestOrCancelSync(Account account, String authority, boolean start) {
        if (start) {
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
            // A start is a requestSync with SYNC_EXTRAS_FORCE set, and a stop is a cancelSync for
            // the same account and authority.
            ContentResolver.requestSync(account, authority, extras);
        } else {
            ContentResolver.cancelSync(account, authority);
        }

    }

}
