/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had: the mobile operator's name
 * from TelephonyManager, never null.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetWorkInfo {
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }
}
