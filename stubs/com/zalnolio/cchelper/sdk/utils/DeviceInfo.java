/*
 * Stand-in for the maker's remote-assistance SDK, which cannot be had: the screen's diagonal in
 * inches and the display's size in pixels, from WindowManager.
 */
package com.zalnolio.cchelper.sdk.utils;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DeviceInfo {
    private Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
    }

    public double getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        getDisplay(context).getRealMetrics(dm);
        double width = dm.widthPixels / dm.xdpi;
        double height = dm.heightPixels / dm.ydpi;
        return Math.sqrt(width * width + height * height);
    }

    public Point getDisplaySize(Context context) {
        Point point = new Point();
        getDisplay(context).getRealSize(point);
        return point;
    }
}
