/*
 * Implements a settings row that replaces the standard preference view with a custom layout
 * showing the summary text, such as version information, in its tvVersion field. The view is built
 * in onCreateView and the summary is copied into it there.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;

public class RenvetoVersionPreference extends Preference {

    private String mSummary;
    private int mIconResId;
    
    private ImageView icon;
    private TextView descriptionText;

	public RenvetoVersionPreference(Context context) {
        super(context);
    }

    public RenvetoVersionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenvetoVersionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The default view is built but discarded; the inflated custom layout is returned instead.
		super.onCreateView(parent);

		LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so layout parameters on the layout's root element are not
		// applied.
		View view = li.inflate(R.layout.pref_about_version_layout,
				null); // custom layout

		if (view != null) {
			descriptionText = view.findViewById(R.id.tvVersion);

			// The summary is read only here, when the view is created; onBindView only runs the
			// default binding.
			descriptionText.setText(getSummary());

		}
		return view;
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);

	}

}
