package com.synozo.android.widget.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.synozo.android.R;

/**
 * ListView whose rows swipe left to reveal a back view. A row layout holds its back view
 * (id swipelist_backview) under its front view (id swipelist_frontview); rows without a front view
 * (headers, footers) don't swipe. The front view opens by the back view's width, or so that
 * offsetLeft pixels of it stay visible once setOffsetLeft has set one. One row is open at a time.
 * Taps on such rows go to the listener instead of the item click listener.
 */
public class SwipeListView extends ListView {
    private static final long ANIMATION_TIME = 200;
    private final int touchSlop;
    private BaseSwipeListViewListener listener;
    private float offsetLeft;
    private int openedPosition = INVALID_POSITION;
    private int downPosition = INVALID_POSITION;
    private View swipingFront;
    private boolean swiping;
    private float downX, downY, startTranslation;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        this.listener = listener;
    }

    /** How much of an opened row's front view stays visible, in pixels. */
    public void setOffsetLeft(float offsetLeft) {
        this.offsetLeft = offsetLeft;
    }

    /** Forgets the row at position (its data is gone): closes it at once. */
    public void dismiss(int position) {
        openedPosition = INVALID_POSITION;
        View front = frontView(position);
        if (front != null)
            front.setTranslationX(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // onInterceptTouchEvent has already seen the DOWN.
        return (ev.getActionMasked() != MotionEvent.ACTION_DOWN && swipe(ev)) || super.onTouchEvent(ev);
    }

    /** Tracks a horizontal drag on a row's front view; true while the drag is this list's. */
    private boolean swipe(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                swiping = false;
                downPosition = pointToPosition((int) downX, (int) downY);
                swipingFront = frontView(downPosition);
                if (openedPosition != INVALID_POSITION && openedPosition != downPosition)
                    close();
                if (swipingFront != null && listener != null && listener.onChangeSwipeMode(downPosition) == 0)
                    swipingFront = null;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (swipingFront == null)
                    return false;
                float dx = ev.getX() - downX;
                if (!swiping) {
                    if (Math.abs(ev.getY() - downY) > touchSlop && Math.abs(ev.getY() - downY) > Math.abs(dx))
                        swipingFront = null;
                    if (swipingFront == null || Math.abs(dx) <= touchSlop || Math.abs(dx) < Math.abs(ev.getY() - downY))
                        return false;
                    swiping = true;
                    downX = ev.getX();
                    dx = 0;
                    startTranslation = swipingFront.getTranslationX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // The list stops its own tap, long press and scroll tracking of this gesture.
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                swipingFront.setTranslationX(Math.max(openTranslation(swipingFront), Math.min(0, startTranslation + dx)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!swiping)
                    return false;
                swiping = false;
                float open = openTranslation(swipingFront);
                // Past half of the way the row opens, else it falls back closed.
                boolean opens = ev.getActionMasked() == MotionEvent.ACTION_UP && swipingFront.getTranslationX() < open / 2;
                swipingFront.animate().translationX(opens ? open : 0).setDuration(ANIMATION_TIME);
                openedPosition = opens ? downPosition : INVALID_POSITION;
                swipingFront = null;
                return true;
        }
        return swiping;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (listener == null || frontView(position) == null)
            return super.performItemClick(view, position, id);
        if (position == openedPosition) {
            close();
            listener.onClickBackView(position);
        } else {
            listener.onClickFrontView(position);
        }
        return true;
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // Rows are recycled: each shown row takes the open state of the position it now holds.
        for (int i = 0; i < getChildCount(); i++) {
            View front = getChildAt(i).findViewById(R.id.swipelist_frontview);
            if (front != null && front != swipingFront) {
                front.animate().cancel();
                front.setTranslationX(getFirstVisiblePosition() + i == openedPosition ? openTranslation(front) : 0);
            }
        }
    }

    private void close() {
        View front = frontView(openedPosition);
        if (front != null)
            front.animate().translationX(0).setDuration(ANIMATION_TIME);
        openedPosition = INVALID_POSITION;
    }

    private View frontView(int position) {
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        return row == null ? null : row.findViewById(R.id.swipelist_frontview);
    }

    /** The front view's x when its row is open (negative: moved left). */
    private float openTranslation(View front) {
        if (offsetLeft > 0)
            return -(front.getWidth() - offsetLeft);
        View back = ((View) front.getParent()).findViewById(R.id.swipelist_backview);
        return back == null ? -front.getWidth() : -back.getWidth();
    }
}
