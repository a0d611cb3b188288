/*
 * Binds group participants to list rows for a group info screen, using the filtered list from
 * RenvetoContactsBaseAdapter and a ViewHolder kept in the view's tag. The row whose id equals
 * GroupInfoActivity.nonSwipeitemId is drawn as an add-participants entry. Every other row shows
 * the participant's name, an admin badge, a status line and an avatar. The isOwner flag, given at
 * construction or through setOwner, decides whether delete buttons show and whether the owner's
 * own row gets the badge. Button taps are forwarded to the callback set through setCallback.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.GroupInfoActivity;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.GroupParticipants;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class GroupParticipantListAdapter extends RenvetoContactsBaseAdapter {
    private WeakReference<Context> mContext;
    private int                    layoutID;
    private String                 name;
    private ParticipantListAdapterCallback callback;
    private List<ContactBean> mList;
    /**
     * Read on each bind, so a change made through setOwner shows only when rows are next redrawn.
     */
    private boolean isOwner = false;

    public GroupParticipantListAdapter(Context context, int layoutID, List<ContactBean> contacts, boolean isOwner) {
        super(context, layoutID, contacts);
        mContext = new WeakReference<Context>(context);
        this.layoutID = layoutID;
        setOwner(isOwner);
    }

    public interface ParticipantListAdapterCallback {

    
    	public void doMore(View view, int position, ContactBean contact);

    	public void deleteParticipant(int position, ContactBean contact);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;
        // Views are found once per inflated row, and the selection checkbox is hidden in this
        // list.
        if(convertView == null) {
            convertView = ((Activity)mContext.get()).getLayoutInflater().inflate(layoutID, parent, false);
            holder = new ViewHolder();
            holder.photo = (RoundedImageView)convertView.findViewById(R.id.thumbContact);
            holder.name = (TextView)convertView.findViewById(R.id.tvContactName);
            holder.admin = (TextView)convertView.findViewById(R.id.tvAdmin);
            holder.status = (EmojiconTextView)convertView.findViewById(R.id.tvContactMessage);
            holder.isSelectedCheckBox = (CheckBox)convertView.findViewById(R.id.contactSelect);
            holder.isSelectedCheckBox.setVisibility(View.GONE);
            holder.deleteButton = (Button)convertView.findViewById(R.id.deleteButton);
            holder.moreButton = (Button)convertView.findViewById(R.id.moreButton);
            holder.itemDivider = (ImageView)convertView.findViewById(R.id.itemDivider);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        if(position < filteredContacts.size()) {
        final ContactBean contact = getItem(position);
        
        // The logged-in user's JID, compared with each participant's source JID to find the user's
        // own row.
        final String userJid = ApplicationStateData.getInstance().getLogin().getUserJid();
        
        holder.name.setText(contact.getName());
        holder.admin.setVisibility(View.INVISIBLE);
    	// The placeholder row gets the add icon, the primary color and the add-participants label.
    	// It skips the avatar, status, badge and button listeners set below.
    	if (contact.getId().equals(GroupInfoActivity.nonSwipeitemId)) {
			holder.photo.setImageResource(R.drawable.new_add);
    		holder.name.setTextColor(ContextCompat.getColor(mContext.get(), R.color.renveto_primary_color));
    		holder.name.setText(mContext.get().getString(R.string.BROADCAST_ADD_PARTICIPANTS));
    		holder.status.setVisibility(View.GONE);
    	} else {
    		// Participant rows reset status visibility and name color, because a recycled view may
    		// have been the placeholder or may have had its status hidden.
    		holder.status.setVisibility(View.VISIBLE);
    		holder.name.setTextColor(ContextCompat.getColor(mContext.get(), R.color.new_list_item_color));
    		if (!this.isOwner) {
    			holder.deleteButton.setVisibility(View.GONE);
    		} else {
    			holder.deleteButton.setVisibility(View.VISIBLE);
    		}
        		// && binds tighter than ||. The badge shows when the owner views their own row, or
        		// for any participant whose affiliation is Admin or Owner; with a null affiliation
        		// and neither case, the badge stays hidden.
        		if (this.isOwner && contact.getChatWindow().getSourceJid().equals(userJid) || (contact.getGroupParticipant().getAffiliation() != null &&
            		(contact.getGroupParticipant().getAffiliation().equals(GroupParticipants.Affiliations.Admin) || contact.getGroupParticipant().getAffiliation().equals(GroupParticipants.Affiliations.Owner)))) {
                	holder.admin.setText(mContext.get().getString(R.string.admin));
                	holder.admin.setVisibility(View.VISIBLE);
                } else {
                	holder.admin.setVisibility(View.INVISIBLE);
                }
        		
    			String tempStatus = contact.getChatWindow().getStatus();
    			
    			// The user's own row gets an empty status, and a missing status becomes the
    			// default_status text; an empty result then hides the status view.
    			if (contact.getChatWindow().getSourceJid().equals(userJid)) {
    				tempStatus = "";
    			} else if (tempStatus == null) {
    				tempStatus = mContext.get().getResources().getString(R.string.default_status);
    			}
    			
	            if(tempStatus == null || tempStatus.isEmpty()){	            	
	            	holder.status.setVisibility(View.GONE);
	            } else {
	            	holder.status.setText(tempStatus);
	            }
    	
	        // The avatar is sized by the profile_participant_avatar_width dimension and loaded by
	        // chat window id, with the participant's name, the chat color and the contact_avatar
	        // fallback passed along.
	        int contactAvatarWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.profile_participant_avatar_width);
	        Drawable contactPhoto = UIUtility.loadContactPhotoThumbnail(getContext(), contact.getChatWindow().getChatWindowId(),
	                R.drawable.contact_avatar, contact.getName(), contactAvatarWidth, contact.getChatWindow().getColor());
	        holder.photo.setImageDrawable(contactPhoto);
	        
			holder.deleteButton.setOnClickListener(new View.OnClickListener () {
				@Override
				public void onClick(View v) {

					// Delete is ignored when RenvetoManager.isConnectedNotification returns false,
					// and no callback is made.
					if (!RenvetoManager.isConnectedNotification(mContext.get())) {
						return;
					}
					
					if (callback != null) {
						callback.deleteParticipant(position, contact);
					}
				}
	        });
			
	        // Reattached on each bind so the handler carries this row's position and contact
	        // rather than those of a recycled row.
	        holder.moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
		                if (callback != null) {
		                    callback.doMore(v, position, contact);
		                }
				}
	        });
	    }

        }

        return convertView;
    }

    private class ViewHolder {
        RoundedImageView    photo;
        TextView            name;
        TextView admin;
        EmojiconTextView    status;
        CheckBox            isSelectedCheckBox;
        Button              deleteButton;
        Button moreButton;
        ImageView itemDivider;        
    }

    /**
     * Both overloads remove from the filtered list only and leave the redraw to the caller.
     */
    public void removeItem(ContactBean contactBean) {
    	filteredContacts.remove(contactBean);
	}

    @Override
	public void removeItem(int position) {
    	filteredContacts.remove(position);
	}

    public void setCallback(ParticipantListAdapterCallback callback) {
        this.callback = callback;
    }

	public boolean isOwner() {
		return isOwner;
	}

	public void setOwner(boolean isOwner) {
		this.isOwner = isOwner;
	}
}
