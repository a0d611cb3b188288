/*
 * Binds group and broadcast chats to list rows. It reuses inflated rows through a ViewHolder kept
 * in the view's tag, and reads items from the filtered list held by RenvetoContactsBaseAdapter.
 * Each bound row shows the nickname, a status line chosen from the chat's creation state, the
 * formatted create date and an avatar. Two buttons forward taps to the callback passed to
 * setCallback, and they do nothing until that callback is set.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.IconButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class GroupListAdapter extends RenvetoContactsBaseAdapter {
	/**
	 * Held weakly. getView casts its target to Activity to inflate rows, and reads strings and
	 * drawables from it, so the context given to the constructor must be an Activity.
	 */
	private WeakReference<Context> mContext;
	private int    layoutID;
	private String statusText;
	/**
	 * Receives More and Trash/Exit taps; it stays null until setCallback is called.
	 */
	private GroupListAdapterCallback callback;

	public GroupListAdapter(Context context, int layoutID, ArrayList<ContactBean> contacts) {
		super(context, layoutID, contacts);
		mContext = new WeakReference<Context>(context);
		this.layoutID = layoutID;
	}
	
    /**
     * Implemented by the hosting screen; position and contact are the values captured when the row
     * was last bound.
     */
    public interface GroupListAdapterCallback {

    
    	public void doMore(View view, int position, ContactBean contact);

    	public void deleteGroup(int position, ContactBean contact);
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		// Views are looked up only when a row is first inflated, and the checkbox and counter are
		// hidden here once; a recycled row takes its holder back from the tag.
		if (convertView == null) {
            convertView = ((Activity)mContext.get()).getLayoutInflater().inflate(layoutID, parent, false);
            holder = new ViewHolder();
			holder.photo = (ImageView) convertView.findViewById(R.id.thumbContact);
			holder.name = (TextView) convertView.findViewById(R.id.tvContactName);
			holder.status = (TextView) convertView.findViewById(R.id.tvContactMessage);
			holder.date = (TextView) convertView.findViewById(R.id.tvDate);
			holder.counter = (TextView) convertView.findViewById(R.id.tvNotification);
			holder.moreButton = (IconButton) convertView.findViewById(R.id.moreButton);
			holder.deleteButton = (IconButton) convertView.findViewById(R.id.deleteButton);
			holder.counter.setVisibility(View.GONE);			
			holder.isSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.contactSelect);
			holder.isSelectedCheckBox.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A position past the end of the filtered list returns the row without rebinding it.
        if(position < filteredContacts.size()) {
			final ContactBean contact = getItem(position);
            
        	holder.name.setText(contact.getChatWindow().getNickname());
			holder.counter.setVisibility(View.INVISIBLE);

        	// TEMP or FAILED shows the creating_group_retry text, RETRY shows creating_group, and
        	// any other status shows the bean's participant text.
        	if (contact.getChatWindow().getChatStatus().equals(ChatWindow.ChatStatus.TEMP) || contact.getChatWindow().getChatStatus().equals(ChatWindow.ChatStatus.FAILED)) {
        		statusText = mContext.get().getText(R.string.creating_group_retry).toString();
        	} else if (contact.getChatWindow().getChatStatus().equals(ChatWindow.ChatStatus.RETRY)) {
        		statusText = mContext.get().getText(R.string.creating_group).toString();
        	} else {
        		statusText = contact.getParticipants();
        	}
            
			holder.status.setText(statusText);

			// The create date goes through RenvetoManager.getAdjustedTimeMillis before formatting.
			Date date = new Date(RenvetoManager.getAdjustedTimeMillis(contact.getChatWindow().getCreateDate()));
			holder.date.setText(DateTimeUtility.formatDate(date));

			// Broadcast lists get a fixed icon; other groups get a thumbnail loaded by chat window
			// id, with group_chat_list_icon as the fallback resource and the chat color passed
			// along.
			if (contact.getChatWindow().isBroadCastChat()) {
				holder.photo.setImageResource(R.drawable.broadcast_list_icon);
			} else {
	    		Drawable contactPhoto = UIUtility.loadContactPhotoThumbnail(getContext(), contact.getChatWindow().getChatWindowId(),
	    				R.drawable.group_chat_list_icon, contact.getChatWindow().getColor());
				holder.photo.setImageDrawable(contactPhoto);
			}

			contact.getChatWindow().getSourceJid();

			// Listeners are set on every bind because a recycled row would otherwise keep handlers
			// pointing at the position and contact it showed before.
			holder.moreButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.doMore(v, position, contact);
					}
				}
			});
			
			// A group already left, or a broadcast list, offers Trash; a group still joined offers
			// Exit. Both labels lead to the same deleteGroup callback.
			if (contact.getChatWindow().isLeft() || contact.getChatWindow().isBroadCastChat()) {
				holder.deleteButton.setText(R.string.Trash);
			    holder.deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext.get(), R.drawable.trash_icon_white), null, null);				
			} else {
				holder.deleteButton.setText(R.string.Exit);
			    holder.deleteButton.setCompoundDrawablesWithIntrinsicBounds(null, ContextCompat.getDrawable(mContext.get(), R.drawable.exit_icon_white), null, null);				
			}

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.deleteGroup(position, contact);
					}
				}
			});
        }

		return convertView;
	}
	
	private class ViewHolder {
		ImageView photo;
		TextView  name;
		TextView  status;
		TextView  date;
		TextView  counter;
		CheckBox  isSelectedCheckBox;
		IconButton deleteButton;
		IconButton moreButton;
	}

	/**
	 * Removes from the filtered list only, so the contact comes back when the filter is cleared;
	 * no redraw is triggered here.
	 */
	public void removeItem(ContactBean contactBean) {
		filteredContacts.remove(contactBean);
	}
	
	public void setCallback(GroupListAdapterCallback callback) {
		this.callback = callback;
	}
}
