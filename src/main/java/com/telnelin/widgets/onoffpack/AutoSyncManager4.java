/*
 * Drives the same switch through reflection on the resolver's content service. The constructor
 * fetches that service with getContentService and caches its class. getState and setState then
 * look up and call getListenForNetworkTickles or setListenForNetworkTickles on it, printing and
 * swallowing any reflection exception. Bulk start or cancel reads the subscribed feeds table and
 * issues a call for each row's authority, then one more for that table's own authority.
 */
package com.telnelin.widgets.onoffpack;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AutoSyncManager4 extends AutosyncManager {

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://subscribedfeeds/feeds");

    public static final String SETTING_SYNC_PROVIDER_PREFIX = "sync_";

    ContentResolver mContentResolver;
    Object mContentService;
    Class<? extends Object> mContentServiceClass;

    public AutoSyncManager4(ContentResolver contentResolver) {
        mContentResolver = contentResolver;

        Class<? extends ContentResolver> c = mContentResolver.getClass();
        try {
            // getMethod finds only public methods, including inherited ones; any exception leaves
            // both service fields null.
            Method m = c.getMethod("getContentService");
            m.setAccessible(true);
            if (m != null) {
                Object contentService = m.invoke(mContentResolver);
                if (contentService != null) {
                    mContentService = contentService;
                    Class<? extends Object> contentServiceClass = contentService.getClass();
                    if (contentServiceClass != null) {
                        mContentServiceClass = contentServiceClass;
                    }
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean getState() {
        try {
            // The method is looked up again on every call instead of being cached.
            Method m = mContentServiceClass.getMethod("getListenForNetworkTickles");
            m.setAccessible(true);
            if (m != null) {
                return (Boolean) m.invoke(mContentService);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Reached only when one of the caught reflection exceptions was thrown, so a failed read
        // reports the switch as off.
        return false;
    }

    @Override
    public void setState(boolean state) {
        try {
            Method m = mContentServiceClass.getMethod("setListenForNetworkTickles", boolean.class);
            m.setAccessible(true);
            if (m != null) {
                m.invoke(mContentService, state);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void startSyncForEnabledProviders() {
        cancelOrStartSyncForEnabledProviders(mContentResolver, true);
    }

    @Override
    public void cancelSyncForEnabledProviders() {
        cancelOrStartSyncForEnabledProviders(mContentResolver, false);
    }
    
    private void cancelOrStartSyncForEnabledProviders(ContentResolver contentResolver, boolean start) {
        Cursor c = contentResolver.query(CONTENT_URI, null, null, null, null);
        try {
            if (c != null && c.moveToFirst()) {
                do {
                    // Every row triggers its own call, so two feeds sharing an authority cause two
                    // start or cancel calls for it.
                    String aut = c.getString(c.getColumnIndex("authority"));
                    if (start) {
                        startSync(contentResolver, aut);
                    } else {
                        cancelSync(contentResolver, aut);                            
                    }
                } while (c.moveToNext());
                // The extra call for "subscribedfeeds" sits inside the if, so it happens only when
                // the feeds query returned at least one row.
                String aut = CONTENT_URI.getAuthority();
                if (start) {
                    startSync(contentResolver, aut);
                } else {
                    cancelSync(contentResolver, aut);                            
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
    
    private static void startSync(ContentResolver contentResolver, String authority) {
        // A null authority, such as a row whose authority column is null, becomes a null Uri.
        Uri uri = authority != null ? Uri.parse("content://" + authority) : null;

        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
        contentResolver.startSync(uri, extras);
    }
    
    private static void cancelSync(ContentResolver contentResolver, String authority) {
        Uri uri = Uri.parse("content://" + authority);
        contentResolver.cancelSync(uri);
    }

}
