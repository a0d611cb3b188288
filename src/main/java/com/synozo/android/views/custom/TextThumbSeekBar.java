/*
 * Lets a listener supply a string for each progress value; the string is stored and drawn centred
 * on the thumb on each redraw. The bar registers its own change listener in init and forwards the
 * start and stop of tracking to the hint listener. The hint only changes when a progress change
 * arrives while a listener is set.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * SeekBar that draws a hint text on its thumb. The listener gets the progress changes and returns
 * the text to show (null shows none); onStart and onStop tell when the user grabs and lets go.
 */
public class TextThumbSeekBar extends SeekBar {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSeekBarHintProgressChangeListener listener;
    private String hint;

    public interface OnSeekBarHintProgressChangeListener {
        String onProgressChanged(TextThumbSeekBar seekBar, int progress);

        void onStart();

        void onStop();
    }

    public TextThumbSeekBar(Context context) {
        super(context);
        init();
    }

    public TextThumbSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textPaint.setTextAlign(Paint.Align.CENTER);
        // Ten scaled pixels, so the text follows the user's font size setting.
        textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 10);
        // This takes the bar's own change-listener slot, so a later outside call to
        // setOnSeekBarChangeListener would replace it and stop the hints.
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) {
                    // Stored for onDraw; invalidate forces the redraw that paints it.
                    hint = listener.onProgressChanged(TextThumbSeekBar.this, progress);
                    invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onStart();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null)
                    listener.onStop();
            }
        });
    }

    public void setListener(OnSeekBarHintProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (hint != null && getThumb() != null) {
            // The thumb's bounds are relative to the padded track.
            Rect thumb = getThumb().getBounds();
            // Subtracting the thumb offset and adding the left padding moves the thumb's centre
            // into view coordinates. Subtracting half of descent plus ascent, where ascent is
            // negative, centres the text vertically on that point.
            canvas.drawText(hint, getPaddingLeft() - getThumbOffset() + thumb.centerX(),
                    getPaddingTop() + thumb.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
