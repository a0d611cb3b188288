package com.synozo.android.widget.swipelistview;

/**
 * Callbacks of SwipeListView; override the ones needed. Positions are list positions, headers
 * included.
 */
public class BaseSwipeListViewListener {

    /** A tap on a closed row. */
    public void onClickFrontView(int position) {
    }

    /** A tap on an opened row (its back view showing); the row closes. */
    public void onClickBackView(int position) {
    }

    /** The swipe mode of a row: -1 keeps the list's mode (swipe left), 0 keeps the row from swiping. */
    public int onChangeSwipeMode(int position) {
        return -1;
    }
}
