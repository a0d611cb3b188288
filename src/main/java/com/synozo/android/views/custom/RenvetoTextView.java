/*
 * A TextView that sets its typeface when constructed. The attribute-set constructor picks one from
 * styled attributes through RenvetoTypefaceManager, while the other two constructors load a
 * Helvetica font bundled in assets. init applies the chosen typeface, falling back to that asset
 * font when none is given, and does nothing in the layout editor.
 */
package com.synozo.android.views.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.utils.RenvetoTypefaceManager;

/**
 * TextView that applies a typeface chosen through its styled attributes.
 */
public class RenvetoTextView extends TextView {

    protected void init() {
        init(null);
    }

    /**
     * Skipped in edit mode, so layout previews keep the default font and load no assets; a null
     * typeface, including a null from RenvetoTypefaceManager, falls back to fonts/Helvetica_0.ttf.
     */
    protected void init(Typeface typeface) {

        if (!isInEditMode()) {
            if (typeface == null) {
                typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/Helvetica_0.ttf");
            }

            setTypeface(typeface);
        }
    }


    public RenvetoTextView(Context context, final AttributeSet attrs) {
        super(context, attrs);

        Typeface typeface = null;

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RenvetoTextView);

            // renvetoTypeface picks a typeface directly, defaulting to HELVETICA_REGULAR. Otherwise
            // font family, text weight and text style are passed in that order, with the font family
            // defaulting to Typeface.NORMAL.
            if (a.hasValue(R.styleable.RenvetoTextView_renvetoTypeface)) {
                typeface = RenvetoTypefaceManager.obtainTypeface(context,
                        a.getInt(R.styleable.RenvetoTextView_renvetoTypeface, RenvetoTypefaceManager.Typeface.HELVETICA_REGULAR));
            } else {
                typeface = RenvetoTypefaceManager.obtainTypeface(context,
                        a.getInt(R.styleable.RenvetoTextView_renvetoFontFamily, Typeface.NORMAL),
                        a.getInt(R.styleable.RenvetoTextView_renvetoTextWeight, 0),
                        a.getInt(R.styleable.RenvetoTextView_renvetoTextStyle, 0));
            }

            // Returns the TypedArray to the system once its values are read.
            a.recycle();
        } else {
            // Without an attribute set the HELVETICA_REGULAR typeface is requested.
            typeface = RenvetoTypefaceManager.obtainTypeface(context, RenvetoTypefaceManager.Typeface.HELVETICA_REGULAR);
        }

        init(typeface);
    }

    public RenvetoTextView(Context context) {
        super(context);
        init();
    }

    /**
     * The typeface here ignores attrs and comes from the asset font.
     */
    public RenvetoTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

}
