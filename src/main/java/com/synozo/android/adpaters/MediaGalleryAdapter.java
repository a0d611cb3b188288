/*
 * Shows a grid of Media thumbnails and keeps each item's selection state on the Media objects in
 * the backing list. In multi-pick mode the checkbox and image toggle selection, capped at five
 * items, and report the selected count to the registered callback. In single-pick mode a tap opens
 * another screen, chosen by the flag string. Videos get a MediaStore thumbnail through Picasso,
 * and images are loaded from their file path by the shared Universal Image Loader. The constructor
 * needs an Activity context and clears that loader's caches.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.activities.ImageAddingActivity;
import com.synozo.android.activities.ImageEditingActivityNew;
import com.synozo.android.activities.ImageViewerActivity;
import com.synozo.android.beans.Media;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.checkableimageview.CheckableImageView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MediaGalleryAdapter extends BaseAdapter {

    private static final String TAG = MediaGalleryAdapter.class.getCanonicalName();

    /**
     * When true, getView shows the checkbox and image taps toggle selection. When false, the
     * checkbox is hidden and image taps launch an activity.
     */
    private boolean isActionMultiplePick;

    /**
     * The selected flag lives on each Media element, so a list handed to setItemList brings in
     * whatever selection its elements already carry.
     */
    private ArrayList<Media> data = new ArrayList<Media>();

    private ImageLoader imageLoader;
    private LayoutInflater inflater;

    /**
     * Compared case-insensitively in the single-pick click handler. It starts non-null so getFlag
     * is safe to compare before setFlag is called.
     */
    private String flag = "";

    /**
     * Static and shared by every instance. Each constructor overwrites it, so the static
     * getVideoThumbnail uses the context of the most recently constructed adapter.
     */
    private static WeakReference<Context> wContext;
    /**
     * Held weakly, so get() returns null once the Context is collected. The click handlers check
     * for that before showing a toast or launching anything.
     */
    private final WeakReference<Context> ownContext;
    private Map<String, Serializable> extras = new HashMap<String, Serializable>();
    /**
     * Receives the current selected count from the multi-pick click handlers.
     */
    private MediaGalleryAdapterCallback callback;
    private String bucket;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    /**
     * Sent as the FORWARD_TO_JID extra when the flag selects forwarding.
     */
    private String jitid;


    /**
     * The context is cast to Activity, so any other Context type throws ClassCastException. Both
     * the disk and memory caches of the passed loader are cleared on every construction, which
     * affects any other user of the same loader.
     */
    public MediaGalleryAdapter(Context context, ImageLoader imageLoader) {
        wContext = new WeakReference<Context>(context);
        ownContext = new WeakReference<Context>(context);
        this.imageLoader = imageLoader;
        final Context mContext = wContext.get();
        if (mContext != null)
            inflater = ((Activity) mContext).getLayoutInflater();
        clearCache();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Media getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so ids shift whenever the list changes.
        return position;
    }

    /**
     * Marks as selected each item in data that equals an item in dataSubstitued, then adopts data
     * as the backing list. For example, with data [A, B, C] and dataSubstitued [C], only C becomes
     * selected. It does not call notifyDataSetChanged.
     */
    public void setSubstitutedItemList(ArrayList<Media> data,
                                       ArrayList<Media> dataSubstitued) {
        for (int index = 0; index < dataSubstitued.size(); index++) {
            if (data.contains(dataSubstitued.get(index))) {
                // indexOf returns the first equal element, so only that element is flagged when
                // data holds duplicates.
                int tempIndex = data.indexOf(dataSubstitued.get(index));
                data.get(tempIndex).setSelected(true);
            }
        }
        // Handles a single substituted item that matches by relative path rather than by equals,
        // but only when it is the first item in data. For example, substituted [X] with
        // data.get(0) having X's path selects data.get(0).
        if (dataSubstitued.size() == 1 && data.size() > 0 && data.get(0).getRelativePath().equals(dataSubstitued.get(0).getRelativePath()))
            data.get(0).setSelected(true);
        setItemList(data);
    }

    public void setItemList(ArrayList<Media> list) {
        // Stores the caller's list by reference and does not refresh the grid. Later addAll, clear
        // and selection changes therefore act on the caller's list.
        data = list;
    }

    public ArrayList<Media> getItemList() {
        return data;
    }

    public void setMultiplePick(boolean value) {
        isActionMultiplePick = value;
    }

    /**
     * Sets every item to the same state, then notifies so the visible checkboxes rebind.
     */
    public void selectAll(boolean value) {
        for (int index = 0; index < data.size(); index++)
            data.get(index).setSelected(value);
        notifyDataSetChanged();
    }

    /**
     * Returns true for an empty list, because no unselected item is found.
     */
    public boolean isAllSelected() {
        boolean isAllSelected = true;
        for (int i = 0, l = data.size(); i < l; i++) {
            if (!data.get(i).isSelected()) {
                isAllSelected = false;
                break;
            }
        }
        return isAllSelected;
    }

    /**
     * Returns false for an empty list.
     */
    public boolean isAnySelected() {
        boolean isAnySelected = false;
        for (int i = 0, l = data.size(); i < l; i++) {
            if (data.get(i).isSelected()) {
                isAnySelected = true;
                break;
            }
        }
        return isAnySelected;
    }

    /**
     * Builds a new list in grid order that holds the same Media objects, so changing one changes
     * the grid's item.
     */
    public ArrayList<Media> getSelected() {
        ArrayList<Media> dataSelected = new ArrayList<>();
        for (int i = 0, l = data.size(); i < l; i++) {
            if (data.get(i).isSelected()) {
                dataSelected.add(data.get(i));
            }
        }
        return dataSelected;
    }

    public int getSelectedMediaCount() {
        int selectedMediaCount = 0;
        for (int i = 0, l = data.size(); i < l; i++) {
            if (data.get(i).isSelected()) {
                selectedMediaCount++;
            }
        }
        return selectedMediaCount;
    }

    /**
     * Replaces the contents in place rather than swapping the reference. A failure, such as null
     * files, is logged, and the grid is still refreshed with whatever data holds.
     */
    public void addAll(ArrayList<Media> files) {
        try {
            this.data.clear();
            this.data.addAll(files);
        } catch (Exception ex) {
            LogUtility.error(TAG, ex);
        }
        notifyDataSetChanged();
    }

    /**
     * Flips the item's flag. v must be a row created by getView, because its tag is cast to
     * ViewHolder. The flag is mirrored through setSelected on the CheckBox.
     */
    public void changeSelection(View v, int position) {
        if (data.get(position).isSelected()) {
            data.get(position).setSelected(false);
        } else {
            data.get(position).setSelected(true);
        }
        ViewHolder holder = (ViewHolder) v.getTag();
        holder.cBox.setSelected(data.get(position).isSelected());
    }

    /**
     * Reuses convertView when given and caches its child views in a ViewHolder tag. Click
     * listeners are replaced on every bind, so a recycled row acts on the Media now at this
     * position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder holder;
        final Context mContext = ownContext.get();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.gallery_thumbnail_view, parent, false);
            holder = new ViewHolder();
            holder.imgView = (CheckableImageView) convertView.findViewById(R.id.image_view);
            holder.cBox = (CheckBox) convertView.findViewById(R.id.cBox);
            holder.videoTag = (LinearLayout) convertView.findViewById(R.id.videoTag);
            holder.videoDuration = (TextView) convertView.findViewById(R.id.videoDuration);
            holder.videoDuration = (TextView) convertView.findViewById(R.id.videoDuration);
            holder.playIcon = (ImageView) convertView.findViewById(R.id.ivPlay);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Captured as final so the listeners created below act on this item.
        final Media media = data.get(position);
        if (isActionMultiplePick) {
            holder.cBox.setVisibility(View.VISIBLE);
            holder.cBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
		
		    // The callback is told the count before the toggle here, and again after it at the end
		    // of this handler.
		    if(callback != null) {
                        callback.toggleMediaSelection(getSelectedMediaCount());
                    }
		    
                    // at most 5 media can be selected
                    if (getSelected().size() < 5) {
                        // Cap rule: with 4 selected, tapping an unselected item selects a fifth.
                        // With 5 selected, a selected item can still be cleared, but an unselected
                        // one stays unselected and the toast appears with 5 filled into the
                        // message.
                        if (media.isSelected()) {
                            media.setSelected(false);
                            holder.cBox.setChecked(false);
                            holder.imgView.setChecked(false);
                        } else {
                            media.setSelected(true);
                            holder.cBox.setChecked(true);
                            holder.imgView.setChecked(true);
                        }
                    } else {
			if (media.isSelected()) {
                            media.setSelected(false);
                            holder.cBox.setChecked(false);
                            holder.imgView.setChecked(false);
                        } else {
                            // A CheckBox toggles itself before its click listener runs, so it is
                            // unchecked again here to match the unchanged Media.
                            holder.cBox.setChecked(false);
                            holder.imgView.setChecked(false);
                            if (mContext != null)
                                AlertDialogAndNotificationUtility
                                        .showToastMessageCustomCentre(
                                                mContext,
                                                String.format(
                                                        mContext.getResources()
                                                                .getString(R.string.max_limit_forward_media_msg),
                                                        String.valueOf(5)));
                        }
                    }

		    if(callback != null) {
                        callback.toggleMediaSelection(getSelectedMediaCount());
                    }
                }
            });

            // Applies the same five-item cap to taps on the image itself.
            holder.imgView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

		    if (getSelected().size() < 5) {
                        if (media.isSelected()) {
                            media.setSelected(false);
                            holder.cBox.setChecked(false);
                            holder.imgView.setChecked(false);
                        } else {
                            media.setSelected(true);
                            holder.cBox.setChecked(true);
                            holder.imgView.setChecked(true);
                        }
                    } else {
			if (media.isSelected()) {
                            media.setSelected(false);
                            holder.cBox.setChecked(false);
                            holder.imgView.setChecked(false);
                        } else {
                            // Keeps both widgets showing unselected, because this item was not
                            // added.
                            holder.cBox.setChecked(false);
                            holder.imgView.setChecked(false);
                            if (mContext != null)
                                AlertDialogAndNotificationUtility
                                        .showToastMessageCustomCentre(
                                                mContext,
                                                String.format(
                                                        mContext.getResources()
                                                                .getString(R.string.max_limit_forward_media_msg),
                                                        String.valueOf(5)));
                        }
                    }
                    if(callback != null) {
                        callback.toggleMediaSelection(getSelectedMediaCount());
                    }
                }
            });

        } else {
            // In single-pick mode the checkbox is hidden and a tap opens the next screen.
            holder.cBox.setVisibility(View.GONE);

            holder.imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (mContext != null) {
                        // Forward mode opens the viewer with the jitid and the media, then
                        // finishes this activity so it leaves the back stack.
                        if (getFlag().equalsIgnoreCase(
                                "actionforwardImage")) {
                            // This local map shadows the extras field.
                            Map<String, Serializable> extras = new HashMap<String, Serializable>();
                            extras.put("FORWARD_TO_JID",
                                    jitid);
                            extras.put("returnedMedia", media);
                            ApplicationStateManagementUtility.launchActivitySerializedExtra(mContext,
                                    ImageViewerActivity.class, extras);
                            ((Activity) mContext).finish();
                        } else if (getFlag().equalsIgnoreCase(
                                "actionViewImage")) {
                            // The result comes back to the activity's onActivityResult with
                            // REQUEST_CODE_RECEIVE_FROM_GALLERY.
                            ApplicationStateManagementUtility
                                    .launchActivityForResult((Activity) mContext,
                                            ImageAddingActivity.REQUEST_CODE_RECEIVE_FROM_GALLERY,
                                            ImageAddingActivity.class,
                                            "returnedMedia", media, "");
                        } else {
                            // Any other flag, including the initial value, opens the editing
                            // screen for a result tagged "actionWallPaper".
                            ApplicationStateManagementUtility.launchActivityForResult((Activity) mContext, ImageAddingActivity.REQUEST_CODE_RECEIVE_FROM_GALLERY,
                                    ImageEditingActivityNew.class, media, "actionWallPaper");
                        }
                    }
                }
            });
        }
        // Any thumbnail failure is logged and the row is still returned, possibly without its
        // image or check state updated.
        try {
            if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
                // Maps the file path to its MediaStore id, which is appended to the external video
                // content URI for Picasso.
                long videoProviderId = ContactsManagerUtil.getVideoThumbnailId(
                        media.getRelativePath(), mContext);
                Uri uri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        videoProviderId);
                Picasso.get().load(uri.toString())
                        .fit().centerCrop()
                        .placeholder(R.drawable.video_thumb_placeholder)
                        .into(holder.imgView);
                // For videos the tags and checked state are set immediately. For images they are
                // set in onLoadingStarted.
                holder.videoTag.setVisibility(View.VISIBLE);
                holder.imgView.setTag(media);
                holder.cBox.setTag(media);
                holder.cBox.setChecked(media.isSelected());
                holder.imgView.setChecked(media.isSelected());
                holder.videoDuration.setText(DateTimeUtility
                        .formatDurationTime(media.getDuration()));
            } else {

                // Images use their own file as the thumbnail, so the path is written into the
                // Media before loading.
                media.setThumbnailPath(data.get(position).getRelativePath());
                holder.videoTag.setVisibility(View.GONE);
                imageLoader.displayImage(
                        "file://"
                                + media.getThumbnailPath(), holder.imgView,
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri,
                                                         View view) {
                                // Clears the recycled image to black while loading, then restores
                                // the tags and checked state for this media.
                                holder.imgView.setImageResource(R.color.color_black);
                                holder.imgView.setTag(media);
                                holder.cBox.setTag(media);
                                holder.cBox.setChecked(media.isSelected());
                                holder.imgView.setChecked(media.isSelected());
                                super.onLoadingStarted(imageUri, view);
                            }
                        });
            }
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
        return convertView;
    }


    /**
     * Child views of one grid cell, stored as the row's tag.
     */
    public class ViewHolder {
        CheckableImageView imgView;
        CheckBox cBox;
        LinearLayout videoTag;
        TextView videoDuration;
        ImageView playIcon;
    }

    /**
     * Clears the shared loader's disk and memory caches.
     */
    public void clearCache() {
        imageLoader.clearDiscCache();
        imageLoader.clearMemoryCache();
    }

    /**
     * Empties the backing list in place, which is the caller's list if setItemList supplied it.
     */
    public void clear() {
        data.clear();
        notifyDataSetChanged();
    }


    /**
     * Static, so it relies on the context kept by the most recent constructor and returns null
     * once that Context has been collected.
     */
    public static String[] getVideoThumbnail(String mVideoPath) {
        final Context mContext = wContext.get();
        return (mContext != null) ? ContactsManagerUtil.getVideoThumbnail(mVideoPath,
                mContext) : null;
    }

    /**
     * @return the flag
     */
    public String getFlag() {
        return flag;
    }

    /**
     * Returns the value just stored.
     */
    public String setJitid(String jitid) {
        this.jitid = jitid;
        return this.jitid;
    }

    /**
     * @param flag the flag to set
     */
    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setCallback(MediaGalleryAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Implemented by the host to react to the selected count after multi-pick clicks.
     */
    public interface MediaGalleryAdapterCallback
    {
        void toggleMediaSelection(int mediaCount);
    }
}
