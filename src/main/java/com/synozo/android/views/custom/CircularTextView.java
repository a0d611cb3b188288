/*
 * Paints a filled circle with a colored ring behind a TextView's text, sized to the larger of its
 * height and width.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class CircularTextView extends TextView {
    private float strokeWidth;
    int solidColor;
    /**
     * Starts at 0, which is fully transparent, until setStrokeColor sets it.
     */
    int strokeColor;
    private static final int DEFAULT_SOLID_COLOR = Color.parseColor("#FF0000");

    public CircularTextView(Context context) {
        super(context);
        init();
    }

    public CircularTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        solidColor = DEFAULT_SOLID_COLOR;
    }

    @Override
    public void draw(Canvas canvas) {
        Paint fillPaint = new Paint();
        fillPaint.setColor(solidColor);
        fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        Paint strokePaint = new Paint();
        strokePaint.setColor(strokeColor);
        strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        int h = this.getHeight();
        int w = this.getWidth();
        // The larger side becomes the diameter, and the view is resized to a square of that side:
        // 40 by 60 gives a circle of radius 30.
        int diameter = (h > w ? h : w);
        int radius = diameter / 2;
        this.setHeight(diameter);
        this.setWidth(diameter);
        canvas.drawCircle(radius, radius, radius, strokePaint);
        // The fill is drawn over the stroke circle, inset by strokeWidth, so only a ring of stroke
        // color shows around it.
        canvas.drawCircle(radius, radius, radius - strokeWidth, fillPaint);
        super.draw(canvas);
    }

    public void setStrokeWidth(int dp) {
        // Converts dp to pixels by display density: 2 dp at density 3 gives 6 px.
        float scale = getContext().getResources().getDisplayMetrics().density;
        strokeWidth = dp * scale;
    }

    public void setStrokeColor(String color) {
        strokeColor = Color.parseColor(color);
    }

    public void setSolidColor(String color) {
        solidColor = Color.parseColor(color);
    }
}
