/*
 * Shows a grid of chosen media with a trailing "add" placeholder (the item from
 * Media.getAddItem(-1), id -1), which stays only while fewer than five real items are listed.
 * Callers fill the list through setItemList, add or addAll, and read it back through getItemList,
 * which first strips the placeholder. getView draws real items from their file paths, using a
 * MediaStore thumbnail for videos, and marks the cell at checkedItemPosition as checked. Tapping
 * the placeholder starts the multi-select gallery with the current list, bucket and media type.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.synozo.android.R;
import com.synozo.android.activities.ImageAddingActivity;
import com.synozo.android.activities.MultiOrSingleSelectGalleryActivity;
import com.synozo.android.beans.Media;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.checkableimageview.CheckableImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class  ImageAddingGalleryAdapter extends BaseAdapter {

    private final static String TAG = ImageAddingGalleryAdapter.class.getCanonicalName();
    private Activity mContext;
    private ImageLoader imageLoader;
    private int mediaType;
    private String bucket;
    private boolean isActionMultiplePick;
    /**
     * The one placeholder instance; contains and remove look it up as this object.
     */
    private Media addItem;
    private LayoutInflater inflater;
    private ArrayList<Media> data = new ArrayList<Media>();

    public ImageAddingGalleryAdapter(Activity context, ImageLoader imageLoader) {
        this.mContext = context;
        this.imageLoader = imageLoader;
        addItem = Media.getAddItem(-1);
        data.add(addItem);

    }

    /**
     * Adopts the given list itself, not a copy, so later adds and removals also change the
     * caller's list. The placeholder is appended when the list is empty, or when its last id is
     * not -1 and it holds at most four items. Four real items become five cells, and five real
     * items get no placeholder. No notifyDataSetChanged is made here.
     */
    public void setItemList(ArrayList<Media> data) {
        this.data = data;
        if (this.data.size() == 0 || (((Long) this.data.get(this.data.size() - 1).getId() != -1) && this.data.size() + 1 <= 5))
            this.data.add(addItem);
    }

    /**
     * Position of the one cell drawn checked; it starts at the first cell.
     */
    int checkedItemPosition = 0;

    public int getCheckedItemPosition() {
        return checkedItemPosition;
    }

    public void setCheckedItemPosition(int checkedItemPosition) {
        this.checkedItemPosition = checkedItemPosition;
    }

    public void setEmptyList() {
        data.clear();
        data.add(addItem);
    }

    /**
     * A pos of -1, which getPosition returns for an item not in the list, leaves the list
     * untouched.
     */
    public void replace(int pos, Media mediaItem, Media addItem) {
        if (pos != -1) {
            data.set(pos, mediaItem);
            notifyDataSetChanged();
        }
    }

    public int getPosition(Media mediaItem) {
        return data.indexOf(mediaItem);
    }

    /**
     * Removes the placeholder from the live list and returns that same list. The adapter then
     * shows no placeholder until add, addAll, setEmptyList or setItemList puts it back.
     */
    public ArrayList<Media> getItemList() {
        if (data.contains(addItem))
            data.remove(addItem);

        return data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Media getItem(int position) {
        if (position >= data.size())
            return null;
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The placeholder comes off first so new items land before it. It is re-added only when fewer
     * than five real items remain: three plus one gives four, so it returns, while four plus one
     * gives five, so it stays off.
     */
    public void addAll(List<Media> list) {
        if (data.contains(addItem))
            data.remove(addItem);

        data.addAll(list);
        if (getCount() < 5)
            data.add(addItem);

        notifyDataSetChanged();
    }

    public void add(Media media) {
        if (data.contains(addItem))
            data.remove(addItem);
        data.add(media);
        if (getCount() < 5)
            data.add(addItem);
        notifyDataSetChanged();
    }

    public class ViewHolder {
        TextView mediaName;
        CheckableImageView imgQueue;
        CheckableImageView addItem;
        RelativeLayout parent;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A cell is inflated only when no recycled view is offered; otherwise the holder in its
        // tag is reused.
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.gallery_item_small, parent, false);
            holder = new ViewHolder();
            holder.imgQueue = (CheckableImageView) convertView.findViewById(R.id.image_view);
            holder.addItem = (CheckableImageView) convertView.findViewById(R.id.add_item);
            holder.mediaName = (TextView) convertView.findViewById(R.id.imageTitle);
            holder.parent = (RelativeLayout) convertView.findViewById(R.id.galleryItemSmallParent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Media mediaItem = data.get(position);
        holder.mediaName.setText(mediaItem.getName());
        // Both branches set the visibility of both image views, because a recycled cell may last
        // have shown the other kind of item.
        if (!Long.valueOf(-1).equals(mediaItem.getId())) {

            holder.addItem.setVisibility(View.GONE);
            holder.imgQueue.setVisibility(View.VISIBLE);
            if (checkedItemPosition == position)
                holder.imgQueue.setChecked(true);
            else
                holder.imgQueue.setChecked(false);

            // A recycled cell may still carry the placeholder's click listener, and turning
            // clickability off stops a real item from handling taps.
            holder.parent.setClickable(false);
            try {
                String path = mediaItem.getFileType().equals(Media.FileTypes.VIDEO) ? getVideoThumbnail(mediaItem.getRelativePath()) : data.get(position).getRelativePath();
                final ViewHolder finalHolder = holder;
                imageLoader.displayImage("file://" + path, holder.imgQueue, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Fills the view with a solid color while loading, so a recycled cell does
                        // not show its previous picture.
                        finalHolder.imgQueue.setImageResource(R.color.renveto_field_text_color);
                        super.onLoadingStarted(imageUri, view);
                    }
                });
            } catch (Exception e) {
                // A failure here, such as in the thumbnail lookup, is only logged.
                LogUtility.error(TAG, e);
            }

        } else {
            // The placeholder item (id -1) opens the gallery picker
            clearCache();
            holder.addItem.setVisibility(View.VISIBLE);
            holder.imgQueue.setVisibility(View.GONE);
            holder.parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getItemList strips the placeholder, so the picker receives only real media.
                    // A null bucket is sent as an empty string, and REQUEST_CODE_ADD_FROM_GALLERY tags
                    // the result returned to mContext.
                    HashMap<String, Object> activityReuiredParams = new HashMap<>();
                    activityReuiredParams.put("ITEM_LIST", getItemList());
                    if (bucket == null)
                        bucket = "";
                    activityReuiredParams.put("BUCKET", bucket);
                    activityReuiredParams.put("MEDIA_TYPE", mediaType);
                    activityReuiredParams.put("MULTI_SELECT", true);
                    ApplicationStateManagementUtility.launchActivityForResult(mContext, ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY, MultiOrSingleSelectGalleryActivity.class, activityReuiredParams);
                }
            });
        }
        return convertView;

    }


    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Empties both the disk and memory caches of the image loader. getView calls it each time the
     * placeholder cell is drawn.
     */
    public void clearCache() {
        imageLoader.clearDiscCache();
        imageLoader.clearMemoryCache();
    }

    /**
     * Finds a video's thumbnail with two MediaStore queries. The first scans every external video
     * for a path equal to relativePath, ignoring case, and takes its _ID, or keeps 0 when none
     * matches. The second asks the thumbnails table for VIDEO_ID equal to that id and returns the
     * DATA path of the first row, or null when there is none. For example, a match with _ID 42
     * gives the selection video_id=42.
     */
    private String getVideoThumbnail(String relativePath) {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] proj = { MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID };
        Cursor cursor = mContext.getContentResolver().query(uri, proj, null, null, null);

        int propertyImageId = 0;

        if (cursor.moveToFirst()) {
            do {
                String absPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
                if (relativePath.equalsIgnoreCase(absPath)) {

                    propertyImageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                    cursor.close();
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        String thumbPath = null;
        Uri uri1 = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        String[] proj1 = { MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID };
        String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + propertyImageId;
        Cursor cursor1 = mContext.getContentResolver().query(uri1, proj1, selection, null, null);
        if (cursor1.moveToFirst()) {

            thumbPath = cursor1.getString(cursor1.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            cursor1.close();
        }
        cursor1.close();
        return thumbPath;
    }
}
