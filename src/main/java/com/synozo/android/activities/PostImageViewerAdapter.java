/*
 * Shows one page per MyPostMedia in a ViewPager, each page being an inflated layout whose
 * imageViewer gets the post image and forwards taps to an optional callback. ViewPager drives it
 * through getCount, instantiateItem and destroyItem. Demo posts load a bundled drawable through
 * Picasso. Other posts load a web or local file URL through the universal image loader, showing a
 * placeholder while loading. The page root must be a RelativeLayout, because isViewFromObject and
 * destroyItem cast the page object to that type.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.LogUtility;

import java.util.ArrayList;

/**
 * A custom ViewPager Adapter for Image Viewer Screen
 */
public class PostImageViewerAdapter extends PagerAdapter {

	private Activity activity;
	private ImageViewerAdapterCallback callback;
	private ArrayList<MyPostMedia> mediaList;
	private LayoutInflater inflater;
	/**
	 * Placeholder shown while a non-demo image loads; only the four-argument constructor replaces
	 * this default.
	 */
	private int placeHolderColor = R.color.renveto_field_text_color;
	private int layout;
	private TextView countText;
	/**
	 * Overwritten on every instantiateItem call, so it holds the position of the page built most
	 * recently.
	 */
	private int selectedPosition;

	public PostImageViewerAdapter(Activity context,
								  ArrayList<MyPostMedia> mediaList) {
		// The media list is kept by reference, so later changes to it show up in getCount and
		// getItem.
		activity = context;
		this.mediaList = mediaList;
		this.layout = R.layout.image_viewer_detail;
	}


	/**
	 * Lets a screen supply its own page layout; that layout must contain an imageViewer view and
	 * have a RelativeLayout root.
	 */
	public PostImageViewerAdapter(Activity context,
								  ArrayList<MyPostMedia> mediaList, int layout, int placeHolderColor) {
		this.activity = context;
		this.mediaList = mediaList;
		this.layout = layout;
		this.placeHolderColor = placeHolderColor;
	}

	@Override
	public int getCount() {

		return mediaList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((RelativeLayout) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		this.selectedPosition = position;
		// Declare Variables
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false because the page is added to the ViewPager explicitly further
		// down.
		View itemView = inflater.inflate(layout, container,
				false);
		final ImageView imageViewer = (ImageView) itemView
				.findViewById(R.id.imageViewer);


		MyPostMedia media = mediaList.get(position);
		if (media.isDemoPost()) {
			Picasso
					.get()
					.load(media.getDemoDrawable())
					.into(imageViewer, new com.squareup.picasso.Callback() {
				@Override
				public void onSuccess() {
					LogUtility.error("rcv imgage", "image load successfull");
				}
				@Override
				public void onError(Exception error) {
					LogUtility.error("rcv imgage", "image load failed");
				}
			});
		} else {

			String url = media.getPostMediaUrl().startsWith("http") ? media.getPostMediaUrl() : "file://" + media.getPostMediaUrl();

			ImageLoaderUtils.getImageLoader(activity)
					.displayImage(url,
							imageViewer, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {

							// Sets the placeholder before calling super, so the view is
							// blank-coloured until the loader delivers the image.
							imageViewer.setImageResource(placeHolderColor);
							super.onLoadingStarted(imageUri, view);
						}
					});
		}
		// position is captured as final, so each page reports its own index even after other pages
		// are created.
		imageViewer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Taps are ignored until setCallback has been called.
				if (callback != null) {
					callback.rowClicked(position, view);
				}
			}
		});
		// Add the page view to the ViewPager
		((ViewPager) container).addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Remove the page view from the ViewPager
		((ViewPager) container).removeView((RelativeLayout) object);

	}

	public MyPostMedia getItem(int position) {
		return mediaList.get(position);
	}


	public interface ImageViewerAdapterCallback {
		void rowClicked(int position, View sharedImageView);
	}

	public void setCallback(ImageViewerAdapterCallback callback) {
		this.callback = callback;
	}
	
	
	
	
}
