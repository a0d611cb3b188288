/*
 * An AppCompatButton that adds nothing to its superclass; each constructor only forwards its
 * arguments.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class RenvetoButton extends AppCompatButton {

    public RenvetoButton(Context context) {
        super(context);
    }

    public RenvetoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenvetoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
