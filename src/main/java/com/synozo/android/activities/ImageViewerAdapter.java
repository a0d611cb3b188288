/*
 * Builds one page per Media item on demand: instantiateItem inflates the page layout, starts an
 * asynchronous image load and adds the page to the pager, and destroyItem removes it again. The
 * pager keeps the page view itself as its key object, which is why isViewFromObject compares by
 * identity. The callback is read when a tap or a failed load happens, not when the page is built,
 * so it can be set or replaced after pages already exist.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.synozo.android.R;
import com.synozo.android.beans.Media;
import com.synozo.android.utils.ImageLoaderUtils;

import java.util.ArrayList;

/**
 * Pages of the chat media viewer: each page shows one photo (or a video's thumbnail) from the
 * local files. Taps and failed loads go to the callback.
 */
public class ImageViewerAdapter extends PagerAdapter {

    public interface ImageViewerAdapterCallback {
        void rowClicked(int position, View view);

        void imageLoadFailed(int position, View view);
    }

    private final Activity activity;
    private final ArrayList<Media> mediaList;
    private ImageViewerAdapterCallback callback;

    public ImageViewerAdapter(Activity activity, ArrayList<Media> mediaList) {
        this.activity = activity;
        this.mediaList = mediaList;
    }

    public void setCallback(ImageViewerAdapterCallback callback) {
        this.callback = callback;
    }

    public Media getItem(int position) {
        return mediaList.get(position);
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        View itemView = LayoutInflater.from(activity).inflate(R.layout.image_viewer_detail, container, false);
        final ImageView imageViewer = (ImageView) itemView.findViewById(R.id.imageViewer);
        Media media = mediaList.get(position);
        String path = media.getFileType() == Media.FileTypes.VIDEO ? media.getThumbnailPath() : media.getRelativePath();
        ImageLoaderUtils.getImageLoader(activity).displayImage("file://" + path, imageViewer,
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        if (callback != null) {
                            callback.imageLoadFailed(position, view);
                        }
                    }
                });
        imageViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (callback != null) {
                    callback.rowClicked(position, view);
                }
            }
        });
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem returned for that position.
        container.removeView((View) object);
    }
}
