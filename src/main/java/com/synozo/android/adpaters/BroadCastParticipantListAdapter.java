/*
 * Binds rows of a broadcast participant list. One special entry, whose id equals
 * GroupInfoActivity.nonSwipeitemId, is drawn as an add-participants action. Every other row shows
 * the contact's name, a generated avatar tinted with the chat window color, and a status line that
 * is blank for the logged-in user's own entry. Row views are created once and reused through a
 * ViewHolder tag. The delete and more buttons pass the position and the contact to a registered
 * ParticipantListAdapterCallback. The owner flag is only stored and exposed here.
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
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class BroadCastParticipantListAdapter extends RenvetoContactsBaseAdapter {

    /**
     * Held weakly; getView casts it to Activity for inflation and reads strings, colors and
     * dimensions through it, so it must still be reachable while rows are bound.
     */
    private WeakReference<Context> mContext;
    private int layoutID;
    private ParticipantListAdapterCallback callback;
    private boolean isOwner = false;
    private String name;
    private List<ContactBean> mList;

    public BroadCastParticipantListAdapter(Context context, int resourceId, List<ContactBean> list, boolean isOwner) {
        super(context, resourceId, list);
        mContext = new WeakReference<Context>(context);
        this.layoutID = resourceId;
        setOwner(isOwner);
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        ViewHolder holder;

        if (row == null) {
            row = ((Activity)mContext.get()).getLayoutInflater().inflate(layoutID, parent, false);

            holder = new ViewHolder();
            holder.photo = (RoundedImageView) row.findViewById(R.id.thumbContact);
            holder.name = (TextView) row.findViewById(R.id.tvContactName);
            holder.admin = (TextView) row.findViewById(R.id.tvAdmin);
            holder.admin.setVisibility(View.GONE);
            holder.status = (EmojiconTextView) row.findViewById(R.id.tvContactMessage);

            holder.isSelectedCheckBox = (CheckBox)row.findViewById(R.id.contactSelect);
            holder.isSelectedCheckBox.setVisibility(View.GONE);

            holder.deleteButton = (Button)row.findViewById(R.id.deleteButton);
            holder.moreButton = (Button)row.findViewById(R.id.moreButton);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        if(position < filteredContacts.size()) {

            final ContactBean contact = getItem(position);

            // color is left null when there is no chat window to read it from.
            String color = null;
            if( contact != null && contact.getChatWindow() != null)
                color = contact.getChatWindow().getColor();

            final String jid = ApplicationStateData.getInstance().getLogin().getUserJid();

            // The add-participants entry returns early after setting its icon, label and primary
            // text color. Because rows are recycled, the code after this branch restores the
            // status visibility and the name color that this entry changed.
            if(contact.getId().equals(GroupInfoActivity.nonSwipeitemId)) {
                holder.photo.setImageResource(R.drawable.new_add);
                holder.name.setText(mContext.get().getString(R.string.BROADCAST_ADD_PARTICIPANTS));
                holder.name.setTextColor(ContextCompat.getColor(mContext.get(), R.color.renveto_primary_color));
                holder.status.setVisibility(View.GONE);
                return row;
            } else {
                holder.status.setVisibility(View.VISIBLE);
            }

            holder.name.setTextColor(ContextCompat.getColor(mContext.get(), R.color.new_list_item_color));
            String status_text = contact.getChatWindow().getStatus();

            // The logged-in user's own row (sourceJid equal to the login jid) shows no status, a
            // null status falls back to default_status, and any other value is shown as is. An
            // empty string, like the own-row case, hides the status line.
            if(contact.getChatWindow().getSourceJid().equals(jid)) {
                status_text = "";
            } else if(status_text == null){
                status_text = mContext.get().getResources().getString(R.string.default_status);
            }

            if(status_text != null && !status_text.isEmpty()) {
                holder.status.setText(status_text);
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }

            int defaultImageResId = R.drawable.contact_avatar;
            int size = mContext.get().getResources()
                    .getDimensionPixelSize(R.dimen.profile_participant_avatar_width);

            Drawable drawable = UIUtility.loadContactPhotoThumbnail(getContext(), 0, defaultImageResId, contact.getName(), size, color);
            holder.photo.setImageDrawable(drawable);
            holder.name.setText(contact.getName());

            // Deleting needs a connection: when RenvetoManager.isConnectedNotification returns
            // false, the click does nothing and the callback is not reached.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!RenvetoManager.isConnectedNotification(mContext.get()))
                        return;
                    if(callback != null) {
                        callback.deleteParticipant(position, contact);
                    }
                }
            });

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callback != null) {
                        callback.doMore(v, position, contact);
                    }
                }
            });

        }
        return row;
    }

    /**
     * Both removal methods change only filteredContacts and neither calls notifyDataSetChanged, so
     * the caller has to do that for the list to update.
     */
    public void removeItem(ContactBean bean) {
        filteredContacts.remove(bean);
    }

    /**
     * Removes by index; the int parameter selects List.remove(int) rather than removal by object.
     */
    @Override
    public void removeItem(int pos) {
        filteredContacts.remove(pos);
    }

    public void setCallback(ParticipantListAdapterCallback callback) {
        this.callback = callback;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean owner) {
        isOwner = owner;
    }

    /**
     * Both methods are called from row button clicks with the row position and its contact; with
     * no callback set, the clicks do nothing.
     */
    public interface ParticipantListAdapterCallback {

        void doMore(View view, int position, ContactBean contactBean);
        void deleteParticipant(int position, ContactBean contactBean);

    }

    private class ViewHolder {

        RoundedImageView photo;
        TextView name;
        TextView admin;
        ImageView adminLogo;
        EmojiconTextView status;
        CheckBox isSelectedCheckBox;
        Button deleteButton;
        Button moreButton;

    }

}
