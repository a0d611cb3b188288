/*
 * A SwipeRefreshLayout that holds refresh requests made before its first measure and applies the
 * last one once measuring has happened.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Becomes true on the first onMeasure and stays true afterwards.
     */
    private boolean mMeasured = false;
    /**
     * Last refreshing state requested before that first measure; false if none was requested.
     */
    private boolean mPreMeasureRefreshing = false;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!mMeasured) {
            mMeasured = true;
            // Goes through the override, which now forwards to the superclass because mMeasured is
            // already set.
            setRefreshing(mPreMeasureRefreshing);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (mMeasured) {
            super.setRefreshing(refreshing);
        } else {
            mPreMeasureRefreshing = refreshing;
        }
    }

    /**
     * Any exception from the superclass detach is caught and discarded.
     */
    @Override
    public void onDetachedFromWindow() {
        try{
            super.onDetachedFromWindow();
        } catch (Exception e) {
        }
    }
}
