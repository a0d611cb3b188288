/*
 * Shows a preference row whose image view shows a thumbnail of the current wallpaper, or the
 * window background color when no wallpaper path is recorded. Only whether the recorded path is
 * non-empty is checked. The image itself always comes from the file "wallpaper0.jpg" in the
 * thumbnail folder, not from the recorded path. The image is chosen only when the row is created,
 * because onBindView adds nothing to the base binding.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.ImageUtility;

import java.io.File;

public class RenvetoImagePreference extends Preference {

    private TextView descriptionText;
    private int mIconResId;
    private String mSummary;
    private ImageView icon;

    public RenvetoImagePreference(Context context) {
        super(context);
    }

    public RenvetoImagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenvetoImagePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View res = inflater.inflate(R.layout.pref_current_wallpaper_layout, null);
        if (res != null) {
            icon = res.findViewById(R.id.ivIcon);
            ApplicationStateData stateData = ApplicationStateData.getInstance();
            // When no application state exists, the image view keeps whatever its layout gives it.
            if (stateData != null) {
                String wallPaperPath = stateData.getWallpaperPath();
                if (wallPaperPath != null && !wallPaperPath.isEmpty()) {
                    // Drawable.createFromPath returns null when the file is missing or cannot be
                    // decoded; the null check then leaves the background unchanged rather than
                    // failing.
                    Drawable background = Drawable.createFromPath(ImageUtility.getThumbnailPath() + File.separator + "wallpaper0.jpg");
                    if (background != null) {
                        icon.setBackground(background);
                    }
                } else {
                    // A null or empty path counts as having no wallpaper, and the plain window
                    // color stands in its place.
                    icon.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.renveto_window_background_color));
                }
            }
        }
        return res;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
    }
}
