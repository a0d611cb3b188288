package com.synozo.android.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Doodle canvas of DoodleFragment: shows the image and draws finger strokes over it. In paint mode
 * a stroke uses the paint colour and stroke width; in eraser mode it paints the original bitmap
 * (setBitmap) back, with the eraser width. The drawing cache holds image and strokes together.
 */
public class PaintView extends ImageView {
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    private Path currentPath;
    private boolean painting = true;
    private int paintColor = Color.BLACK;
    private int strokeWidth = 5;
    private int strokeWidthEraser = 5;
    private Bitmap bitmap;
    private onDoodleStartedListener onDoodleStartedListener;

    public PaintView(Context context) {
        super(context);
        setDrawingCacheEnabled(true);
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDrawingCacheEnabled(true);
    }

    public boolean isPainting() {
        return painting;
    }

    /** true draws with the paint colour, false erases. */
    public void setPainting(boolean painting) {
        this.painting = painting;
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    public void setStrokeWidth(int width) {
        strokeWidth = width;
    }

    public void setStrokeWidthEraser(int width) {
        strokeWidthEraser = width;
    }

    /** The unpainted image that the eraser restores. */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setOnDoodleStartedListener(onDoodleStartedListener listener) {
        onDoodleStartedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!painting && bitmap == null)
                    return false;
                currentPath = new Path();
                currentPath.moveTo(x, y);
                paths.add(currentPath);
                paints.add(newStrokePaint());
                if (onDoodleStartedListener != null)
                    onDoodleStartedListener.onDoodleStarted();
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (currentPath == null)
                    return false;
                currentPath.lineTo(x, y);
                if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    currentPath = null;
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    private Paint newStrokePaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (painting) {
            paint.setColor(paintColor);
            paint.setStrokeWidth(strokeWidth);
        } else {
            // The shader maps the bitmap where the ImageView draws it: bitmap pixels to the
            // drawable's bounds, then the image matrix and the padding.
            paint.setStrokeWidth(strokeWidthEraser);
            Matrix m = new Matrix();
            Drawable d = getDrawable();
            if (d != null) {
                Rect b = d.getBounds();
                m.setScale((float) b.width() / bitmap.getWidth(), (float) b.height() / bitmap.getHeight());
                m.postTranslate(b.left, b.top);
                m.postConcat(getImageMatrix());
            }
            m.postTranslate(getPaddingLeft(), getPaddingTop());
            BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(m);
            paint.setShader(shader);
        }
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++)
            canvas.drawPath(paths.get(i), paints.get(i));
    }
}
