/*
 * Reads and rewrites the current carrier APN rows in the telephony content provider to switch
 * mobile data off or on by marking their values. getApnState scans the rows for a disabled marker.
 * enableAPN either appends SUFFIX_DISABLED to the apn and type columns or strips the markers
 * again. Both methods share the helpers that recognise and remove markers. An instance holds only
 * the Context and its ContentResolver, so callers build one per use.
 */
package com.telnelin.widgets.onoffpack;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ApnManager {
    static final int APN_DISABLED = 0;
    static final int APN_ENABLED = 1;
    
    static final int APN_NOT_FOUND = -1;

    private ContentResolver resolver;
    private Context mContext;

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_APN = "apn";
    private static final String COLUMN_TYPE = "type";
    private static final String COLUMN_APN_ID = "apn_id";

    private static final String SUFFIX_DISABLED = "[disabled]";
    /**
     * Also recognised as a disabled marker and stripped on enable, though enableAPN itself only
     * ever appends SUFFIX_DISABLED.
     */
    private static final String SUFFIX_APNDROID = "apndroid";
    private static final String PREFIX_QUICKSETTINGS = "-";

    /**
     * Column order fixes the cursor indices used below: 0 is _id, 1 is apn, 2 is type.
     */
    private static final String[] PROJECTION = new String[] {
        COLUMN_ID, COLUMN_APN, COLUMN_TYPE
    };

    private static final Uri APN_CURRENT_URI =
        Uri.parse("content://telephony/carriers/current");
    private static final Uri APN_PREFERRED_URI =
        Uri.parse("content://telephony/carriers/preferapn");

    public ApnManager(Context context) {
        mContext = context;
        resolver = mContext.getContentResolver();
    }

    public int getApnState() {
        Cursor cursor =
            resolver.query(APN_CURRENT_URI, PROJECTION, null, null, null);
        
        int result = APN_NOT_FOUND;
        if (cursor != null && cursor.moveToFirst()) {
            if (cursor.getCount() == 0)
                return APN_NOT_FOUND;
            do {
                // Index 2 is the type column, so the state is decided from each row's type; the
                // first row whose type ends with a marker makes the whole result disabled.
                String apn = cursor.getString(2);
                if (isApnStringDisabled(apn)) {
                    cursor.close();
                    return APN_DISABLED;
                }
            } while (cursor.moveToNext());
            cursor.close();
            // No row carried a marker, so at least one current APN exists and data counts as
            // enabled.
            result = APN_ENABLED;
        } else if (cursor != null) {
            cursor.close();
        }

        return result;
    }

    /**
     * Disables data by appending a suffix to the apn and type of every
     * current APN, or re-enables it by stripping that suffix again.
     */
    public void enableAPN(boolean enable) {
        Cursor cursor =
            resolver.query(APN_CURRENT_URI, PROJECTION, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            ContentValues cv = new ContentValues();
            do {
                String apn = cursor.getString(1);
                String type = cursor.getString(2);
                boolean apnIsDisabled = isApnStringDisabled(apn);
                boolean typeIsDisabled = isApnStringDisabled(type);
                if (enable) {
                    // Rows with no marker in either column are skipped, so enabling twice leaves
                    // them untouched.
                    if (apnIsDisabled || typeIsDisabled) {
                        cv.put(COLUMN_APN, cleanApnEnable(apn));
                        cv.put(COLUMN_TYPE, cleanApnEnable(type));
                        // The where clause selects the row by its _id, read from column 0.
                        resolver.update(APN_CURRENT_URI, cv, COLUMN_ID + "=" + cursor.getString(0), null);
                        cv.clear();
                    }
                } else {
                    // Old markers are stripped first so disabling twice still yields a single
                    // suffix: internet[disabled] becomes internet, then internet[disabled] again;
                    // a null column becomes an empty string plus the suffix.
                    cv.put(COLUMN_APN, cleanApnDisable(apn)  + SUFFIX_DISABLED);
                    cv.put(COLUMN_TYPE, cleanApnDisable(type)  + SUFFIX_DISABLED);
                    resolver.update(APN_CURRENT_URI, cv, COLUMN_ID + "=" + cursor.getString(0), null);
                    cv.clear();
                }
            } while (cursor.moveToNext());
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    private boolean isApnStringDisabled(String apn) {
        if (apn != null && (apn.endsWith(SUFFIX_DISABLED) || apn.endsWith(SUFFIX_APNDROID)))
            return true;
        return false;
    }

    private String cleanApnDisable(String apn) {
        String newApn = cleanApnEnable(apn);
        if (newApn == null)
            return "";
        else
            return newApn;
    }

    private String cleanApnEnable(String apn) {
        if (apn != null) {
            // Removes every occurrence of either marker, not only a trailing one, before the
            // single leading dash is dropped: -internetapndroid becomes -internet, then internet.
            apn = apn.replace(SUFFIX_DISABLED, "").replace(SUFFIX_APNDROID, "");
            if (apn.startsWith(PREFIX_QUICKSETTINGS))
                apn = apn.substring(1);
        }

        return apn;
    }
}
