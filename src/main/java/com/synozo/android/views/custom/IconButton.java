package com.synozo.android.views.custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Swipe-menu button: an icon set as the top compound drawable above its label.
 */
public class IconButton extends RenvetoButton {

    public IconButton(Context context) {
        super(context);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
