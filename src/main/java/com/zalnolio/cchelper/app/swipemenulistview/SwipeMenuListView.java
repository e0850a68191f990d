/*
 * Wraps each row of the given adapter in a SwipeRow whose content view sits over a strip of menu
 * items, and moves that content by touch. ACTION_DOWN picks the touched row and closes any other
 * open row. A mostly horizontal MOVE past the touch slop turns the gesture into a swipe, the list
 * takes the gesture over, and each later MOVE sets the content's offset. UP or CANCEL settles the
 * row open or closed. mTouchRow, mOpenRow and mSwiping carry this state from one event to the
 * next.
 */
package com.zalnolio.cchelper.app.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows, swiped to the left, slide aside and show the items of their SwipeMenu.
 * A tap on an item calls the OnMenuItemClickListener, and the row closes again unless the
 * listener returns true. A touch on another row closes an open one.
 */
public class SwipeMenuListView extends ListView {

    /**
     * position is the adapter position the row was last bound to, and index is the item's place in
     * menu.getMenuItems(); with no listener set, every tap closes the row.
     */
    public interface OnMenuItemClickListener {
        /**
         * @return true to keep the row open
         */
        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }

    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    /**
     * The smallest horizontal travel, in pixels, that can start a swipe, taken from the platform's
     * scaled slop for this device.
     */
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    /**
     * The SwipeRow under the last ACTION_DOWN, or null when that touch hit no row; a swipe can
     * start only while it is set.
     */
    private SwipeRow mTouchRow;
    /**
     * The row left open by the last swipe. A tap inside it keeps it open so its menu items stay
     * clickable; a touch anywhere else closes it.
     */
    private SwipeRow mOpenRow;

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator creator) {
        mMenuCreator = creator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mSwiping = false;
                // On empty space pointToPosition gives INVALID_POSITION, so the index falls
                // outside the children and getChildAt returns null; no row counts as touched and
                // any open row closes.
                View child = getChildAt(pointToPosition((int) mDownX, (int) mDownY)
                        - getFirstVisiblePosition());
                mTouchRow = child instanceof SwipeRow ? (SwipeRow) child : null;
                if (mOpenRow != null && mOpenRow != mTouchRow) {
                    mOpenRow.close();
                    mOpenRow = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Returning true here makes the list take the rest of the gesture from the row's
                // children, so the following events reach onTouchEvent.
                if (startSwipe(ev)) {
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (mSwiping || startSwipe(ev)) {
                    // mTouchRow is non-null here because mSwiping is only set while it is. The
                    // offset is measured from the DOWN point, not from the last MOVE, so each call
                    // sets the position anew.
                    mTouchRow.slide(ev.getX() - mDownX);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    // Only a row that settles open is remembered; a row that closes clears
                    // mOpenRow.
                    mOpenRow = mTouchRow.settle() ? mTouchRow : null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * A move wider than the touch slop and wider than it is high starts a swipe of the touched
     * row; the list's own press handling is cancelled.
     */
    private boolean startSwipe(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - mDownX);
        // Once mSwiping is true it stays true until UP, CANCEL or the next DOWN, so the cancel
        // reaches the list once per gesture. Example: with a slop of 16, moving 20 right and 5
        // down starts a swipe, but 20 right and 30 down does not.
        if (!mSwiping && mTouchRow != null && dx > mTouchSlop
                && dx > Math.abs(ev.getY() - mDownY)) {
            mSwiping = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return mSwiping;
    }

    /**
     * A row: the adapter's view over its menu, which shows as the view slides left.
     */
    private class SwipeRow extends FrameLayout {
        private final View mContent;
        private final LinearLayout mMenuView;
        private final SwipeMenu mMenu;
        private final int mMenuWidth;
        private int mPosition;

        /**
         * The menu strip is added first and the content second, so the content draws over it. The
         * strip's width is the sum of the item widths; for example, items of 120 and 80 give 200.
         */
        SwipeRow(View content, SwipeMenu menu) {
            super(SwipeMenuListView.this.getContext());
            mContent = content;
            mMenu = menu;
            mMenuView = new LinearLayout(getContext());
            int width = 0;
            for (int i = 0; i < menu.getMenuItems().size(); i++) {
                SwipeMenuItem item = menu.getMenuItems().get(i);
                final int index = i;
                ImageView itemView = new ImageView(getContext());
                itemView.setBackground(item.getBackground());
                itemView.setImageDrawable(item.getIcon());
                itemView.setScaleType(ImageView.ScaleType.CENTER);
                // index is fixed for each item, but mPosition is read at click time, so a recycled
                // row reports the position it was last bound to.
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean keepOpen = mOnMenuItemClickListener != null
                                && mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu,
                                        index);
                        if (!keepOpen) {
                            close();
                        }
                    }
                });
                mMenuView.addView(itemView, new LinearLayout.LayoutParams(item.getWidth(),
                        LayoutParams.MATCH_PARENT));
                width += item.getWidth();
            }
            mMenuWidth = width;
            addView(mMenuView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.MATCH_PARENT, Gravity.END));
            addView(content, new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
            close();
        }

        void slide(float dx) {
            // An open row slides from its open place.
            float offset = dx + (this == mOpenRow ? -mMenuWidth : 0);
            // The offset is clamped to the strip. With a menu width of 200, a closed row dragged
            // by -300 stops at -200, and dragged by +40 stays at 0; an open row dragged by +50
            // sits at -150.
            mContent.setTranslationX(Math.max(-mMenuWidth, Math.min(0, offset)));
            mMenuView.setVisibility(VISIBLE);
        }

        /**
         * Opens the row when it slid past half its menu, else closes it.
         *
         * @return whether the row is open
         */
        boolean settle() {
            // With a width of 200 the threshold is -100: an offset of -120 snaps open to -200, and
            // -80 closes. A row with no items has a width of 0, its offset is clamped to 0, and it
            // always closes.
            if (mContent.getTranslationX() < -mMenuWidth / 2f) {
                mContent.setTranslationX(-mMenuWidth);
                return true;
            }
            close();
            return false;
        }

        void close() {
            mContent.setTranslationX(0);
            mMenuView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Hands the list the given adapter's views, each wrapped in a SwipeRow with its own menu.
     */
    private class MenuAdapter implements ListAdapter {
        private final ListAdapter mAdapter;

        MenuAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a SwipeRow can be reused; any other convertView is ignored, and the wrapped
            // adapter gets null.
            SwipeRow row = convertView instanceof SwipeRow ? (SwipeRow) convertView : null;
            View content = mAdapter.getView(position, row == null ? null : row.mContent, parent);
            // If the wrapped adapter returns the row's old content, the row and its menu are kept.
            // A new content view gets a new row, with a menu built afresh by the creator, which is
            // empty when no creator is set.
            if (row == null || row.mContent != content) {
                SwipeMenu menu = new SwipeMenu();
                if (mMenuCreator != null) {
                    mMenuCreator.create(menu);
                }
                row = new SwipeRow(content, menu);
            }
            row.mPosition = position;
            // Reset on every bind, so a recycled row does not show the open state of the position
            // it held before.
            row.close();
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Every method but getView passes straight to the wrapped adapter, so counts, ids,
            // view types and observers are all its own.
            return mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mAdapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mAdapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mAdapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mAdapter.isEmpty();
        }
    }
}
