/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had: a short toast.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
