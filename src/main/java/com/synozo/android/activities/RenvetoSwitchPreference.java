/*
 * Implements a checkbox preference that shows a custom switch widget and paints its row with the
 * app's window background colour. Every constructor goes through init, so the widget layout is set
 * before any row view is created.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;

public class RenvetoSwitchPreference extends CheckBoxPreference {

	public RenvetoSwitchPreference(Context context, AttributeSet attrs,
								 int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	public RenvetoSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public RenvetoSwitchPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RenvetoSwitchPreference(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Must run before the view is built, because the widget layout resource is used when the
		// row view is created.
		setWidgetLayoutResource(R.layout.custom_preference_widget_switch);
	}

	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		// Applied on every bind, so each row view bound to this preference gets the window
		// background colour.
		view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.renveto_window_background_color));
	}
}
