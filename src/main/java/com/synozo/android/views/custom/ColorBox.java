/*
 * Draws one filled rectangle in the paint's colour over the view minus its padding, and
 * setFillColor invalidates the view so that the next onDraw uses the new colour.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Colour swatch: fills its area inside the padding with the fill colour (black at first).
 */
public class ColorBox extends View {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorBox(Context context) {
        super(context);
    }

    public ColorBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getFillColor() {
        return fillPaint.getColor();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 100x40 view with padding 10 on every side, this fills from (10,10) to (90,30).
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), fillPaint);
    }
}
