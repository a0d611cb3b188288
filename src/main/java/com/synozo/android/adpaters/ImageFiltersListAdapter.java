package com.synozo.android.adpaters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.gpulib.gpuinstalib.beans.Filter;
import com.synozo.android.R;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The strip of image filters: one thumbnail per filter of the filter library, showing the image
 * with that filter applied (the plain image until the thumbnails are set).
 */
public class ImageFiltersListAdapter extends BaseAdapter {

    private final Context context;
    private final Bitmap sourceBitmap;
    private final List<Filter> filters = Filter.getFilters();
    private ArrayList<Bitmap> bitmapList = new ArrayList<>();

    public ImageFiltersListAdapter(Context context, Bitmap sourceBitmap) {
        this.context = context;
        this.sourceBitmap = sourceBitmap;
    }

    /**
     * The GPUImage filter for a filter type; NORMAL, and a type without a filter of its own,
     * give the unfiltered image.
     */
    public static GPUImageFilter createFilterForType(Context context, Filter.FilterType filterType) {
        switch (filterType) {
            case NORMAL:
            default:
                return new GPUImageFilter();
        }
    }

    /** Thumbnails in the order of the filters. */
    public void setBitmapList(ArrayList<Bitmap> bitmapList) {
        this.bitmapList = bitmapList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Filter getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView thumb = (ImageView) convertView;
        if (thumb == null) {
            thumb = new ImageView(context);
            thumb.setLayoutParams(new AbsListView.LayoutParams(
                    context.getResources().getDimensionPixelSize(R.dimen.effects_thumbnail_width),
                    context.getResources().getDimensionPixelSize(R.dimen.effects_thumbnail_height)));
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        thumb.setImageBitmap(position < bitmapList.size() ? bitmapList.get(position) : sourceBitmap);
        return thumb;
    }
}
