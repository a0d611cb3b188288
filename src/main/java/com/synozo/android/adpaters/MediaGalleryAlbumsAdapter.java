/*
 * Shows a grid of media albums, each with its name, item count and a preview image. Tapping a
 * preview starts the selection gallery for a result, passing the album's display name and media
 * type in a serialized map and forwarding the flag string. Video albums preview the first entry of
 * a video thumbnail lookup, and other albums preview the album's own path. The constructor needs
 * an Activity context and clears the image loader's caches.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.synozo.android.R;
import com.synozo.android.activities.ImageAddingActivity;
import com.synozo.android.activities.MultiOrSingleSelectGalleryActivity;
import com.synozo.android.beans.MediaBucket;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.checkableimageview.CheckableImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaGalleryAlbumsAdapter extends BaseAdapter {

    private static final String TAG = MediaGalleryAlbumsAdapter.class.getCanonicalName();


    /**
     * Replaced by reference through setItemList and emptied in place by clear.
     */
    private ArrayList<MediaBucket> data = new ArrayList<>();

    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    private Map<String, Serializable> extras = new HashMap<String, Serializable>();

    /**
     * Held strongly and cast to Activity in the constructor and on every tap.
     */
    private Context mContext;
    private String flag;
    private String jitid;

    public MediaGalleryAlbumsAdapter(Context context, ImageLoader imageLoader) {
        this.mContext = context;
        this.imageLoader = imageLoader;
        // Throws ClassCastException if the context is not an Activity.
        inflater = ((Activity) mContext).getLayoutInflater();
        clearCache();
    }

    /**
     * Adopts the caller's list without copying it and does not refresh the grid.
     */
    public void setItemList(ArrayList<MediaBucket> list) {
        data = list;
    }

    /**
     * Clears both caches of the loader passed in, which also affects any other user of it.
     */
    public void clearCache() {
        imageLoader.clearDiscCache();
        imageLoader.clearMemoryCache();
    }

    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_album_thumbnail_view, parent, false);
            holder = new ViewHolder();
            holder.imgView = (CheckableImageView) convertView.findViewById(R.id.image_view);
            holder.videoTag = (LinearLayout) convertView.findViewById(R.id.videoTag);
            holder.videoDuration = (TextView) convertView.findViewById(R.id.videoDuration);
            holder.albumTitle = (TextView) convertView.findViewById(R.id.tvAlbumTitle);
            holder.photoCount = (TextView) convertView.findViewById(R.id.tvPhotoCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The album's count is converted to text for display.
        final MediaBucket mediaBucket = data.get(position);
        holder.albumTitle.setText(mediaBucket.getDisplayName());
        holder.photoCount.setText(String.valueOf(mediaBucket.getCount()));
        holder.imgView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The extras carry jitid, the bucket's display name and its media type. The
                // HashMap itself is passed as the Serializable, and the result returns with
                // REQUEST_CODE_ADD_FROM_GALLERY.
                Map<String, Object> extras = new HashMap<String, Object>();
                extras.put("FORWARD_TO_JID", jitid);
		
                extras.put("BUCKET", mediaBucket.getDisplayName());
                extras.put("MEDIA_TYPE", mediaBucket.getMediaType());

                // The flag is passed through unchanged so the next screen gets the same mode.
                ApplicationStateManagementUtility.launchActivityForResult((Activity) mContext,
			ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY,
                        MultiOrSingleSelectGalleryActivity.class, (Serializable) extras, flag);
		

            }
        });
        // If the video thumbnail lookup returns null or an empty array, the exception is logged
        // and the row keeps no new preview.
        try {
            // for a video bucket, show the first video thumbnail instead of the file itself
            String preview = mediaBucket.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? ContactsManagerUtil.getVideoThumbnail(mediaBucket.getRelativePath(), mContext)[0] : mediaBucket.getRelativePath();
            imageLoader.displayImage("file://"
                    + preview, holder.imgView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // Both image and video albums show the video placeholder while loading, and
                    // the tag records which bucket the view currently shows.
                    holder.imgView.setImageResource(R.drawable.video_thumb_placeholder);
                    holder.imgView.setTag(mediaBucket);
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    // A failed load only runs the default handling, so the placeholder stays
                    // visible.
                    super.onLoadingFailed(imageUri, view, failReason);
                }
            });
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
        return convertView;
    }


    /**
     * Child views of one album cell, stored as the row's tag.
     */
    public class ViewHolder {
        CheckableImageView imgView;
        LinearLayout videoTag;
        TextView videoDuration;
        TextView albumTitle;
        TextView photoCount;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
