/*
 * A list preference that paints its row in the window background color on every bind and offers
 * show() so that code can open its choice dialog.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;

public class RenvetoListPreference extends ListPreference {

    public RenvetoListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenvetoListPreference(Context context) {
        super(context);
    }

    public void onBindView(View view) {
        super.onBindView(view);
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.renveto_window_background_color));
    }

    /**
     * Opens the choice dialog with no saved state bundle, just as a tap on the row would.
     */
    public void show() {
        showDialog(null);
    }
}
