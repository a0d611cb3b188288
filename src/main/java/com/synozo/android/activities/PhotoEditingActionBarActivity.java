/*
 * Holds two URIs as plain fields with getters and setters: the last photo taken and one recorded
 * from an activity result. It also gives empty bodies for two receiver callbacks from the base
 * class. Both URIs start null.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;

public class PhotoEditingActionBarActivity extends QuickActionBarActivity
{
	private Uri uriOfLastPhotoTaken = null;
	private Uri uriOfOnActivityResult = null;

	public Uri getUriOfOnActivityResult()
	{
		return uriOfOnActivityResult;
	}

	public void setUriOfOnActivityResult(Uri uriOfOnActivityResult)
	{
		this.uriOfOnActivityResult = uriOfOnActivityResult;
	}

	public Uri getUriOfLastPhotoTaken()
	{
		return uriOfLastPhotoTaken;
	}

	public void setUriOfLastPhotoTaken(Uri uriOfLastPhotoTaken)
	{
		this.uriOfLastPhotoTaken = uriOfLastPhotoTaken;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		getCurrentFocus();
		return super.dispatchTouchEvent(ev);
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
