/*
 * Rounds an image view's corners by clipping each draw to a rounded rectangle that spans the whole
 * view. setCornerRadius changes the radius at run time and triggers a redraw.
 */
package com.synozo.android.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.synozo.android.R;

/**
 * ImageView clipped to a rounded rectangle. The radius starts at the rounded_image_radius dimension.
 */
public class RoundedImageView extends ImageView {
    /**
     * The path and the rect are reused across draws, so onDraw allocates nothing new.
     */
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private float radius;

    public RoundedImageView(Context context) {
        super(context);
        radius = getResources().getDimension(R.dimen.rounded_image_radius);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(R.dimen.rounded_image_radius);
    }

    /**
     * Takes a dimension resource id, as the callers pass (R.dimen.avatar_photo_radius).
     */
    public void setCornerRadius(int dimenId) {
        radius = getResources().getDimension(dimenId);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipPath.reset();
        // The rect spans the full view, padding included.
        rect.set(0, 0, getWidth(), getHeight());
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        // The clip must come before super.onDraw, or the image would be painted with square
        // corners.
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }
}
