/*
 * Replaces the base popup's placement. The content is measured unbounded, then the window's left
 * edge is put just past the anchor's right edge and its height is centred on the anchor.
 */
package com.synozo.android.views.quickaction;

import android.view.Gravity;
import android.view.View;

/**
 * BetterPopupWindow shown beside its anchor: to the anchor's right, centred on it vertically.
 */
public class BetterPopupSide extends BetterPopupWindow {

    public BetterPopupSide(View anchor) {
        super(anchor);
    }

    @Override
    public void showLikePopupMenu(int xOffset, int yOffset) {
        View content = window.getContentView();
        content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Example: an anchor at y=200 that is 60 tall with content 100 tall gives y=180 before
        // yOffset.
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() + xOffset,
                location[1] + (anchor.getHeight() - content.getMeasuredHeight()) / 2 + yOffset);
    }
}
