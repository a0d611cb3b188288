/*
 * Places every child that is not GONE inside a sub-rectangle given in percent of this layout's own
 * size. setPosition stores the four percentages and requests a new layout pass. onMeasure takes
 * the whole size the parent offers and lets each child grow only up to the rectangle's size, and
 * onLayout centres each child in the rectangle at the size it measured.
 */
package com.synozo.android.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays out its children in a rectangle given in percent of its own size (setPosition), each one
 * centred there at the size it measures within that rectangle.
 */
public class PercentFrameLayout extends ViewGroup {

    /**
     * The defaults 0, 0, 100, 100 make the rectangle the whole layout until setPosition is called.
     */
    private int xPercent = 0;
    private int yPercent = 0;
    private int widthPercent = 100;
    private int heightPercent = 100;

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The values are not checked; requestLayout makes onMeasure and onLayout run again with them.
     */
    public void setPosition(int xPercent, int yPercent, int widthPercent, int heightPercent) {
        this.xPercent = xPercent;
        this.yPercent = yPercent;
        this.widthPercent = widthPercent;
        this.heightPercent = heightPercent;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an AT_MOST or EXACTLY spec this is the spec's size, so the layout fills all the
        // space it is offered.
        int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(width, height);
        // AT_MOST lets a child end up smaller than the rectangle; for example, width 1000 and
        // widthPercent 30 give each child at most 300.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width * widthPercent / 100, MeasureSpec.AT_MOST);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height * heightPercent / 100, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // For example, width 1000 with xPercent 70 and widthPercent 30 gives subLeft 700 and
        // subWidth 300; integer division rounds down.
        int subLeft = width * xPercent / 100;
        int subTop = height * yPercent / 100;
        int subWidth = width * widthPercent / 100;
        int subHeight = height * heightPercent / 100;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                // A child 200 wide in that rectangle starts at 700 + (300 - 200) / 2 = 750, so it
                // is centred; the coordinates are relative to this layout.
                int childLeft = subLeft + (subWidth - child.getMeasuredWidth()) / 2;
                int childTop = subTop + (subHeight - child.getMeasuredHeight()) / 2;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
            }
        }
    }
}
