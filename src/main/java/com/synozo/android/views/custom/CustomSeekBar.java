/*
 * A SeekBar whose four constructors all run the same setup, which clears the padding and registers
 * an attach-state listener; setThumbColor swaps in a new thumb drawable.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.SeekBar;

public class CustomSeekBar extends SeekBar {

    public CustomSeekBar(Context context) {
        super(context);
        init(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Runs after the superclass constructor, so the zero padding overrides any padding given
     * through XML attributes or the style, letting the track span the whole view width.
     */
    private void init(Context context) {
        attachSeekBar();
        setPadding(0, 0, 0, 0);
    }

    private void attachSeekBar() {
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            }
        };
        this.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /**
     * Replaces the thumb with the given drawable.
     */
    public void setThumbColor(Drawable drawable) {
        setThumb(drawable);
        // Ensures the thumb offsets to zero
        setThumbOffset(0);
    }
}
