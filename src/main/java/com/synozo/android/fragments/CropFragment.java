/*
 * On first creation the fragment sends the image at the edit path to the crop activity and asks it
 * to write the result to crop.jpg in the app's cache; meanwhile its own view shows the uncropped
 * image. The crop comes back through onActivityResult, which decodes it, puts it into the view and
 * passes it on. Both listeners must be set before the crop screen returns, or the crop is shown
 * but not handed over.
 */
package com.synozo.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.synozo.android.constants.ApplicationConstants;

import java.io.File;

/**
 * Crops the image at the edit path with android-crop's crop screen, opened when the fragment is
 * created; the cropped image is shown and handed to the saved listener.
 */
public class CropFragment extends Fragment implements OptionListener {

    private DisabilityListener disabilityListener;
    private onBitmapSavedListener onBitmapSavedListener;
    private ImageView imageView;
    private File cropFile;

    public void setDisabilityListener(DisabilityListener disabilityListener) {
        this.disabilityListener = disabilityListener;
    }

    public void setOnBitmapSavedListener(onBitmapSavedListener onBitmapSavedListener) {
        this.onBitmapSavedListener = onBitmapSavedListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set on every creation, restored ones too, so onActivityResult still has its fallback
        // after the fragment is recreated.
        cropFile = new File(getActivity().getCacheDir(), "crop.jpg");
        // A restored fragment skips this step, so the crop screen is not opened a second time.
        if (savedInstanceState == null) {
            // The crop screen's own contract: the source as data, the target under "output".
            Intent intent = new Intent(getActivity(), CropImageActivity.class)
                    .setData(Uri.fromFile(new File(editImagePath())))
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile));
            startActivityForResult(intent, Crop.REQUEST_CROP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(getActivity());
        // decodeFile yields null for a missing or unreadable file, which leaves the view empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(editImagePath()));
        return imageView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // A cancelled crop, or a result for another request, changes nothing.
        if (requestCode != Crop.REQUEST_CROP || resultCode != Activity.RESULT_OK) {
            return;
        }
        Uri output = Crop.getOutput(result);
        // The path that the crop screen reports comes first; without one, the file passed as
        // EXTRA_OUTPUT is read.
        Bitmap cropped = BitmapFactory.decodeFile((output != null ? output : Uri.fromFile(cropFile)).getPath());
        // An unreadable output is dropped with no display change and no callback.
        if (cropped == null) {
            return;
        }
        if (imageView != null) {
            imageView.setImageBitmap(cropped);
        }
        // The tick and cross are enabled only when there is a listener to receive the crop, and
        // before it is passed on.
        if (onBitmapSavedListener != null) {
            if (disabilityListener != null) {
                disabilityListener.enableTopTickCross();
            }
            onBitmapSavedListener.onBitmapSaved(cropped);
        }
    }

    private static String editImagePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + ApplicationConstants.EDIT_IMAGE_PATH;
    }

    @Override
    public void onOptionSelect(int id) {
        // The crop is handed over as soon as the crop screen returns; nothing is pending here.
    }
}
