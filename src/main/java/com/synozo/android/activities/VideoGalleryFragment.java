/*
 * Sets up the grid and its adapter first. When storage read permission is already granted, it
 * loads the video albums on a plain Thread and tells the adapter to redraw on the UI thread.
 * Without the permission it asks for it through the activity and returns with the grid empty.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.synozo.android.R;
import com.synozo.android.adpaters.MediaGalleryAlbumsAdapter;
import com.synozo.android.utils.ImageLoaderUtils;

/**
 * Grid of video albums loaded on a background thread; the video tab beside PhotoGalleryFragment.
 */
public class VideoGalleryFragment extends Fragment {

	/**
	 * MEDIA_TYPE_VIDEO: the albums adapter shows a video thumbnail as each album's cover.
	 */
	private static final int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
	private MediaGalleryAlbumsAdapter adapter;
	private Thread mediaThread;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_gallery_albums_photo, parent, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		GridView gallery = (GridView) view.findViewById(R.id.gallery);
		adapter = new MediaGalleryAlbumsAdapter(getActivity(), ImageLoaderUtils.getImageLoader(getActivity()));
		adapter.setFlag("actionViewImage");
		gallery.setAdapter(adapter);
		// Pauses image loading while the grid scrolls, through the image loader's listener.
		gallery.setOnScrollListener(ImageLoaderUtils.getPauseOnScrollListener(getActivity()));
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 114);
			return;
		}
		// Captured before the thread starts, so the background code never calls getActivity()
		// later, when the fragment may already be detached.
		final FragmentActivity activity = getActivity();
		mediaThread = new Thread(new Runnable() {
			@Override
			public void run() {
				adapter.setItemList(RenvetoManager.getVideoAlbums(activity, mediaType));
				// notifyDataSetChanged must run on the UI thread, hence the hop back to it.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
		mediaThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The thread is never created when the permission was missing, so it can be null here.
		if (mediaThread != null)
			mediaThread.interrupt();
	}
}
