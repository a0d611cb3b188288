/*
 * Loads an image file from a fixed path under external storage and shows it in a GPUImageView,
 * with a horizontal strip of filtered previews below it. Picasso decodes the file, and the load
 * callback stores the full-size bitmap, makes a small copy, renders one preview per entry of
 * Filter.getFilters() and fills the adapter. Tapping a preview applies that filter to the editing
 * view. If a save listener is set, the filtered image is captured on a worker thread and passed to
 * it, and a DisabilityListener, if set, is told to enable the top tick and cross. The bitmaps and
 * the adapter exist only once the load has succeeded.
 */
package com.synozo.android.fragments;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.devsmart.android.ui.HorizontalListView;
import com.gpulib.gpuinstalib.beans.Filter;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.synozo.android.R;
import com.synozo.android.adpaters.ImageFiltersListAdapter;
import com.synozo.android.beans.Media;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.utils.LogUtility;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;

public class ImageEffectsFragment extends Fragment implements OptionListener {
    public static final int REQUEST_CODE_MEDIA_TO_EDIT = 41000;
    private static final String TAG = ImageEffectsFragment.class.getCanonicalName();
    private onBitmapSavedListener onBitmapSavedListener;
    private View rootView;
    private GPUImageView gpuImageView;
    private HorizontalListView effectsGallery;
    private Media mediaToEdit;
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private ImageFiltersListAdapter effectsAdapter;
    /**
     * Holds a strong reference to the Picasso target, because Picasso keeps targets only weakly
     * and an unreferenced target could be collected before its callback runs.
     */
    private Target target;
    /**
     * True from onCreateView until onPause, and onOptionSelect checks it.
     */
    private boolean activeFragment;

    private DisabilityListener disabilityListener;

    public onBitmapSavedListener getOnBitampSavedListener() {
        return onBitmapSavedListener;
    }

    public void setOnBitmapSavedListener(onBitmapSavedListener onBitmapSavedListener) {
        this.onBitmapSavedListener = onBitmapSavedListener;
    }

    public void setDisabilityListener(DisabilityListener disabilityListener) {
        this.disabilityListener = disabilityListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        rootView = inflater.inflate(R.layout.fragment_image_effects, container, false);
        initViews();
        activeFragment = true;
        return rootView;
    }

    /**
     * Initialize Views
     */
    private void initViews() {
        // Reads the Media passed to the host activity under the extra key "id"; if the extra is
        // missing, the value is null.
        mediaToEdit = (Media) getActivity().getIntent().getSerializableExtra("id");

        gpuImageView = (GPUImageView) rootView.findViewById(R.id.imageEditingView);

        effectsGallery = (HorizontalListView) rootView.findViewById(R.id.effectsGallery);
        // The gallery has no adapter until onBitmapLoaded runs, so these clicks only arrive after
        // effectsAdapter, sourceBitmap and scaledBitmap are set.
        effectsGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Filter filter = effectsAdapter.getItem(i);
                // A new filter instance is built from the chosen type on every tap, not reused
                // from the thumbnail pass.
                gpuImageView.setFilter(ImageFiltersListAdapter.createFilterForType(getActivity(), filter.getFilterType()));
                gpuImageView.requestRender();
                if (null != onBitmapSavedListener) {
                    // GPUImageView.capture waits for a render and can throw InterruptedException,
                    // so it runs on a new thread; the listener is therefore called on that worker
                    // thread, not the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The capture uses the source size, not the on-screen size, so a
                                // 3000x2000 source yields a 3000x2000 result.
                                onBitmapSavedListener.onBitmapSaved(gpuImageView.capture(sourceBitmap.getWidth(), sourceBitmap.getHeight()));
                            } catch (InterruptedException e) {
                                LogUtility.error(TAG, e);
                            }
                        }
                    }).start();
                }
                if (null != disabilityListener) {
                    disabilityListener.enableTopTickCross();
                }
            }
        });

        // EDIT_IMAGE_PATH is appended without a separator, so any slash has to come from the
        // constant itself.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + ApplicationConstants.EDIT_IMAGE_PATH);

        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The load can end after the fragment left its activity; then nothing is shown.
                if (!isAdded()) {
                    return;
                }
                // The full-size bitmap is kept for the editing view and for the capture size used
                // on each filter tap.
                sourceBitmap = bitmap;
                int props = getResources().getDimensionPixelSize(R.dimen.effects_thumbnail_width);
                int propsHeight = getResources().getDimensionPixelSize(R.dimen.effects_thumbnail_height);
                int width = sourceBitmap.getWidth();
                int height = sourceBitmap.getHeight();
                // If either side is too large, the image is scaled to exactly the thumbnail width
                // and height, without keeping the aspect ratio and without filtering. With 100x100
                // thumbnail dimensions, a 4000x3000 image becomes 100x100, while an 80x60 image is
                // used as it is.
                if (width > props || height > propsHeight) {
                    scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, props, propsHeight, false);
                } else {
                    scaledBitmap = sourceBitmap;
                }
                // The adapter must exist before setFilterThumbs, because that method stores the
                // thumbnail list into it.
                effectsAdapter = new ImageFiltersListAdapter(getActivity(), scaledBitmap);
                setFilterThumbs();
                effectsGallery.setAdapter(effectsAdapter);
                setImage();
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // A failed load closes the whole host activity, if it is still attached.
                if (isAdded()) {
                    getActivity().finish();
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // NO_CACHE skips the memory-cache lookup, so a file rewritten at the same path is decoded
        // again instead of being served from an earlier load.
        Picasso.get()
                .load(file)
                .memoryPolicy(MemoryPolicy.NO_CACHE)
                .into(target);
    }

    /**
     * method used to create filters bitmaps and set them to gallery
     */
    private void setFilterThumbs() {
        // Runs inside the Picasso callback, which Picasso delivers on the main thread. Each filter
        // gets its own GPUImage, and each thumbnail is added in the order of Filter.getFilters().
        ArrayList<Bitmap> thumbnails = new ArrayList<>();
        for (Filter filter : Filter.getFilters()) {
            GPUImageFilter gpuImageFilter = ImageFiltersListAdapter.createFilterForType(getActivity(), filter.getFilterType());
            GPUImage gpuImage = new GPUImage(getActivity());
            gpuImage.setFilter(gpuImageFilter);
            gpuImage.setImage(scaledBitmap);
            // Renders the small copy offscreen with the filter applied; the view is never touched
            // here.
            Bitmap resultBitmap = gpuImage.getBitmapWithFilterApplied(scaledBitmap);
            thumbnails.add(resultBitmap);
        }
        effectsAdapter.setBitmapList(thumbnails);
    }

    /**
     * method used to set the source image on the editing view in a background thread
     */
    private void setImage() {
        // The scale type and the full-size bitmap are handed to the editing view from a new thread
        // rather than from the load callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                gpuImageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
                gpuImageView.setImage(sourceBitmap);
            }
        }).start();
    }

    @Override
    public void onOptionSelect(int id) {
        // Selections that arrive after onPause are ignored.
        if (!activeFragment) {
            return;
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cleared here and set again only when onCreateView rebuilds the view.
        activeFragment = false;
    }
}
