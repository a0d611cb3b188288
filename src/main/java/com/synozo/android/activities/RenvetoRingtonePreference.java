/*
 * Implements a ringtone picker preference whose row uses the app's window background colour
 * instead of the default.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.preference.RingtonePreference;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;

public class RenvetoRingtonePreference extends RingtonePreference {

	public RenvetoRingtonePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RenvetoRingtonePreference(Context context) {
		super(context);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// Set on every bind, so each row view gets the colour again when it is bound.
		view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.renveto_window_background_color));
	}

}
