package com.synozo.android.listener;

import android.widget.AbsListView;

/**
 * List scroll listener for a screen with a bar over the list. While the user scrolls, moving down
 * the list calls onHide and moving back up calls onShow; scrolling onto the top row calls loadMoreData
 * so older entries can be put above it.
 */
public abstract class HidingScrollListener implements AbsListView.OnScrollListener {
    private boolean scrolling;
    private int lastFirstVisibleItem;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrolling = scrollState != SCROLL_STATE_IDLE;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Layout passes also report here; only the user's scrolling counts.
        if (scrolling) {
            if (firstVisibleItem > lastFirstVisibleItem)
                onHide();
            else if (firstVisibleItem < lastFirstVisibleItem)
                onShow();
            if (firstVisibleItem == 0 && lastFirstVisibleItem > 0)
                loadMoreData();
        }
        lastFirstVisibleItem = firstVisibleItem;
    }

    public abstract void onHide();

    public abstract void onShow();

    protected abstract void loadMoreData();
}
