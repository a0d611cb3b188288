/*
 * Provides a settings row whose background colour and, optionally, title colour come from the
 * RenvetoPreference XML attributes. Each constructor reads the attributes once through init; the
 * background is then applied to the row view on every bind.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;

public class RenvetoPreference extends Preference {

    /**
     * Keeps the title that was in place before colouring.
     */
    private CharSequence mTitle;

	private int color;
	private int backgroundColor;

    public RenvetoPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    public RenvetoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public RenvetoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


	@Override
	public void onBindView(View view) {
        super.onBindView(view);
        view.setBackgroundColor(backgroundColor);
	}

    private void init(Context context, AttributeSet attrs) {
        // The two trailing zeros mean no default style attribute or style resource is used, so
        // values come only from the XML attributes and the theme.
        TypedArray sa = context.getTheme().obtainStyledAttributes(attrs, R.styleable.RenvetoPreference, 0, 0);
        try {
			// title color (-1 when not set), then background color
			color = sa.getColor(R.styleable.RenvetoPreference_prefTitleColor, -1);
			backgroundColor = sa.getColor(R.styleable.RenvetoPreference_prefBackgroundColor,
					ContextCompat.getColor(getContext(),  R.color.renveto_window_background_color));
            // hasValue is checked rather than comparing color with -1, because -1 is 0xFFFFFFFF,
            // opaque white, a valid colour someone could set.
            if (sa.hasValue(R.styleable.RenvetoPreference_prefTitleColor) && getTitle() != null) {
                mTitle = getTitle();
                // Converting to a plain String drops any existing spans, so the one colour span
                // below covers the whole title.
                String str = mTitle.subSequence(0, mTitle.length()).toString();
                Spannable coloredTitle = new SpannableString(str);
                coloredTitle.setSpan(new ForegroundColorSpan(color), 0, coloredTitle.length(), 0);
                this.setTitle(coloredTitle);
            }
        } finally {
            // In finally so the TypedArray is recycled even if reading the attributes throws.
            sa.recycle();
        }
    }
}
