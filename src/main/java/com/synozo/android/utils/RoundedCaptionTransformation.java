/*
 * A Picasso transformation that redraws the source into a new ARGB_4444 bitmap of the same size,
 * as a rounded rectangle inset by margin, and then recycles the source. widthCrop is fixed at 0
 * and heightCrop is not stored.
 */
package com.synozo.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedCaptionTransformation implements Transformation {

    private final int radius;
    private final int margin;
    private final int direct;

    private int widthCrop;

    public RoundedCaptionTransformation(final int radius, final int margin, int heightCrop, int direct) {
        this.radius = radius;
        this.margin = margin;
        this.direct = direct;
        this.widthCrop = 0;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // CLAMP samples the source at the same coordinates, so the image is not scaled; pixels
        // outside the rectangle stay transparent.
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        // direct 0 crops on the right side, direct 1 on the left side
        if (direct == 0) {
            // Example: a 100x80 source with margin 4 gives the rect (4, 4, 96, 76).
            final RectF rect = new RectF(margin, margin, source.getWidth() - widthCrop - margin, source.getHeight() - margin);
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else if(direct == 1) {
            // The left edge is widthCrop, which is 0 here, so the same source gives (0, 4, 96,
            // 76). Any direct other than 0 or 1 draws nothing and leaves the output transparent.
            final RectF rect = new RectF(widthCrop, margin, source.getWidth() - margin, source.getHeight() - margin);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        if (source != output) {
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // Every field is in the key, so Picasso caches differently configured instances
        // separately.
        return "rounded_caption(radius=" + radius + ", margin=" + margin + ", widthCrop=" + widthCrop + ", direct=" + direct + ")";
    }

}
