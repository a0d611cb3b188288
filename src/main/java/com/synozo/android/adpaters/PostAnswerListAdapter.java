/*
 * Shows answers to a post, each with the commenter's avatar, decoded answer text, name, answer
 * time and a message button. The adapter keeps its own copy of the answers and overrides getCount
 * and getItem, so setItemList and addItem decide what is shown. Avatar details come from a chat
 * window looked up by the commenter's JID. setFromJid must be called before the first getView,
 * because each bind compares fromJid with the row's sender to enable or disable messaging.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renveto.posting.clientapi.beans.response.PostAnswer;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class PostAnswerListAdapter extends ArrayAdapter<PostAnswer>{

	private int layoutID;
	private List<PostAnswer> mList;
	private PostAnswerAdapterCallback callback;
	private String fromJid;
	private String name;
	public PostAnswerListAdapter( Context context,
			int layoutID,
			List<PostAnswer> list
			) {

		super( context, layoutID, list );
		this.layoutID = layoutID;
		// A copy, so later changes to the caller's list do not reach this adapter; the copy passed
		// to super is not what getCount and getItem read.
		mList = new ArrayList<PostAnswer>(list);

	}
	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {
		ViewHolder holder;
		if( convertView == null ) {
			convertView = ( (Activity)getContext() ).getLayoutInflater().inflate( layoutID, parent, false );
			holder = new ViewHolder();

			holder.avatar = (RoundedImageView)convertView.findViewById( R.id.avatarPic );
			holder.answer = (TextView)convertView.findViewById( R.id.tvAnswer );
			holder.posterName = (TextView)convertView.findViewById( R.id.tvPosterName );
			holder.postTime = (TextView)convertView.findViewById( R.id.tvPostTime );
			holder.message = (TextView)convertView.findViewById( R.id.tvMessage );

			convertView.setTag( holder );
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		final PostAnswer postAnswer = getItem( position );

		// The sender JID is the commenter plus RenvetoManager.getJidPart(). It is used both to find
		// a chat window and to compare against fromJid.
		String senderJid = postAnswer.getCommenter()+RenvetoManager.getJidPart();
		ChatWindow cw = ApplicationStateData.getInstance().getChatWindow(senderJid);
		Drawable drawable=null;
		String nickName = null;
		long chatWindowId = 0;
		String initialBgColour = null;
		// With no chat window the avatar loader gets id 0 and a null nickname and colour, and
		// contact_avatar is passed as the fallback image.
		if(cw!=null){
			chatWindowId = cw.getChatWindowId();
			nickName = cw.getNickname();
			initialBgColour = cw.getColor();
		}
		drawable = UIUtility.loadContactPhotoThumbnail(getContext(), chatWindowId,R.drawable.contact_avatar,nickName,initialBgColour);
		try {
			// Answer content is stored URL-encoded; for example "Hi+there%21" decodes to "Hi
			// there!". UTF-8 is a charset every Java platform must support, so the catch is not
			// reached in practice.
			String answer = URLDecoder.decode( postAnswer.getContent(), "UTF-8" );
			holder.answer.setText(  answer );
		} catch ( UnsupportedEncodingException e ) {
		}

		holder.avatar.setImageDrawable(drawable);
		holder.posterName.setText( postAnswer.getCommenter() );

		String time = DateTimeUtility.formatPostDate( getContext().getString( R.string.answered ), postAnswer.getAnswerDate(), getContext() );
		holder.postTime.setText(  time );

		// The current user cannot message themselves: the button is disabled on their own answers
		// and enabled on everyone else's, reset on each bind for recycled rows.
		if(fromJid.equals(senderJid)){
			holder.message.setEnabled( false );
		}else{
			holder.message.setEnabled( true );
		}

		// A new listener on each bind captures this row's position and answer, so a recycled
		// button never reports the row it showed before.
		holder.message.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				if( callback != null )
					callback.messageCommentor( position, postAnswer );
			}
		} );

		return convertView;
	}

	private class ViewHolder {
		RoundedImageView avatar;
		TextView answer;
		TextView posterName;
		TextView postTime;
		TextView message;
	}

	public void setCallback( PostAnswerAdapterCallback listener ) {
		callback = listener;
	}

	public void setFromJid(String fromJid){
		this.fromJid = fromJid;
	}

	/**
	 * Replaces the copy, but the list redraws only after notifyDataSetChanged, which neither this
	 * method nor addItem calls.
	 */
	public void setItemList(List<PostAnswer> list){
		mList = new ArrayList<PostAnswer>(list);
	}

	public void addItem(PostAnswer answer){
		mList.add( answer );
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public PostAnswer getItem( int position ) {
		return mList.get( position );
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	public interface PostAnswerAdapterCallback {
		public void messageCommentor( int position, PostAnswer postAnswer );
	}
}
