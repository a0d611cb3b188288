/*
 * Shows the image stored at the edit-image path under external storage and lets the user type a
 * caption for the Media passed in the arguments. setArguments must run before onCreateView,
 * because initViews reads the existing caption from that Media into the text box. The image loads
 * asynchronously through Picasso, and onBitmapLoaded fills gpuImageView. The text is handed to
 * onCaptionSetListener when Enter or DPAD centre is pressed.
 */
package com.synozo.android.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.synozo.android.R;
import com.synozo.android.beans.Media;
import com.synozo.android.constants.ApplicationConstants;

import java.io.File;

public class CaptionFragment extends Fragment {

    /**
     * Bundle key that setArguments checks for the Media whose caption is edited.
     */
    public static final String KEY_MEDIA = "KEY_MEDIA";
    private Media mediaToCaption;
    private View rootView;
    private Activity thiz;
    private Bitmap sourceBitmap;
    private ImageView gpuImageView;
    private Button cancel;
    private Button tick;
    private onCaptionSetListener onCaptionSetListener;
    /**
     * Kept in a field because Picasso holds targets only weakly, and a target held only in a local
     * variable could be collected before the bitmap arrives.
     */
    private Target target;
    private EditText captionText;

    /**
     * The Media is taken here rather than in onCreate. If the key is absent, mediaToCaption keeps
     * its previous value, which starts as null.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args.containsKey(KEY_MEDIA))
            mediaToCaption = (Media) args.get(KEY_MEDIA);
    }

    public onCaptionSetListener getOnCaptionSetListener() {
        return onCaptionSetListener;
    }

    public void setOnCaptionSetListener(onCaptionSetListener onCaptionSetListener) {
        this.onCaptionSetListener = onCaptionSetListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_caption, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        // DoodleFragment reads the same path. The NO_CACHE policy below skips Picasso's memory
        // cache, so each visit decodes the file's current content.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.EDIT_IMAGE_PATH);
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                sourceBitmap = bitmap;
                setImage();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // A failed load closes the host activity instead of leaving an empty editor.
                getActivity().finish();
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        Picasso.get()
                .load(file)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);

        gpuImageView = rootView.findViewById(R.id.captionImage);
        captionText = rootView.findViewById(R.id.captionText);
        captionText.setText(mediaToCaption.getCaption());
        captionText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is acted on, so one Enter press, which also sends ACTION_UP,
                // reports the caption once.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            // Returning true consumes Enter and DPAD centre, so the EditText does
                            // not handle them itself. Other keys return false and keep their
                            // normal behaviour.
                            onCaptionSetListener.onCaptionSet(captionText.getText().toString());
                            return true;
                        default:
                            return false;
                    }
                }
                return false;
            }
        });
    }

    private void setImage() {
        gpuImageView.setImageBitmap(sourceBitmap);
    }

}
