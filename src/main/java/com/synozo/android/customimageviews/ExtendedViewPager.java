package com.synozo.android.customimageviews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager for zoomable pages. ViewPager asks each page's views canScrollHorizontally before it takes
 * a drag, so a zoomed TouchImageView pans first and the page turns only at the image's edge.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
