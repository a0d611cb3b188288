/*
 * Shows an image file from external storage and lets the user rotate it in quarter turns, then
 * confirm or dismiss the result. Picasso loads the file into a Target, which puts the bitmap in
 * the ImageView. Each rotate click reads the bitmap on screen, rotates a copy and shows that copy,
 * so turns add up. A rotate click also shows the tick and cross buttons and asks the
 * DisabilityListener to disable the top tick and cross. Tick passes the bitmap on screen to the
 * onBitmapSavedListener. Both tick and cross hide the buttons again.
 */
package com.synozo.android.fragments;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.synozo.android.R;
import com.synozo.android.constants.ApplicationConstants;

import java.io.File;

public class RotateFragment extends Fragment {
    /**
     * Replaced by the loaded bitmap, then by the on-screen bitmap before each rotation.
     */
    private Bitmap sourceBitmap;
    /**
     * Rebuilt on every click with one rotation, so turns add up through the image and not through
     * the matrix.
     */
    private Matrix matrix;
    private ImageView gpuImageView;
    private Button tick, cancel, rotate90, rotate270;
    private DisabilityListener disabilityListener;
    private onBitmapSavedListener onBitmapSavedListener;
    private View rootView;
    /**
     * Kept in a field because Picasso holds a Target only weakly; without this reference the load
     * callback could be collected and lost.
     */
    private Target target;

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them.
     */
    public RotateFragment() {
    }

    public void setDisabilityListener(DisabilityListener disabilityListener) {
        this.disabilityListener = disabilityListener;
    }

    public void setOnBitmapSavedListener(onBitmapSavedListener onBitmapSavedListener) {
        this.onBitmapSavedListener = onBitmapSavedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_rotation, container, false);
        initViews();
        rotate270.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before Picasso has delivered the image there is no drawable, and the click does
                // nothing.
                if(gpuImageView.getDrawable() != null) {
                    enableCrossTick();
                    // Both listeners are optional, so each call checks for null.
                    if (disabilityListener != null){
                        disabilityListener.disableTopTickCross();
                    }

                    matrix = new Matrix();
                    // Example: a 400x300 bitmap comes back 300x400; two clicks give a 180 degree
                    // turn.
                    matrix.postRotate(90);
                    sourceBitmap = ((BitmapDrawable) gpuImageView.getDrawable()).getBitmap();

                    // createBitmap sizes the result to the rotated bounds; true turns on filtering
                    // for smoother pixels.
                    Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),matrix, true);
                    gpuImageView.setImageBitmap(rotatedBitmap);
                }
            }
        });
        rotate90.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(gpuImageView.getDrawable() != null) {
                    enableCrossTick();
                    if (disabilityListener != null){
                        disabilityListener.disableTopTickCross();
                    }

                    matrix = new Matrix();
                    // Same steps as the other button, with the opposite direction.
                    matrix.postRotate(-90);
                    sourceBitmap = ((BitmapDrawable) gpuImageView.getDrawable()).getBitmap();

                    Bitmap rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(),matrix, true);
                    gpuImageView.setImageBitmap(rotatedBitmap);
                }
            }
        });
        // Only the buttons are hidden; the bitmap on screen keeps any rotation already applied.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (disabilityListener != null){
                    disabilityListener.enableTopTickCross();
                }
                disableCrossTick();
            }
        });
        tick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Top controls are re-enabled only when someone receives the bitmap.
                if (onBitmapSavedListener!=null){
                    if (disabilityListener != null){
                        disabilityListener.enableTopTickCross();
                    }
                    onBitmapSavedListener.onBitmapSaved(((BitmapDrawable)gpuImageView.getDrawable()).getBitmap());
                }
                // The buttons are hidden whether or not a listener was set.
                disableCrossTick();
            }
        });
        return rootView;
    }

    private void initViews() {
        // The path is the external storage root with the constant suffix appended.
        File imgFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.EDIT_IMAGE_PATH);
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                sourceBitmap = bitmap;
                setImage();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // The fragment may already be detached, in which case there is no activity to
                // close.
                if (getActivity() != null) {
                    getActivity().finish();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };
        // With NO_CACHE the memory cache is not read, so the bitmap arrives in a later callback,
        // after the views below are bound.
        Picasso.get().load(imgFile).memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        gpuImageView = rootView.findViewById(R.id.imageEditingView);
        matrix = new Matrix();
        rotate90 = rootView.findViewById(R.id.rotate90);
        rotate270 = rootView.findViewById(R.id.rotate270);
        cancel = rootView.findViewById(R.id.crossBtn);
        tick = rootView.findViewById(R.id.tickBtn);
    }

    /**
     * Called on the first rotation so the user can confirm or dismiss it.
     */
    private void enableCrossTick(){
        cancel.setVisibility(View.VISIBLE);
        tick.setVisibility(View.VISIBLE);
    }

    private void disableCrossTick(){
        // INVISIBLE keeps the buttons' layout space, so the views around them don't shift.
        cancel.setVisibility(View.INVISIBLE);
        tick.setVisibility(View.INVISIBLE);
    }

    private void setImage(){
        gpuImageView.setImageBitmap(sourceBitmap);
    }


}
