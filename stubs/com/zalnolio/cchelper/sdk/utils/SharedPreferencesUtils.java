/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had: the own id that the SDK
 * keeps Base64-encoded in its preferences.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;

public class SharedPreferencesUtils {
    public static final String PREFERENCES_NAME = "cchelper_sdk";
    public static final String KEY_ZALNOLIO_ID = "zalnolio_id";

    /**
     * The stored Base64 id, or "" when none is stored.
     */
    public static String getZalnolioId(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_ZALNOLIO_ID, "");
    }
}
