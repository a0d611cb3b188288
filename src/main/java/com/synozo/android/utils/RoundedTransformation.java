/*
 * A Picasso transformation that redraws the source into a new ARGB_4444 bitmap of the same size.
 * It draws a rounded rectangle inset by margin and trimmed by widthCrop on the right when direct
 * is 0, or on the left when direct is 1.
 */
package com.synozo.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class RoundedTransformation implements Transformation {

    private final int radius;
    private final int margin;
    private final int direct;

    private int widthCrop;
    
    public RoundedTransformation(final int radius, final int margin, int widthCrop, int direct) {
        this.radius = radius;
        this.margin = margin;
        this.direct = direct;
        this.widthCrop = widthCrop;
    }

    @Override
    public Bitmap transform(final Bitmap source) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        // direct 0 crops on the right side, direct 1 on the left side
        if (direct == 0) {
            // Example: a 200x100 source with margin 5 and widthCrop 20 gives the rect (5, 5, 175,
            // 95).
            final RectF rect = new RectF(margin, margin, source.getWidth() - widthCrop - margin, source.getHeight() - margin);
            canvas.drawRoundRect(rect, radius, radius, paint);
        } else if(direct == 1) {
            // The left edge is widthCrop itself, not margin plus widthCrop, so the same values
            // give (20, 5, 195, 95). Other direct values draw nothing and leave the output
            // transparent.
            final RectF rect = new RectF(widthCrop, margin, source.getWidth() - margin, source.getHeight() - margin);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }

        if (source != output) {
            // Picasso expects the input to be recycled when a different bitmap is returned, and
            // output is always a new bitmap here.
            source.recycle();
        }

        return output;
    }

    @Override
    public String key() {
        // All four parameters are in the key, so Picasso caches results from differently
        // configured instances separately.
        return "rounded(radius=" + radius + ", margin=" + margin + ", widthCrop=" + widthCrop + ", direct=" + direct + ")";
    }

}
