/*
 * Binds the participant rows of a group screen, including one special add-participants row marked
 * by GroupInfoActivity.nonSwipeitemId. Ordinary rows show photo, name and status, plus a delete
 * button. The delete click first checks the connection, then hands the position and contact to the
 * registered callback. The row matching fromJid never shows a delete button. The add row hides and
 * recolors views that recycling reuses, so the ordinary path restores each of them.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.GroupInfoActivity;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.RenvetoTextView;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class SelectParticipantListAdapter extends RenvetoContactsBaseAdapter {

    private int layoutID;

    public interface SParticipantListAdapterCallback {
        void deleteParticipant(int position, ContactBean contactBean);
    }

    private List<ContactBean> mList;
    /**
     * Weak so the adapter does not keep its Activity alive; getView casts get() to an Activity for
     * the inflater.
     */
    private WeakReference<Context> mContext;
    /**
     * Null matches no row, so until setFromJid is called every ordinary row shows the delete
     * button.
     */
    private String fromJid;
    private boolean isOwner = false;
    private SParticipantListAdapterCallback callback;
    private String name;

    public SelectParticipantListAdapter(Context context, int layoutResourceId, List<ContactBean> list, boolean isOwner) {
        super(context, layoutResourceId, list);
        mContext = new WeakReference<Context>(context);
        this.layoutID = layoutResourceId;
        setOwner(isOwner);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 /* Create ViewHolder Object to hold the reference of UI elements inside
       * the row layout*/
        View row = convertView;
        // Stays null when the contact has no chat window, and that null is passed to the thumbnail
        // loader.
        String color = null;
        ViewHolder holder = null;
        // First check, wheter view inflted or not ?
        if (row == null) {
            // Get layout inflater object.
            LayoutInflater inflater = ((Activity) mContext.get()).getLayoutInflater();
            // from layout inflater object, inflate the layout.
            row = inflater.inflate(layoutID, parent, false);
            // now create ViewHolder and initialize its objects.
            holder = new ViewHolder();
            holder.photo = (RoundedImageView) row
                    .findViewById(R.id.thumbContact);
            holder.name = (RenvetoTextView) row.findViewById(R.id.tvContactName);
            // Saved once at inflation so the default name colors can be restored after the add row
            // has changed them.
            holder.nameColors = holder.name.getTextColors();
            holder.status = (EmojiconTextView) row.findViewById(R.id.tvContactMessage);
            holder.isSelectedCheckBox = (CheckBox) row
                    .findViewById(R.id.contactSelect);
            // Hidden only at inflation; no later step shows it.
            holder.isSelectedCheckBox.setVisibility(View.GONE);
            holder.deleteButton = (Button) row.findViewById(R.id.deleteButton);
            holder.itemDivider = (ImageView) row.findViewById(R.id.itemDivider);
            // setting this ViewHolder object reference to row object.
            row.setTag(holder);

        } else {

            holder = (ViewHolder) row.getTag();
        }
        // Positions at or past the filtered size return the row without binding it.
        if (position < filteredContacts.size()) {
            // now set data using the holder object.
            final ContactBean item = getItem(position);
            ChatWindow chatWindow = item.getChatWindow();
            ApplicationStateData.getInstance().getLogin().getUserJid();
            // Shown again on every bind because the add row hides it on a view that may be
            // recycled.
            holder.itemDivider.setVisibility(View.VISIBLE);
            // The add row returns early. The status, divider and delete button are hidden.
            if (item.getId().equals(GroupInfoActivity.nonSwipeitemId)) {
                holder.photo.setImageResource(R.drawable.new_add);
                holder.name.setText((mContext.get().getString(R.string.BROADCAST_ADD_PARTICIPANTS)));
                holder.name.setTextColor(mContext.get().getResources().getColor(R.color.renveto_primary_color));
                holder.status.setVisibility(View.GONE);
                holder.itemDivider.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                return row;
            }
            if (chatWindow != null && chatWindow.getStatus() != null) {
                holder.status.setVisibility(View.VISIBLE);
                holder.status.setText(chatWindow.getStatus());
            } else {
                // INVISIBLE rather than GONE, so the status keeps its space in the layout.
                holder.status.setVisibility(View.INVISIBLE);
            }

            // A contact with no chat window uses id 0 and a null color for its thumbnail.
            long chatWindowId = 0;

            if (chatWindow != null) {
                chatWindowId = chatWindow.getChatWindowId();
                color = chatWindow.getColor();
            }


            if (item.getId().equals(fromJid)) {
                holder.deleteButton.setVisibility(View.GONE);
            } else {
                holder.deleteButton.setVisibility(View.VISIBLE);
            }

            Drawable photo = UIUtility.loadContactPhotoThumbnail(getContext(), chatWindowId, R.drawable.contact_avatar, item.getName(), color);
            holder.photo.setImageDrawable(photo);
            holder.name.setText(item.getName());
            // Restores the saved colors in case this view last showed the add row in the primary
            // color.
            holder.name.setTextColor(holder.nameColors);

            // Replaced on every bind so the captured position and item match the current row.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    //check whether connected or not
                    if (!RenvetoManager.isConnectedNotification(mContext.get())) {
                        // When not connected the click ends here and the callback is not told.
                        return;
                    }

                    if (callback != null) {
                        callback.deleteParticipant(position, item);
                    }
                }
            });
        }
        return row;
    }

    /**
     * Removes by equals from the filtered list; neither removal method notifies the list, so the
     * caller has to refresh it.
     */
    public void removeItem(ContactBean bean) {
        filteredContacts.remove(bean);
    }

    @Override
    public void removeItem(int position) {
        // Throws IndexOutOfBoundsException when the position is outside the filtered list.
        filteredContacts.remove(position);
    }

    public void setCallback(SParticipantListAdapterCallback callback) {
        this.callback = callback;
    }

    public void setFromJid(String fromJid) {
        this.fromJid = fromJid;
    }

    public boolean isOwner() {
        return isOwner;
    }

    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    /**
     * Cached on the row's tag; nameColors holds the name's original colors from inflation.
     */
    private class ViewHolder {
        ImageView photo, itemDivider;
        TextView admin;
        CheckBox isSelectedCheckBox;
        TextView name;
        ColorStateList nameColors;
        EmojiconTextView status;
        Button deleteButton;
    }
}
