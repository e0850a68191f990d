package com.zalnolio.cchelper.xiaolajiao.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.zalnolio.cchelper.xiaolajiao.contentprovider.CChelperContent;

/**
 * Looks up contact names and the people stored in the providers and users tables.
 */
public class UserUtils {

    public static class ProviderInfo {
        public String phoneNumber;
        public String zalnolioId;
    }

    public static class ClientInfo {
        public String phoneNumber;
        public String zalnolioId;
    }

    private static final String[] PROJECTION = new String[] {
            CChelperContent.ProviderColumns.ZALNOLIO_ID,
            CChelperContent.ProviderColumns.PHONE_NUMBER,
    };

    /**
     * The contact's display name for this number, or null when the number is empty, unknown or
     * the contacts cannot be read.
     */
    public static String getContactNameByNumber(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String name = null;
        try {
            Cursor c = context.getContentResolver().query(uri, new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME
            }, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                }
                c.close();
            }
        } catch (SecurityException e) {
            // READ_CONTACTS not granted: no name.
        }
        return name;
    }

    /**
     * The most recently contacted provider whose zalnolio id or phone number is the given text.
     */
    public static ProviderInfo getProviderInfoById(Context context, String id) {
        String[] row = findNewest(context, CChelperContent.PROVIDER_URI, id);
        if (row == null) {
            return null;
        }
        ProviderInfo info = new ProviderInfo();
        info.zalnolioId = row[0];
        info.phoneNumber = row[1];
        return info;
    }

    /**
     * The most recently contacted client whose zalnolio id or phone number is the given text.
     */
    public static ClientInfo getClientInfoById(Context context, String id) {
        String[] row = findNewest(context, CChelperContent.USER_URI, id);
        if (row == null) {
            return null;
        }
        ClientInfo info = new ClientInfo();
        info.zalnolioId = row[0];
        info.phoneNumber = row[1];
        return info;
    }

    private static String[] findNewest(Context context, Uri tableUri, String id) {
        Uri uri = tableUri.buildUpon()
                .appendQueryParameter(CChelperContent.PARAMETER_LIMIT, "1").build();
        Cursor c = context.getContentResolver().query(uri, PROJECTION,
                CChelperContent.ProviderColumns.ZALNOLIO_ID + "=? OR "
                        + CChelperContent.ProviderColumns.PHONE_NUMBER + "=?",
                new String[] { id, id }, CChelperContent.ProviderColumns.CONTACT_TIME + " DESC");
        String[] row = null;
        if (c != null) {
            if (c.moveToFirst()) {
                row = new String[] { c.getString(0), c.getString(1) };
            }
            c.close();
        }
        return row;
    }

    /**
     * Keeps the counterpart of a pairing in the given table (providers or users): the row with
     * this zalnolio id gets the phone number and a new contact time, or a row is inserted.
     */
    public static void saveContact(Context context, Uri tableUri, String zalnolioId,
            String phoneNumber) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CChelperContent.ProviderColumns.PHONE_NUMBER, phoneNumber);
        values.put(CChelperContent.ProviderColumns.CONTACT_TIME, System.currentTimeMillis());
        int updated = resolver.update(tableUri, values,
                CChelperContent.ProviderColumns.ZALNOLIO_ID + "=?", new String[] { zalnolioId });
        if (updated <= 0) {
            values.put(CChelperContent.ProviderColumns.ZALNOLIO_ID, zalnolioId);
            resolver.insert(tableUri, values);
        }
    }
}
