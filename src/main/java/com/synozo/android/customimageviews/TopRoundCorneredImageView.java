package com.synozo.android.customimageviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.synozo.android.R;

public class TopRoundCorneredImageView extends ImageView {

    private float margin;
    private boolean topCorners;
    private boolean bottomCorners;

    public TopRoundCorneredImageView(Context context) {
        super(context);
    }

    public TopRoundCorneredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TopRoundCorneredImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only the top corners are rounded; margin is the gap between the
        // edge of the view and the start of the curve.
        topCorners = true; // if true, top corners will be rounded
        bottomCorners = false; // if true, bottom corners will be rounded

        // The radius comes from a dimension resource. getDimensionPixelSize rounds it to whole
        // pixels, so it follows screen density.
        float radius = getResources().getDimensionPixelSize(R.dimen.rounded_image_radius);
        final Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());

        clipPath.addRoundRect(rect,radius, radius, Path.Direction.CW);

        // The flags are passed in the order top-left, top-right, bottom-right, bottom-left.
        canvas.clipPath(
                RoundedRect(margin,
                        margin,
                        getWidth() - margin,
                        getHeight() - margin,
                        radius, radius,
                        topCorners,
                        topCorners,
                        bottomCorners,
                        bottomCorners)
        );

        super.onDraw(canvas);

    }

    /**
     * Builds a rectangle path whose corners are rounded only where the
     * matching flag (top left, top right, bottom right, bottom left) is set.
     */
    public static Path RoundedRect(float left, float top, float right,
                                   float bottom, float rx, float ry, boolean tl, boolean tr,
                                   boolean br, boolean bl) {
        // Negative radii become 0, which gives square corners. Radii larger than half the side are
        // capped so the straight segments never go negative. For example, 100x60 with rx = ry = 40
        // keeps rx at 40, caps ry at 30, and leaves straight lengths of 20 and 0.
        Path path = new Path();
        if (rx < 0)
            rx = 0;
        if (ry < 0)
            ry = 0;
        float width = right - left;
        float height = bottom - top;
        if (rx > width / 2)
            rx = width / 2;
        if (ry > height / 2)
            ry = height / 2;
        float widthMinusCorners = (width - (2 * rx));
        float heightMinusCorners = (height - (2 * ry));

        // start at top right corner...
        path.moveTo(right, top + ry);
        // The outline runs counter-clockwise from the top of the right edge. Each rounded corner
        // is a quadratic curve whose control point is the square corner, so it approximates an arc
        // but is not exact.
        if (tr)
            path.rQuadTo(0, -ry, -rx, -ry);// top right corner
        else {
            path.rLineTo(0, -ry);
            path.rLineTo(-rx, 0);
        }

        // top edge
        path.rLineTo(-widthMinusCorners, 0);
        if (tl)
            path.rQuadTo(-rx, 0, -rx, ry); // top left corner
        else {
            path.rLineTo(-rx, 0);
            path.rLineTo(0, ry);
        }

        // left edge
        path.rLineTo(0, heightMinusCorners);
        if (bl)
            path.rQuadTo(0, ry, rx, ry);// bottom left corner
        else {
            path.rLineTo(0, ry);
            path.rLineTo(rx, 0);
        }

        // bottom
        path.rLineTo(widthMinusCorners, 0);
        if (br)
            path.rQuadTo(rx, 0, rx, -ry); // bottom right corner
        else {
            path.rLineTo(rx, 0);
            path.rLineTo(0, -ry);
        }

        // right edge
        path.rLineTo(0, -heightMinusCorners);

        path.close();

        return path;
    }
}
