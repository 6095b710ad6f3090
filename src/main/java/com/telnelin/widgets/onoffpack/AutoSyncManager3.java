package com.telnelin.widgets.onoffpack;

import android.content.ContentQueryMap;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;

final public class AutoSyncManager3 extends AutosyncManager implements BaseColumns {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://sync/settings");
    
    public static final String SETTING_SYNC_PROVIDER_PREFIX = "sync_provider_";
    public static final String SETTING_LISTEN_FOR_TICKLES = "listen_for_tickles";
    
    public static final String VALUE = "value";
    
    private ContentResolver mContentResolver;
    private QueryMap queryMap;

    public AutoSyncManager3(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
        // The map runs its query here, once per manager, and new Handler() binds to the calling
        // thread's Looper, so construction must happen on a thread that has one.
        queryMap = new QueryMap(mContentResolver, true, new Handler());
    }
    

    private void cancelOrStartSyncForEnabledProviders(ContentResolver contentResolver, boolean start) {
        Cursor c = contentResolver.query(CONTENT_URI, null, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    // column 0 holds the setting name, column 1 its value
                    String name = c.getString(0);
                    String value = c.getString(1);
                    // Only the exact string "true" counts, which is what putBoolean writes; for
                    // example the row ("sync_provider_contacts", "true") yields the authority
                    // "contacts".
                    if (name.startsWith("sync_provider") && value.equals("true")) {
                        if (start) {
                            startSync(contentResolver, name.replaceAll(SETTING_SYNC_PROVIDER_PREFIX, ""));
                        } else {
                            cancelSync(contentResolver, name.replaceAll(SETTING_SYNC_PROVIDER_PREFIX, ""));
                        }
                    }
                } while (c.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even when a start or cancel call throws partway
            // through the rows.
            if (c != null) {
                c.close();
            }
        }
    }
    
    private void startSync(ContentResolver contentResolver, String authority) {
        // The sync is requested with SYNC_EXTRAS_FORCE set; a null authority gives a null Uri.
        Uri uri = authority != null ? Uri.parse("content://" + authority) : null;

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
        contentResolver.startSync(uri, extras);
    }
    
    private void cancelSync(ContentResolver contentResolver, String authority) {
        Uri uri = Uri.parse("content://" + authority);
        contentResolver.cancelSync(uri);
    }
    

    @Override
    public boolean getState() {
        // Served from the cached map, so with no listen_for_tickles row the switch reads as on.
        return(queryMap.getListenForNetworkTickles());
    }
    
    @Override
    public void setState(boolean state) {
        // The write goes to the provider, and getState sees it only once the map's cursor has been
        // refreshed.
        queryMap.setListenForNetworkTickles(state);
    }


    @Override
    public void startSyncForEnabledProviders() {
        cancelOrStartSyncForEnabledProviders(mContentResolver, true);
    }


    @Override
    public void cancelSyncForEnabledProviders() {
        cancelOrStartSyncForEnabledProviders(mContentResolver, false);
    }

    
    /**
     * Holds the settings rows as ContentValues keyed by their "name" column, and writes back
     * through the resolver it was built with.
     */
    public static class QueryMap extends ContentQueryMap {
        private ContentResolver mContentResolver;

        public QueryMap(ContentResolver contentResolver, boolean keepUpdated,
                Handler handlerForUpdateNotifications) {
            super(contentResolver.query(CONTENT_URI, null, null, null, null), "name", keepUpdated, 
                    handlerForUpdateNotifications);
            mContentResolver = contentResolver;
        }

        public boolean getSyncProviderAutomatically(String provider) {
            return getBoolean(SETTING_SYNC_PROVIDER_PREFIX + provider, true);
        }

        public void setSyncProviderAutomatically(String provider, boolean automatically) {
            setSyncProviderAutomatically(mContentResolver, provider, automatically);
        }
        
        public void setListenForNetworkTickles(boolean listen) {
            setListenForNetworkTickles(mContentResolver, listen);
        }
        
        public boolean getListenForNetworkTickles() {
            return getBoolean(SETTING_LISTEN_FOR_TICKLES, true);
        }
        
        /**
         * A missing row gives the default, and a present row is parsed from its stored string.
         */
        private boolean getBoolean(String settingName, boolean defaultVal) {
            ContentValues values = getValues(settingName);
            if(values != null) {
                return values.getAsBoolean(VALUE);
            } else {
                return defaultVal;
            }
        }
        
        private void setSyncProviderAutomatically(ContentResolver contentResolver, 
                String provider, boolean automatically) {
            putBoolean(contentResolver, SETTING_SYNC_PROVIDER_PREFIX + provider, automatically);
        }
    
        private void setListenForNetworkTickles(ContentResolver contentResolver, 
                boolean listen) {
            putBoolean(contentResolver, SETTING_LISTEN_FOR_TICKLES, listen);
        }

        /**
         * The value is stored as the string "true" or "false", the form the enabled-provider scan
         * compares against.
         */
        private void putBoolean(ContentResolver contentResolver, String name, boolean value) {
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put(VALUE, Boolean.toString(value));
            contentResolver.insert(CONTENT_URI, values);

        }
    }

}
