/*
 * SeekBar whose track is painted with a gradient of greys followed by hues, and which turns its
 * progress into a color for a listener. It registers itself as its own change listener, so outside
 * code must use setOnColorSeekbarChangeListener. Tracking callbacks are forwarded, and each
 * progress change is converted to a color. The gradient is rebuilt on every size change because
 * its length depends on the measured width and on the thumb recorded by setThumb.
 */
package com.synozo.android.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ColorPickerSeekBar extends SeekBar implements
		SeekBar.OnSeekBarChangeListener {

	private OnColorSeekBarChangeListener mOnColorSeekbarChangeListener;
	private Drawable mThumb;

	public void setOnColorSeekbarChangeListener(
			OnColorSeekBarChangeListener listener) {
		mOnColorSeekbarChangeListener = listener;
	}

    public ColorPickerSeekBar(Context context) {
        super(context);
        setOnSeekBarChangeListener(this);
    }

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public ColorPickerSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnSeekBarChangeListener(this);
    }

	// getting actual width at the time of view been built
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw,
			final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		init();
	}

	/**
	 * apply gradient
	 */
	public void init() {
		// The gradient ends one thumb width short of the measured width. It needs a thumb to have
		// been passed through setThumb, since getSeekBarThumb returns that stored drawable. With
		// no positions array, the colors are spaced evenly.
		final LinearGradient hueShader = new LinearGradient(0, 0,
				getMeasuredWidth() - getSeekBarThumb().getIntrinsicWidth(), 0,
				buildHueColorArray(), null, Shader.TileMode.CLAMP);

		final float radius = getResources().getDisplayMetrics().density * 10;
		final ShapeDrawable gradientDrawable = new ShapeDrawable(
				new RoundRectShape(new float[] { radius, radius, radius,
						radius, radius, radius, radius, radius }, null, null));

		gradientDrawable.getPaint().setShader(hueShader);

		this.setProgressDrawable(gradientDrawable);
	}

	/**
	 * @return hue color rainbow
	 */
	private int[] buildHueColorArray() {

		// 361 hue stops and 101 grey stops give 462 colors, with the greys first.
		int[] hue = new int[360 + 1];
		int[] whiteToBlackGradient = new int[100 + 1];

		int[] gradients = new int[hue.length + whiteToBlackGradient.length];
		int i = 0;
		
		for(i=0; i<= whiteToBlackGradient.length -1; i++) {
			// Saturation 0 with brightness i/100 runs from black at i=0 to white at i=100.
			whiteToBlackGradient[i] = Color.HSVToColor(new float[]{0f,0f, i / 100f});
		}
		
		int ii = 0;
		for (i = hue.length - 1; i >= 0; i--, ii++) {
			// Fills the hue stops from 360 down to 0 at 0.9 saturation and value, so the hue part
			// of the track runs in reverse.
			hue[ii] = Color.HSVToColor(new float[]{i, 0.90f, 0.90f });
		}

		System.arraycopy(whiteToBlackGradient, 0, gradients, 0,
				whiteToBlackGradient.length);
		System.arraycopy(hue, 0, gradients, whiteToBlackGradient.length,
				hue.length);

		return gradients;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if (mOnColorSeekbarChangeListener == null) {
			return;
		}

		int pickerColor = 0xFFFFFFFF;
		// Progress up to 100 maps to a grey of brightness progress/100, so 50 gives mid grey.
		// Above 100 it maps to hue 360 minus the excess, at full saturation and value, so 160
		// gives hue 300.
		if (progress > 100) {
			float hueProgress = progress - 100.0F;
			float hueValue = 360.0F - hueProgress;
			pickerColor = Color.HSVToColor(255,
					new float[]{hueValue, 1.0F, 1.0F });
		} else {
			pickerColor = Color.HSVToColor(new float[]{0f,0f, progress / 100F});
		}

		mOnColorSeekbarChangeListener.onColorChanged(seekBar, pickerColor,
				fromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (mOnColorSeekbarChangeListener == null) {
			return;
		}
		mOnColorSeekbarChangeListener.onStartTrackingTouch(seekBar);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (mOnColorSeekbarChangeListener == null) {
			return;
		}
		mOnColorSeekbarChangeListener.onStopTrackingTouch(seekBar);
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		// Kept so that init can measure the thumb width.
		mThumb = thumb;
	}

	public Drawable getSeekBarThumb() {
		return mThumb;
	}

	public interface OnColorSeekBarChangeListener {

		public void onColorChanged(SeekBar seekBar, int color,
				boolean fromUser);

		public void onStartTrackingTouch(SeekBar seekBar);

		public void onStopTrackingTouch(SeekBar seekBar);
	}
}
