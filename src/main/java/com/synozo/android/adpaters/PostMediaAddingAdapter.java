/*
 * Backs a grid of media picked for a post. A placeholder "add" tile with id -1 sits after the real
 * items while fewer than five entries are shown. The add, addAll, remove and setItemList methods
 * keep that tile last and drop it once five entries are reached, and getItemList gives callers a
 * copy without it. getView draws either the tile or a media thumbnail, finding video thumbnails
 * through the MediaStore and loading paths with the shared ImageLoader. Row taps reach the
 * registered callback only while the adapter is enabled, and the row at checkedItemPosition is
 * drawn checked.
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
import com.synozo.android.beans.Media;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.checkableimageview.CheckableImageView;

import java.util.ArrayList;
import java.util.List;

public class PostMediaAddingAdapter extends BaseAdapter {
    private static final String TAG = PostMediaAddingAdapter.class.getCanonicalName();
    private Activity mContext;
    /**
     * Either the adapter's own list or, after setItemList, the caller's list itself, so later
     * edits here change that list too.
     */
    private ArrayList<Media> data = new ArrayList<>();
    private ImageLoader imageLoader;
    /**
     * One shared tile instance; contains and remove find it through Media equality.
     */
    private Media addItem;
    private LayoutInflater inflater;
    private String bucket;
    private int mediaType;
    private boolean isActionMultiplePick;
    private boolean enabled = true;
    private PostMediaAddingAdapterCallback callback;
    /**
     * Starts at 0, so the first entry is drawn checked until a caller sets another position; a
     * value past the end leaves no row checked.
     */
    int checkedItemPosition = 0;

    public PostMediaAddingAdapter(Activity context, ImageLoader imageLoader) {
        mContext = context;
        this.imageLoader = imageLoader;
        // The list starts holding just the tile, so an empty adapter still reports a count of 1.
        addItem = getAddItem();
        data.add(addItem);
    }

    public int getCheckedItemPosition() {
        return checkedItemPosition;
    }

    public void setCheckedItemPosition(int checkedItemPosition) {
        this.checkedItemPosition = checkedItemPosition;
    }

    // Placeholder entry (id -1) that is shown as the "add" tile.
    private Media getAddItem() {
        Media media = new Media();
        media.setId(-1L);
        media.setImageResourceForAddItem(R.drawable.post_media_add_photo_drawable);
        return media;
    }

    public void setItemList(ArrayList<Media> list) {
        data = list;
        // The tile is appended only when the list is empty or its last entry is not already a
        // tile, and only if that keeps the list at five entries or fewer: four media become five
        // entries with the tile, while five media get no tile. No redraw is requested here.
        if (data.size() == 0 || (Long) data.get(data.size() - 1).getId() != -1) {
            if (data.size() + 1 <= 5)
                data.add(addItem);
        }
    }

    public void setEmptyList() {
        // Clears in place, which also empties a list passed earlier to setItemList.
        data.clear();
        data.add(addItem);
    }

    /**
     * Puts targetMedia at currentPosition and redraws; -1, as getPosition returns for an absent
     * item, leaves the list unchanged.
     */
    public void replace(int currentPosition, Media targetMedia, Media replaceMedia) {
        if (currentPosition != -1) {
            data.set(currentPosition, targetMedia);
            notifyDataSetChanged();
        }
    }

    public int getPosition(Media check) {
        return data.indexOf(check);
    }

    public ArrayList<Media> getItemList() {
        // Works on a copy so the adapter's own list keeps its tile; only the first entry equal to
        // the tile is removed.
        ArrayList<Media> toRemoveAddItem = new ArrayList<>(data);
        if (toRemoveAddItem.contains(addItem)) {
            toRemoveAddItem.remove(addItem);
        }

        return toRemoveAddItem;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    public int getImageCount() {
        return getItemList().size();
    }

    @Override
    public Media getItem(int position) {
        // Positions at or past the end give null instead of throwing.
        if (position >= data.size())
            return null;
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they change when items shift.
        return position;
    }

    /**
     * The tile is taken out, the files appended, and the tile re-added at the end only if fewer
     * than five entries result; files is not capped, so adding six files leaves six entries and no
     * tile.
     */
    public void addAll(List<Media> files) {
        if (data.contains(addItem)) {
            data.remove(addItem);
        }
        data.addAll(files);
        if (getCount() < 5) {
            data.add(addItem);
        }
        notifyDataSetChanged();
    }

    /**
     * With three media plus the tile, the tile is removed, the file added for four entries, and
     * the tile re-appended for five; one more add leaves five media and no tile.
     */
    public void add(Media file) {
        if (data.contains(addItem)) {
            data.remove(addItem);
        }
        data.add(file);
        if (getCount() < 5) {
            data.add(addItem);
        }
        notifyDataSetChanged();
    }

    public void remove(int index) {

        if (index < 0 || index >= data.size()) {
            return;
        }
        // Dropping from five media to four brings the tile back at the end; removing the tile
        // itself while under five entries re-appends it at once.
        data.remove(index);
        if (getCount() < 5) {
            if (!data.contains(addItem))
                data.add(addItem);
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = mContext.getLayoutInflater().inflate(R.layout.post_gallery_item_small, parent, false);
            holder = new ViewHolder();
            holder.imgQueue = (CheckableImageView) convertView.findViewById(R.id.image_view);
            holder.cBoxParent = convertView.findViewById(R.id.cboxParent);
            holder.addItem = (CheckableImageView) convertView.findViewById(R.id.add_item);
            holder.mediaName = (TextView) convertView.findViewById(R.id.imageTitle);
            holder.parent = (RelativeLayout) convertView.findViewById(R.id.galleryItemSmallParent);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Media media = data.get(position);
        holder.mediaName.setText(media.getName());
        if (checkedItemPosition == position) {
            holder.imgQueue.setChecked(true);
        }

        // The tile's enabled state follows the adapter's on every bind.
        holder.addItem.setEnabled(enabled);
        holder.parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while disabled or with no callback; the media passed is the one
                // bound to this row.
                if (callback != null && enabled) {
                    callback.onItemClick(media, v);
                }
            }
        });
        // Any id other than -1 is a real media item; the compare uses Long equality, so a null id
        // also takes this branch.
        if (!Long.valueOf(-1L).equals(media.getId())) {
            holder.addItem.setVisibility(View.GONE);
            holder.imgQueue.setVisibility(View.VISIBLE);
            // Checked rows show the checkbox container and others hide it, because a recycled view
            // may still carry another row's state.
            if (checkedItemPosition == position) {
                holder.imgQueue.setChecked(true);
                holder.cBoxParent.setVisibility(View.VISIBLE);
            } else {
                holder.imgQueue.setChecked(false);
                holder.cBoxParent.setVisibility(View.GONE);
            }
            try {
                String path;
                // Videos show their MediaStore thumbnail file; when none is found the path is
                // null, the contains call below throws, and the catch block shows the plain color.
                if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
                    path = getVideoThumbnail(media.getRelativePath());

                } else {
                    path = data.get(position).getRelativePath();
                }
                if (!path.contains("https://"))
                    path = "file://" + path;

                imageLoader.displayImage(path, holder.imgQueue, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        // Fills the view with a color while loading so a recycled view does not
                        // keep showing the previous image.
                        holder.imgQueue.setImageResource(R.color.renveto_field_text_color);
                        super.onLoadingStarted(imageUri, view);
                    }
                });

            } catch (Exception e) {
                holder.imgQueue.setImageResource(R.color.renveto_field_text_color);
                LogUtility.error(TAG, e);
            }
        } else {
            // Each time the tile is bound, the loader's disc and memory caches are both cleared.
            clearCache();
            holder.addItem.setImageResource(media.getImageResourceForAddItem());
            holder.addItem.setVisibility(View.VISIBLE);
            holder.imgQueue.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void clearCache() {
        imageLoader.clearDiscCache();
        imageLoader.clearMemoryCache();
    }

    /**
     * Scans every external video row for a DATA value equal to path, ignoring case, to get its
     * _ID; if none matches, id stays 0. It then queries the thumbnails table for that VIDEO_ID and
     * returns the first thumbnail's DATA path, or null when there is none.
     */
    private String getVideoThumbnail(String path) {
        String thumbUrl = null;

        int id = 0;
        Uri video = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] proj = {MediaStore.Video.Media.DATA, MediaStore.Video.Media._ID};
        Cursor videocursor = mContext.getContentResolver().query(video, proj, null, null, null);
        if (videocursor.moveToFirst()) {
            do {
                String fileSrc = videocursor.getString(videocursor.getColumnIndex(MediaStore.Video.Media.DATA));
                if (path.equalsIgnoreCase(fileSrc)) {
                    id = videocursor.getInt(videocursor.getColumnIndex(MediaStore.Video.Media._ID));
                    break;
                }
            } while (videocursor.moveToNext());
        }
        videocursor.close();

        String[] thumbColumns = {MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID};
        Uri turi = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id;
        Cursor thumbCursor = mContext.getContentResolver().query(turi, thumbColumns, selection, null, null);

        if (thumbCursor.moveToFirst()) {
            thumbUrl = thumbCursor.getString(thumbCursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
        }
        thumbCursor.close();

        return thumbUrl;

    }

    public void setCallback(PostMediaAddingAdapterCallback callback) {
        this.callback = callback;
    }

    public interface PostMediaAddingAdapterCallback {
        void onItemClick(Media media, View view);
    }

    /**
     * Views are looked up once per inflated row and kept in the row's tag for reuse.
     */
    public class ViewHolder {
        CheckableImageView imgQueue;
        TextView mediaName;
        View cBoxParent;
        CheckableImageView addItem;
        RelativeLayout parent;
    }

}
