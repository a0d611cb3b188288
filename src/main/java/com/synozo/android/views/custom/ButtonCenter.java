/*
 * Draws an extra drawable, taken from a layout attribute, on top of a button's normal rendering
 * and places it by the button's own gravity. The constructor reads the drawable once, and onDraw
 * positions and paints it on every draw.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatButton;

import com.synozo.android.R;

public class ButtonCenter extends AppCompatButton {
    Drawable buttonDrawable;

    public ButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
            // The centerDrawable attribute of R.styleable.CompoundButton is read as a drawable.
            // Without it the field stays null and only the plain button is drawn.
            if (a.hasValue(R.styleable.CompoundButton_centerDrawable)) {
                buttonDrawable = a.getDrawable(R.styleable.CompoundButton_centerDrawable);
            }
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (buttonDrawable != null) {
            // Matching the view's drawable state lets a state-list drawable follow pressed or
            // focused states.
            buttonDrawable.setState(getDrawableState());

            // Only CENTER_VERTICAL and BOTTOM move it; any other vertical gravity leaves top at 0.
            // Bottom placement ignores padding: height 48 with drawable 24 gives top 24.
            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int horizontalGravity = getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK;
            final int buttonHeight = buttonDrawable.getIntrinsicHeight();
            final int buttonWidth = buttonDrawable.getIntrinsicWidth();

            int buttonLeft = 0;
            int buttonTop = 0;

            switch (verticalGravity) {
                case Gravity.CENTER_VERTICAL:
                    buttonTop = (getHeight() - buttonHeight) / 2;
                    break;

                case Gravity.BOTTOM:
                    buttonTop = getHeight() - buttonHeight;
                    break;
            }

            // Centering uses the full width and ignores padding: width 100 and drawable 24 give
            // left 38. RIGHT subtracts the right padding; an unmatched gravity leaves left at 0.
            switch (horizontalGravity) {
                case Gravity.CENTER_HORIZONTAL:
                    buttonLeft = (getWidth() - buttonWidth) / 2;
                    break;

                case Gravity.RIGHT:
                    buttonLeft = getWidth() - buttonWidth - getPaddingRight();
                    break;

                case Gravity.LEFT:
                    // With width 24 and left padding 8, the drawable starts at x = 8, at the
                    // left padding.
                    buttonLeft = getPaddingLeft();
                    break;
            }
            buttonDrawable.setBounds(buttonLeft, buttonTop, buttonLeft + buttonWidth, buttonTop + buttonHeight);
            // Drawn after super.onDraw, so it sits above the text and background.
            buttonDrawable.draw(canvas);
        }
    }


}
