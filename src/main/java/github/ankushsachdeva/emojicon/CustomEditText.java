/*
 * An EditText that remembers its compound drawables and reports taps on them through a
 * DrawableClickListener. setCompoundDrawables keeps each non-null drawable in a field, and
 * onTouchEvent checks ACTION_DOWN points against them in the order bottom, top, left, right.
 * Bottom and top hits notify the listener but still pass the event to EditText. Left and right
 * hits use a widened tap area, and when a listener is set they rewrite the event to ACTION_CANCEL
 * and return false instead of passing it on.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class CustomEditText extends EditText {
    private int mHeight;
    /**
     * Coordinates of the latest ACTION_DOWN, truncated to whole pixels.
     */
    int actionX;
    int actionY;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /* CompoundDrawables (from TextView) contains the 4 compound drawbles
    * in the order [left, top, right, bottom] corresponding to the diagram bellow.
     *
     * ---------------
     * |     | top |   |
     * ---------------
     * | left|     |right|
     * ---------------
     * |    |bottom|   |
     * ---------------
     *
     */

    private Drawable drawableBottom;
    private Drawable drawableTop;
    private Drawable drawableLeft;
    private Drawable drawableRight;

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // A null argument leaves the previously stored drawable in place, so it is still
        // hit-tested; only the call to super changes what is drawn.
        if (left != null) {
            drawableLeft = left;
        }
        if (right != null) {
            drawableRight = right;
        }
        if (top != null) {
            drawableTop = top;
        }
        if (bottom != null) {
            drawableBottom = bottom;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            actionX = (int) event.getX();
            actionY = (int) event.getY();
            // The touch point is compared directly with the drawable's bounds; the first drawable
            // hit in order wins.
            if (drawableBottom != null && drawableBottom.getBounds().contains(actionX, actionY)) {
                if (clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.BOTTOM);
                }
                return super.onTouchEvent(event);
            }
            if (drawableTop != null && drawableTop.getBounds().contains(actionX, actionY)) {
                if (clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.TOP);
                }
                return super.onTouchEvent(event);
            }
            if (drawableLeft != null) {
                Rect bounds = null;
                bounds = drawableLeft.getBounds();
                // density converts dp to pixels: at density 2.0, extraTapArea = (int)(26 + 0.5) =
                // 26 px.
                final float scale = getResources().getDisplayMetrics().density;

                // extra tap area of 13dp in pixels
                int extraTapArea = (int) (scale * 13f + 0.5);

                int x, y;

                // Outside the bounds, the point is moved up and left by extraTapArea: a touch at
                // (30, 40) with 26 px gives (4, 14), then y drops to 4 because x is smaller. A
                // coordinate that would reach zero or below keeps its original value.
                if (!bounds.contains(actionX, actionY)) {

                    // shift the touch point towards the drawable to widen its tap area
                    x = actionX - extraTapArea;
                    y = actionY - extraTapArea;

                    if (x <= 0) {
                        x = actionX;
                    }
                    if (y <= 0) {
                        y = actionY;
                    }
                    if (x < y) {
                        y = x;
                    }
                } else {
                    x = actionX;
                    y = actionY;
                }
                if (bounds.contains(x, y) && clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
                    // Returning false without calling super keeps the tap from reaching EditText's
                    // own handling.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }
            }

            if (drawableRight != null) {
                Rect bounds = null;
                bounds = drawableRight.getBounds();

                int x, y;
                // Here the extra area is a fixed 13 px, not converted from dp as on the left.
                int extraTapArea = 13;

                // map the touch point relative to the right edge, widened by the extra tap area
                x = getWidth() - (actionX + extraTapArea);
                y = actionY - extraTapArea;

                if (x <= 0) {
                    x = x + extraTapArea;
                }
                if (y <= 0) {
                    y = actionY;
                }

                if (bounds.contains(x, y) && clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }
            }
        }

        // Other actions, and a DOWN that hit no drawable or found no listener, get normal EditText
        // handling.
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        drawableRight = null;
        drawableBottom = null;
        drawableLeft = null;
        drawableTop = null;
        super.finalize();
    }

    /**
     * Null until setDrawableClickListener is called; while null, no tap is reported and every
     * event reaches EditText.
     */
    private DrawableClickListener clickListener;

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;

    }

}
