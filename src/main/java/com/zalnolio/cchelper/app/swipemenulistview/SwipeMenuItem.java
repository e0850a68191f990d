/*
 * Holds the look of one menu item for a SwipeRow, which turns it into an ImageView of the given
 * width with the icon centred on the background.
 */
package com.zalnolio.cchelper.app.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One item of a SwipeMenu: its background, its width in pixels and its icon.
 */
public class SwipeMenuItem {
    private final Context mContext;
    private Drawable mBackground;
    private Drawable mIcon;
    private int mWidth;

    public SwipeMenuItem(Context context) {
        mContext = context;
    }

    public void setBackground(Drawable background) {
        mBackground = background;
    }

    public Drawable getBackground() {
        return mBackground;
    }

    public void setWidth(int width) {
        mWidth = width;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setIcon(int resId) {
        // Loads the drawable at once with the context's theme. The width stays 0 until setWidth is
        // called, and until then the item takes no room.
        mIcon = mContext.getResources().getDrawable(resId, mContext.getTheme());
    }

    public Drawable getIcon() {
        return mIcon;
    }
}
