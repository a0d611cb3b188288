/*
 * Shows wallpaper thumbnails in an AdapterView from a list of resource ids, each loaded by Picasso
 * and resized to the Point given to setSize. Row views are reused through a ViewHolder kept in the
 * view's tag. A tap on an image reports its position to a WallpaperAdapterCallback. Building the
 * adapter clears the disc and memory caches of the ImageLoader passed in.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.checkableimageview.CheckableImageView;

import java.util.ArrayList;

public class WallpaperGalleryAdapter extends BaseAdapter {
	private static final String TAG = WallpaperGalleryAdapter.class.getCanonicalName();
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	private ArrayList<Integer> data = new ArrayList<Integer>();
	private Point size;
	private WallpaperAdapterCallback callback;
	private Context mContext;

	public WallpaperGalleryAdapter(Context context, ImageLoader imageLoader) {
		mContext = context;
		this.imageLoader = imageLoader;
		// The context is cast to Activity to get its layout inflater, so a non-Activity context
		// throws here.
		inflater = ((Activity) mContext).getLayoutInflater();
		clearCache();
	}

	public class ViewHolder {
		CheckableImageView imgView;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Integer getItem(int position) {
		return data.get(position);
	}

	/**
	 * Takes the list by reference without notifying, so the view updates only after
	 * notifyDataSetChanged.
	 */
	public void setItemList(ArrayList<Integer> list) {
		this.data = list;
	}

	public ArrayList<Integer> getItemList() {
		return data;
	}

	/**
	 * Replaces the contents in place. A null list throws after the clear, so the adapter ends
	 * empty and the exception is only logged. Passing the adapter's own list, as returned by
	 * getItemList, also leaves it empty.
	 */
	public void addAll(ArrayList<Integer> list) {
		try {
			data.clear();
			data.addAll(list);
		} catch (Exception ex) {
			LogUtility.error(TAG, ex);
		}
		// Runs even after a failure so the view matches whatever data now holds.
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids move when items are added or removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(
					R.layout.wallpaper_gallery_thumbnail_view, parent, false);
			holder = new ViewHolder();
			holder.imgView = (CheckableImageView) view
					.findViewById(R.id.image_view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final Integer imageId = data.get(position);
		// The listener is rebuilt on every bind so it reports this row's current position.
		holder.imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (callback != null) {
					callback.rowClicked(position, view);
				}
			}
		});

		try {
			// setSize must be called before the first bind; with size null the exception is caught
			// and logged and no image is loaded, so a recycled view keeps its old picture.
			Picasso.get().load(imageId.intValue()).resize(size.x, size.y).into(holder.imgView);
		} catch (Exception ex) {
			LogUtility.error(TAG, ex);
		}
		return view;
	}

	public void setSize(Point size) {
		this.size = size;
	}

	public void clearCache() {
		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();
	}

	public void clear() {
		data.clear();
		notifyDataSetChanged();
	}

	public void setCallback(WallpaperAdapterCallback callback) {
		this.callback = callback;
	}

	public static interface WallpaperAdapterCallback {
		void rowClicked(int position, View view);
	}
}
