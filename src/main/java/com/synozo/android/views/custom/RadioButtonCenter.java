package com.synozo.android.views.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.utils.RenvetoTypefaceManager;

/**
 * A TextView whose typeface is taken from the RenvetoTextView attributes: either a generic weight,
 * or a weight combined with emphasized and italic properties
 */
public class RadioButtonCenter extends TextView {


    protected void init() {
        init(null);
    }

    /**
     * A null typeface falls back to the bundled asset font. In edit mode nothing is set, so the
     * layout preview keeps the default TextView font.
     */
    protected void init(Typeface typeface) {
        if (!isInEditMode()) {
            Typeface typefaceToUse;
            if (typeface == null) {
                // We use the default font
                typefaceToUse = Typeface.createFromAsset(
                        getContext().getAssets(),
                        "fonts/Helvetica_0.ttf"
                );
            } else {
                // We use the given typeface
                typefaceToUse = typeface;
            }
            setTypeface(typefaceToUse);
        }
    }

    public RadioButtonCenter(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Typeface typeface;

        if (attributeSet != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.RenvetoTextView);
            // First we look for a typeface id, which already includes weight and italic
            if (a.hasValue(R.styleable.RenvetoTextView_renvetoTypeface)) {
                int typefaceAttr = a.getInt(R.styleable.RenvetoTextView_renvetoTypeface, RenvetoTypefaceManager.Typeface.HELVETICA_REGULAR);
                typeface = RenvetoTypefaceManager.obtainTypeface(context, typefaceAttr);
            } else {
                // Otherwise the font family, text weight and text style attributes are combined
                int fontFamilyAttr = a.getInt(R.styleable.RenvetoTextView_renvetoFontFamily, 0);
                int textWeightAttr = a.getInt(R.styleable.RenvetoTextView_renvetoTextWeight, 0);
                int textStyleAttr = a.getInt(R.styleable.RenvetoTextView_renvetoTextStyle, 0);

                typeface = RenvetoTypefaceManager.obtainTypeface(context, fontFamilyAttr, textWeightAttr, textStyleAttr);
            }
            // Recycle only after all reads, since the TypedArray must not be used afterwards.
            a.recycle();
        } else {
            // With no attributes, HELVETICA_REGULAR is requested, the same value as the fallback for
            // renvetoTypeface.
            typeface = RenvetoTypefaceManager.obtainTypeface(context, RenvetoTypefaceManager.Typeface.HELVETICA_REGULAR);
        }
        init(typeface);
    }


    public RadioButtonCenter(Context context) {
        super(context);
        init();
    }

    /**
     * The attributes go only to super. This constructor and the one-argument one always use the
     * asset font, never RenvetoTextView values.
     */
    public RadioButtonCenter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

}
