/*
 * Pages through a post's media in a ViewPager with previous and next buttons and an "n of total"
 * title. The extras "returnedMedia" (the list), "POST" and "returnedMediaList" (the index of the
 * first item to show) drive the setup. setActionBarTitle(String) must run before the int overload,
 * because it binds the title view that the int overload writes to. After setup, each page change
 * goes through resetMedia, which updates the selection, the title and whether each button is
 * enabled.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.synozo.android.R;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;

import java.util.ArrayList;
import java.util.List;

public class PostImageViewerActivity extends QuickActionBarActivity
{
	private ImageButton previousButton, nextButton;
	private ViewPager mPager;
	private PostImageViewerAdapter adapter;
	private TextView actionBarTitle;
	private MyPostMedia selectedMedia;
	private List<MyPostMedia> postMediaList;
	private MyPost myPost;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onCreateSub(Bundle savedInstanceState)
	{
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.post_image_viewer_layout);
		// Called with an empty title mainly so actionBarTitle is bound before initViews sets the
		// numbered title.
		setActionBarTitle("");
		initViews();
	}

	private void initViews()
	{
		mPager = (ViewPager) findViewById(R.id.pager);
		previousButton = (ImageButton) findViewById(R.id.btnPrevious);
		nextButton = (ImageButton) findViewById(R.id.btnNext);
		// The buttons start as if on the first page. resetMedia corrects them whenever a page is
		// selected.
		previousButton.setEnabled(false);
		nextButton.setEnabled(true);
		previousButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				int currentPos = mPager.getCurrentItem();
				// ViewPager clamps the index, so pressing previous on page 0 stays on page 0.
				mPager.setCurrentItem(currentPos - 1);
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int currentPos = mPager.getCurrentItem();
				mPager.setCurrentItem(currentPos + 1);
			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle.containsKey("returnedMedia"))
		{
			postMediaList = (List<MyPostMedia>) bundle.getSerializable("returnedMedia");
		}
		if (bundle.containsKey("POST"))
		{
			myPost = (MyPost) bundle.getSerializable("POST");
		}
		if (bundle.containsKey("returnedMediaList"))
		{
			// The index picks the selected item from the list. Later steps find its position again
			// with indexOf, which uses equals.
			int position = (Integer) bundle.getSerializable("returnedMediaList");
			selectedMedia = postMediaList.get(position);
		}
		// The adapter gets its own copy of the list, so it does not share postMediaList itself.
		adapter = new PostImageViewerAdapter(this, new ArrayList<MyPostMedia>(postMediaList));
		mPager.setAdapter(adapter);
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				resetMedia(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
		});

		// If no index extra was given, selectedMedia is null and indexOf usually returns -1. The
		// pager then clamps to page 0, and setActionBarTitle(-1) hides the title.
		mPager.setCurrentItem(postMediaList.indexOf(selectedMedia));
		mPager.getSystemUiVisibility();
		setActionBarTitle(postMediaList.indexOf(selectedMedia));
	}

	private void resetMedia(int position)
	{
		selectedMedia = adapter.getItem(position);
		setActionBarTitle(position);
		if (position > 0)
		{
			previousButton.setEnabled(true);
		}
		else
		{
			previousButton.setEnabled(false);
		}
		// With 3 items, position 0 disables previous, position 1 enables both, and position 2
		// disables next.
		if (position < postMediaList.size() - 1)
		{
			nextButton.setEnabled(true);
		}
		else
		{
			nextButton.setEnabled(false);
		}
	}

	public void setActionBarTitle(int position)
	{
		// A negative position means the selected item was not found, so the title is hidden.
		if (position < 0)
		{
			actionBarTitle.setVisibility(View.GONE);
		}
		else
		{
			actionBarTitle.setVisibility(View.VISIBLE);
			// The format gets a 1-based position, so position 0 of 3 items passes 1 and 3.
			actionBarTitle.setText(String.format(getString(R.string.title_activity_image_viewer), position + 1, postMediaList.size()));
		}
	}

	@Override
	public void setActionBarTitle(String title)
	{
		actionBarTitle = (TextView) findViewById(R.id.titleText);
		actionBarTitle.setText(title);
		Button button1 = (Button) findViewById(R.id.leftButton);
		Button rightParentButton = (Button) findViewById(R.id.rightButton);
		// The right-hand toolbar buttons are hidden but still take up space.
		rightParentButton.setVisibility(View.INVISIBLE);
		findViewById(R.id.rightButtonParent).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent)
	{

	}

	@Override
	protected void onNewReceiver(Context context, Intent intent)
	{

	}
}
