/*
 * Shows the device's photo albums in a grid. An optional ACTION argument, by default
 * "actionViewImage", is passed to the adapter as its flag. Once the view exists, the grid and
 * adapter are set up. If read-storage permission is missing, the fragment requests it and stops,
 * leaving the grid empty. Otherwise a background thread loads the albums and then asks the UI
 * thread to refresh the adapter. onDestroy interrupts that thread.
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

public class PhotoGalleryFragment extends Fragment
{
	private String action = "actionViewImage";
	private GridView gallery;
	private View rootView;
	private MediaGalleryAlbumsAdapter adapter;
	private static final int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
	private Thread mediaThread;

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		Bundle argument = getArguments();
		// With no arguments or no ACTION key, the default action stays.
		if (argument != null)
		{
			if (argument.containsKey("ACTION"))
			{
				action = argument.getString("ACTION");
			}
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_gallery_albums_photo, parent, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		gallery = (GridView) rootView.findViewById(R.id.gallery);
		adapter = new MediaGalleryAlbumsAdapter(getActivity(), ImageLoaderUtils.getImageLoader(getActivity()));
		adapter.setFlag(action);
		gallery.setAdapter(adapter);
		gallery.setOnScrollListener(ImageLoaderUtils.getPauseOnScrollListener(getActivity()));
		// Runtime Permission for Android M
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The grant result goes to the host activity under request code 114. Nothing in this
			// fragment reloads the albums after a grant.
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 114);
			return;
		}
		if (isAdded())
		{
			// The activity is captured once, so the worker posts back to the same activity even if
			// the fragment is later detached.
			final FragmentActivity activity = getActivity();
			mediaThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{

					// The item list is replaced on the worker thread. The refresh is sent to the
					// UI thread after that.
					adapter.setItemList(RenvetoManager.getPhotoAlbums(activity, mediaType));
					activity.runOnUiThread(new Runnable()
					{

						@Override
						public void run()
						{

							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					});

				}
			});
			mediaThread.start();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Interrupt only sets the thread's flag; the album load ends early only if it checks that
		// flag.
		if (mediaThread != null)
			mediaThread.interrupt();
	}
}
