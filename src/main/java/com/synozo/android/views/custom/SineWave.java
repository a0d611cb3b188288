/*
 * Draws one full sine period across the view as a rounded, anti-aliased stroke. The path is cached
 * together with the size it was built for, and onDraw rebuilds it when the view's size changes. It
 * is drawn with mFillPaint, whose color comes from the fill attribute or updateStrokeColor.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.synozo.android.R;

public class SineWave extends View {
    private RectF colorRect = new RectF();
    private int mStokeColor = 0;
    private int mFillColor = 0xFFFFFF;
    private int mStokeWidth = 5;
    private Paint mStokePaint;
    private Paint mFillPaint;
    private Path sinePath;
    private int width;
    private int height;
    private int halfX;
    private int halfY;
    /**
     * Pixel margin kept above and below the wave; e.g. height 200 gives a curve from y 25 to y
     * 175.
     */
    private static final int flatPeakFactor = 25;


    public SineWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SineWave);
            // Colors are read only when the fill color is present. Otherwise the field defaults stay.
            if (a.hasValue(R.styleable.SineWave_sineFillColor)) {
                mStokeColor = a.getColor(R.styleable.SineWave_sineStrokeColor, 0);
                mFillColor = a.getColor(R.styleable.SineWave_sineFillColor, 0xFFFFFF);
            }
            a.recycle();
        }
        setupStrokePaint();
        // Before layout, getWidth() and getHeight() are 0, so this path is empty. onDraw rebuilds
        // it whenever the view's current size differs from the stored width and height.
        drawSineWave();
    }

    /**
     * Rebuilds the path and records its size, adding one point per pixel column from 0 to width-1,
     * so a zero width leaves only the start point.
     */
    private void drawSineWave() {
        sinePath = new Path();
        width = getWidth();
        height = getHeight();
        halfX = width / 2;
        halfY = (height / 2);
        halfY -= flatPeakFactor;
        // Starts at the vertical centre, which the first lineTo repeats since sin(0) is 0.
        sinePath.moveTo(0, halfY + flatPeakFactor);
        for (int i = 0; i < width; i++) {
            sinePath.lineTo(i, getNormalizedSine(i, halfY, width));
        }
    }

    private void setupStrokePaint() {
        mFillPaint = new Paint();
        mFillPaint.setColor(mFillColor);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStrokeWidth(mStokeWidth);
        mFillPaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStrokeJoin(Paint.Join.ROUND);
        mFillPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (width != getWidth() || height != getHeight())
            drawSineWave();
        canvas.drawPath(sinePath, mFillPaint);
    }

    /**
     * Maps x onto one period across wavelength pixels, offset by amplitude plus flatPeakFactor;
     * screen y grows downward, so the first half-period dips below the centre.
     */
    int getNormalizedSine(int x, int amplitude, int wavelength) {
        return (int) (Math.sin(x * (2 * Math.PI / wavelength)) * amplitude + (amplitude + flatPeakFactor));
    }

    /**
     * Rebuilds the paint so the new width applies, carrying over the current fill color.
     */
    public void setStrokeWidth(int width) {
        mStokeWidth = width;
        setupStrokePaint();
        invalidate();
    }

    /**
     * The paint draws with mFillColor, so both fields take the new color.
     */
    public void updateStrokeColor(int color) {
        mStokeColor = color;
        mFillColor = mStokeColor;
        mFillPaint.setColor(mFillColor);
        invalidate();
    }
}
