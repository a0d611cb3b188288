/*
 * Shows a preference row from a custom layout that displays the preference's summary as text and,
 * only when an icon is set, that icon. onCreateView builds the row once and fills both the text
 * and the icon. onBindView writes the summary again on every bind, so a changed summary shows up
 * whenever the row is redrawn.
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

public class RenvetoDescriptionPreference extends Preference {

    private TextView descriptionText;
    private int mIconResId;
    private String mSummary;
    private ImageView icon;

    public RenvetoDescriptionPreference(Context context) {
        super(context);
    }

    public RenvetoDescriptionPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenvetoDescriptionPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The base view is created but not used; the row returned is the inflated custom layout.
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the layout_* attributes on the layout's root are not
        // applied.
        View res = inflater.inflate(R.layout.pref_backup_message_layout, null);
        if (res != null) {
            descriptionText = res.findViewById(R.id.tvDescription);
            descriptionText.setText(this.getSummary());
            icon = res.findViewById(R.id.ivIcon);
            // The icon starts hidden and is shown only when getIcon returns a drawable, so a
            // preference without an icon leaves no empty space.
            icon.setVisibility(View.GONE);
            if (this.getIcon() != null) {
                icon.setImageDrawable(this.getIcon());
                icon.setVisibility(View.VISIBLE);
            }
        }
        return res;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        // The lookup finds nothing when the bound view is not this layout; in that case the text
        // is left alone.
        TextView boundText = view.findViewById(R.id.tvDescription);
        if (boundText != null) {
            descriptionText = boundText;
            boundText.setText(this.getSummary());
        }
    }
}
