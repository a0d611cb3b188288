/*
 * Picasso transformation that reshapes a bitmap. It first paints an opaque mask on a transparent
 * canvas: a rounded rectangle plus a small curved tail in the WIDTH_CROP strip at the right or
 * left edge. It then draws the source through that mask with SRC_IN, so only the masked pixels
 * survive. The key combines all three constructor values, so Picasso caches each variant
 * separately.
 */
package com.synozo.android.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class ClipTransformation implements Transformation {

	private final int margin;
	private final int radius;
	
	private final int direct;
	
	public static final int DIRECTION_RIGHT = 0 ;
	
	public static final int DIRECTION_LEFT = 1 ;

	/**
	 * Width in pixels of the side strip next to the rounded rectangle, where the tail is drawn.
	 * For a 200-wide bitmap facing right, the rectangle ends at x=185.
	 */
	public static final int WIDTH_CROP = 15 ;

	public ClipTransformation(int radius, int margin, int direct) {
		this.radius = radius;
		this.margin = margin;
		this.direct = direct;
	}
	
	@Override
	public Bitmap transform(Bitmap source) {
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(output);
	    
		Paint paint = new Paint();
        Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
	    
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        if(direct == DIRECTION_RIGHT) {
        	// The rectangle is inset by margin on the top, left and bottom. For a 200x100 source
        	// with margin 4 it spans (4,4) to (185,96), and the tail path starts at (183,88) and
        	// curves out to x=198 near the bottom corner.
        	RectF rectF = new RectF(margin, margin, source.getWidth() - WIDTH_CROP, source.getHeight() - margin);
        	canvas.drawRoundRect(rectF, radius, radius, paint);
        	Path path = new Path();
        	path.moveTo(source.getWidth() - WIDTH_CROP - 2, source.getHeight() - 12);
        	path.quadTo(source.getWidth() - WIDTH_CROP + 1, source.getHeight() - 10, source.getWidth() - 2, source.getHeight() - 7);
        	path.quadTo(source.getWidth(), source.getHeight() - 10, source.getWidth() - 2, source.getHeight() - 12);
        	path.quadTo(source.getWidth() - 10, source.getHeight() - 20, source.getWidth() - WIDTH_CROP - 2, source.getHeight() - 35);
        	canvas.drawPath(path, paint);
        }
        else if(direct == DIRECTION_LEFT) {
        	RectF rectF = new RectF(WIDTH_CROP, margin, source.getWidth(), source.getHeight());
        	canvas.drawRoundRect(rectF, radius, radius, paint);
        	Path path = new Path();
        	path.moveTo(WIDTH_CROP + 2, source.getHeight() - 12);
        	path.quadTo(WIDTH_CROP - 1, source.getHeight() - 10, WIDTH_CROP - 13, source.getHeight() - 7);
        	path.quadTo(WIDTH_CROP - 15, source.getHeight() - 10, WIDTH_CROP - 13, source.getHeight() - 12);
        	path.quadTo(WIDTH_CROP - 5, source.getHeight() - 20, WIDTH_CROP + 2, source.getHeight() - 35);
        	canvas.drawPath(path, paint);
        }

        // SRC_IN keeps source pixels only where the mask drawn above is opaque, so everything
        // outside it stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        
        // Picasso expects a transformation that returns a new bitmap to recycle its input.
        if (source != output) {
            source.recycle();
        }
        
        return output;
	}

	@Override
	public String key() {
		return "clip(radius=" + radius + ", margin=" + margin + ", direct=" + direct + ")";
	}

}
