/*
 * Builds the contents of a Google Maps marker info window for one chat window: the marker title,
 * an optional description and time split from the snippet, and a thumbnail picked by chat type.
 * One view is inflated in the constructor and refilled on every getInfoContents call, so each
 * marker overwrites the previous marker's content. getInfoContents reads chatWindow, which only
 * the two-argument constructor sets.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.UIUtility;

import java.lang.ref.WeakReference;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
{
	private LayoutInflater inflater = null;
	private View myContentsView;
	public static final String  MARKER_SNIPPET_SPLIT_CHAR= "_";
	private ChatWindow chatWindow;
	private WeakReference<Context> mContext;

	public CustomInfoWindowAdapter(Context context)
	{
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		myContentsView = inflater.inflate(R.layout.custom_info_window, null);
		// Held weakly so the adapter does not keep the context alive; get() can return null once
		// the context is collected.
		mContext = new WeakReference<Context>(context);
	}

	public  CustomInfoWindowAdapter(Context context, ChatWindow chatWindow)
	{
		this(context);
		this.chatWindow = chatWindow;
	}

	@Override
	public View getInfoWindow(Marker marker)
	{
		// Returning null makes the map keep its default frame and ask getInfoContents for the
		// inner view.
		return null;
	}

	@Override
	public View getInfoContents(Marker marker)
	{
		TextView tvTitle = ((TextView) myContentsView.findViewById(R.id.tvTitle));
		TextView tvSnippet = ((TextView) myContentsView.findViewById(R.id.tvDesc));
		TextView tvTime = (TextView)myContentsView.findViewById(R.id.tvTime);
		// Both optional fields start hidden and are shown only when the snippet supplies them,
		// because the shared view keeps the last marker's state.
		tvTime.setVisibility(View.GONE);
		tvSnippet.setVisibility(View.GONE);
		RoundedImageView thumbContact = ((RoundedImageView) myContentsView.findViewById(R.id.thumbContact));
		tvTitle.setText(marker.getTitle());
		String snippet = marker.getSnippet();
		if(snippet != null)
		{
			// Example: "Near park_10:30" gives description "Near park" and time "10:30"; anything
			// after a second underscore is dropped.
			String[] snippetArray = snippet.split(MARKER_SNIPPET_SPLIT_CHAR);
			if(snippetArray.length > 0)
			{
				tvSnippet.setText(snippetArray[0]);
				tvSnippet.setVisibility(View.VISIBLE);
			}
			if(snippetArray.length > 1)
			{
				tvTime.setText(snippetArray[1]);
				tvTime.setVisibility(View.VISIBLE);
			}
		}

		final int defaultImageId;
		final String defaultName;

		// Group is checked before broadcast, so a chat with both flags gets the group placeholder.
		if(chatWindow.isGroupChat())
		{
			defaultImageId = R.drawable.group_chat_list_icon;
		}
		else if(chatWindow.isBroadCastChat())
		{
			defaultImageId = R.drawable.broadcast_chat_list_icon;
		}
		else
		{
			defaultImageId = R.drawable.contact_avatar;
		}

		// Only individual chats pass a nickname to the thumbnail loader; other chat types pass
		// null.
		if(chatWindow.isIndividualChat())
		{
			defaultName = chatWindow.getNickname();
		}
		else
		{
			defaultName = null;
		}

		Drawable photoDrawable = UIUtility.loadContactPhotoThumbnail(mContext.get(), chatWindow.getChatWindowId(),defaultImageId, defaultName,chatWindow.getColor());
		thumbContact.setImageDrawable(photoDrawable);
		return myContentsView;
	}
}
