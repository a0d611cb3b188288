/*
 * Keeps a checked flag on an image view and adds state_checked to the drawable state while the
 * flag is set. setChecked and toggle refresh the drawable state only when the flag really changes,
 * and the refresh rebuilds the state through onCreateDrawableState.
 */
package com.synozo.android.views.checkableimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * ImageView with a checked state. The state is merged into the drawable state, so state-list
 * drawables (src, background, foreground) show android:state_checked.
 */
public class CheckableImageView extends ImageView implements Checkable {
    private static final int[] CHECKED_STATE = {android.R.attr.state_checked};
    private boolean checked;

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so that mergeDrawableStates has room to append state_checked.
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (checked)
            mergeDrawableStates(state, CHECKED_STATE);
        return state;
    }

    @Override
    public void setChecked(boolean checked) {
        // The refresh is skipped when the value is unchanged.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
