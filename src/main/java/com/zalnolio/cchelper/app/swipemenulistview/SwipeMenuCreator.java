package com.zalnolio.cchelper.app.swipemenulistview;

/**
 * Fills the menu that a row of a SwipeMenuListView shows when it is swiped.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
