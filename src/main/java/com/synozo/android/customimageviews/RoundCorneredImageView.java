/*
 * An ImageView that clips everything it draws to a rounded rectangle covering the whole view, so
 * the image shows with rounded corners.
 */
package com.synozo.android.customimageviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundCorneredImageView extends ImageView {

    public RoundCorneredImageView(Context context) {
        super(context);
    }

    public RoundCorneredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundCorneredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // The radius is a fixed 40 canvas units on both axes. Adding it to the clip before
        // super.onDraw keeps the image inside the curve.
        clipPath.addRoundRect(rect, 40.0f, 40.0f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
