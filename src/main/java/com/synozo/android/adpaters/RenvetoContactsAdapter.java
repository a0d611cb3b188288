/*
 * Renders rows of a contact list in which each row is either a one-letter section heading or a
 * contact with avatar, name, status line and optional info, invite, send-message, favourite and
 * selection controls. getView inflates a row once, caches its views in a ViewHolder tag, then
 * rebinds the views and their click listeners for the contact at that position. Which controls
 * appear depends on flags set through the setters, and on whether the contact has a chat window
 * and whether that chat is a group, broadcast or individual one. In multi-select mode, checkbox
 * and row taps write the selection to the contact and to the equal item in the base adapter's item
 * list, and deselectAll sets it on stored contacts.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.ChatActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class RenvetoContactsAdapter extends RenvetoContactsBaseAdapter {

    /**
     * Fixed at construction; it decides whether checkboxes show, whether row taps toggle selection
     * and which icon container width is used.
     */
    private boolean isMultiSelect = false;
    private boolean inviteView = false;
    private boolean showInfo = false;
    /**
     * Scratch value shared across rows; every bind of a contact row assigns it before it is
     * displayed.
     */
    private String statusText = "";

    /**
     * Favourite markers show only when this is set and the contact's chat window is a favourite.
     */
    public void setShowFavorites(boolean showFavorites) {
        this.showFavorites = showFavorites;
    }

    private boolean showFavorites = false;

    private int layoutID;
    private WeakReference<Context> mContext;
    private RenvetoContactsAdapterCallback callback;

    /**
     * The send-message button shows only when this is set, the contact has a chat window and
     * multi-select is off.
     */
    public void setShowMsgIcon(boolean showMsgIcon) {
        this.showMsgIcon = showMsgIcon;
    }

    private boolean showMsgIcon = false;

    /**
     * The invite button shows only when this is set, the contact has no chat window and
     * multi-select is off.
     */
    public void setShowInviteIcon(boolean showInviteIcon) {
        this.showInviteIcon = showInviteIcon;
    }

    private boolean showInviteIcon = false;

    public RenvetoContactsAdapter(Context context, int layoutID, List<ContactBean> objects, boolean isMultiSelect) {
        super(context, layoutID, objects);
        this.layoutID = layoutID;
        mContext = new WeakReference<Context>(context);
        this.isMultiSelect = isMultiSelect;
    }

    public void setInviteView(boolean inviteView) {
        this.inviteView = inviteView;
    }

    public boolean isShowInfo() {
        return showInfo;
    }

    public void setShowInfo(boolean showInfo) {
        this.showInfo = showInfo;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder rowHolder = null;
        // Only a freshly inflated row gets its holder and the checkbox and info-button visibility;
        // a recycled row keeps what was set when it was created, so changing showInfo later
        // reaches new rows only.
        if (rowView == null) {
            LayoutInflater mInflater = ((Activity) mContext.get())
                    .getLayoutInflater();
            rowView = mInflater.inflate(layoutID,
                    parent, false);
            rowHolder = new ViewHolder();
            rowHolder.photo = (RoundedImageView) rowView
                    .findViewById(R.id.thumbContact);
            rowHolder.name = (TextView) rowView
                    .findViewById(R.id.tvContactName);
            rowHolder.date = (TextView) rowView
                    .findViewById(R.id.tvDate);
            rowHolder.infoButton = (ImageButton) rowView
                    .findViewById(R.id.btnInfo);
            rowHolder.status = (EmojiconTextView) rowView
                    .findViewById(R.id.tvContactMessage);
            rowHolder.isSelectedCheckBox = (CheckBox) rowView
                    .findViewById(R.id.contactSelect);
            if (!isMultiSelect)
                rowHolder.isSelectedCheckBox.setVisibility(View.GONE);
            if (showInfo)
                rowHolder.infoButton.setVisibility(View.VISIBLE);
            else
                rowHolder.infoButton.setVisibility(View.GONE);

            rowHolder.itemParent = rowView.findViewById(R.id.layoutAttDetailsSecondLevel);
            rowHolder.headingLL = (LinearLayout) rowView.findViewById(R.id.headingLL);
            rowHolder.headingTV = (TextView) rowView.findViewById(R.id.headingTV);
            rowHolder.favoriteParent = rowView.findViewById(R.id.favoriteBtn);
            rowHolder.inviteBtn=(TextView) rowView.findViewById(R.id.btnInvite);
            rowHolder.sendMessageBtn = (ImageButton) rowView.findViewById(R.id.btnSendMessage);
            rowHolder.listDivider = rowView.findViewById(R.id.listDivider);
            rowHolder.iconContainer = (RelativeLayout) rowView.findViewById(R.id.iconContainer);
            rowView.setTag(rowHolder);
        } else {
            rowHolder = (ViewHolder) convertView.getTag();
        }
        // Positions at or past the filtered contact count are returned without binding anything.
        if (position < filteredContacts.size()) {
            rowHolder.infoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callback != null)
                        callback.infoClicked(position, v);
                }
            });
            final ViewHolder finalRowHolder = rowHolder;
            final ContactBean contact = getItem(position);
            final String name = contact.getName();
            // In multi-select, taps on a row whose id is empty return before the callback;
            // otherwise the checkbox is flipped and the new state stored on the contact and on the
            // equal entry in getItemList. The callback fires in single-select mode too.
            rowView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isMultiSelect) {
                        if (contact.getId().equals(""))
                            return;
                        finalRowHolder.isSelectedCheckBox.setChecked(!finalRowHolder.isSelectedCheckBox.isChecked());
                        contact.setSelected(finalRowHolder.isSelectedCheckBox
                                .isChecked());
                        getItemList().get(getItemList().indexOf(contact)).setSelected(contact.isSelected());
                    }
                    if (callback != null)
                        callback.rowClicked(position, v);

                }
            });

            // Reads the phone numbers stored for this contact id and passes them to the
            // share-invite flow.
            rowHolder.inviteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = String.valueOf(contact.getId());
                    if(id!=null) {
                        List<ContactBase> recipients = ContactsManagerUtil.readContactsPhoneList(mContext.get(), id);
                        RenvetoManager.ShareInvite((Activity) mContext.get(), recipients);
                    }

                }
            });
            // Opens the chat screen for this contact, passing its source jid under JITID_VALUE;
            // nothing happens when the jid is null.
            rowHolder.sendMessageBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (contact.getChatWindow().getSourceJid() != null) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("JITID_VALUE", contact.getChatWindow().getSourceJid());
                        ApplicationStateManagementUtility.launchActivity(mContext.get(), ChatActivity.class, params);
                    }
                }
            });
            // A one-character name with an empty or null id marks a section heading: the contact
            // part is hidden and the letter is shown in the heading layout.
            if (contact != null && name.length() == 1 && (String.valueOf(contact.getId()).equalsIgnoreCase("") || contact.getId() == null)) {
                rowHolder.itemParent.setVisibility(View.GONE);
                rowHolder.headingLL.setVisibility(View.VISIBLE);
                rowHolder.headingTV.setText(contact.getName());
            } else {
                // The icon container width comes from one of two dimension resources depending on
                // multi-select.
                ViewGroup.LayoutParams layoutParams = rowHolder.iconContainer.getLayoutParams();
                if (isMultiSelect)
                    layoutParams.width = mContext.get().getResources().getDimensionPixelSize(R.dimen.participants_row_icon_container_width);
                else
                    layoutParams.width = mContext.get().getResources().getDimensionPixelSize(R.dimen.profile_options_row_icon_container_width);
                rowHolder.iconContainer.setLayoutParams(layoutParams);
                // Hidden first on every bind and shown again below only for contacts without a
                // chat window.
                rowHolder.inviteBtn.setVisibility(View.GONE);
                rowHolder.itemParent.setVisibility(View.VISIBLE);
                rowHolder.headingLL.setVisibility(View.GONE);
                String first = "";
                rowHolder.name.setText(contact.getName());
                // Individual chats replace the contact name with the display name from
                // RenvetoManager.
                if (contact.getChatWindow() != null && contact.getChatWindow().isIndividualChat()) {
                    rowHolder.name.setText(RenvetoManager.getContactDisplayName(contact.getChatWindow()));
                }
                rowHolder.photo.setImageResource(R.drawable.contact_avatar);
                if (contact.getChatWindow() != null) {
                    if (showMsgIcon && !isMultiSelect)
                        rowHolder.sendMessageBtn.setVisibility(View.VISIBLE);
                    // The status line depends on the chat kind: group and broadcast chats list
                    // participant names, individual chats use their status or the default status
                    // string. Only individual chats pass their nickname to the avatar loader;
                    // other kinds pass an empty string with their own default icon.
                    statusText = contact.getChatWindow().getStatus();
                    int defaultAvtartResourceId = R.drawable.contact_avatar;
                    if (contact.getChatWindow().isGroupChat()) {
                        defaultAvtartResourceId = R.drawable.group_chat_list_icon;
                        statusText = RenvetoManager.getGroupParticipantNames(contact.getChatWindow().getSourceJid());
                        first = "";
                    } else if (contact.getChatWindow().isBroadCastChat()) {
                        defaultAvtartResourceId = R.drawable.broadcast_chat_list_icon;
                        statusText = RenvetoManager.getBroadCastParticipantNames(contact.getChatWindow().getChatWindowId());
                        first = "";
                    } else if (contact.getChatWindow().isIndividualChat()) {
                        first = contact.getChatWindow().getNickname();
                        if (statusText == null)
                            statusText = mContext.get().getResources().getString(R.string.default_status);
                    }

                    int width = mContext.get().getResources().getDimensionPixelSize(R.dimen.profile_participant_avatar_width);
                    Drawable avatarDrawable = UIUtility.loadContactPhotoThumbnail(mContext.get(), contact.getChatWindow().getChatWindowId(), defaultAvtartResourceId, first, width, contact.getChatWindow().getColor());
                    rowHolder.photo.setImageDrawable(avatarDrawable);
                } else {
                    if (showInviteIcon && !isMultiSelect)
                        rowHolder.inviteBtn.setVisibility(View.VISIBLE);
                    rowHolder.sendMessageBtn.setVisibility(View.GONE);
                    rowHolder.name.setText(contact.getName());
                    statusText = "";
                }
                if (statusText == null)
                    statusText = "";

                // The status line is shown for contacts where isRenvetoContact is true, shows the
                // phone number in invite view, and is hidden otherwise.
                if (contact.isRenvetoContact()) {
                    rowHolder.status.setText(statusText);
                    rowHolder.status.setVisibility(View.VISIBLE);
                } else if (inviteView) {
                    statusText = contact.getPhone();
                    rowHolder.status.setText(statusText);
                    rowHolder.status.setVisibility(View.VISIBLE);
                } else {
                    rowHolder.status.setVisibility(View.GONE);
                }
                if (showFavorites && contact.getChatWindow() != null && contact.getChatWindow().isFavourite())
                    rowHolder.favoriteParent.setVisibility(View.VISIBLE);
                else
                    rowHolder.favoriteParent.setVisibility(View.GONE);
            }
            // The last element hides its divider.
            if (contact.isLastElement()) {
                rowHolder.listDivider.setVisibility(View.GONE);
            } else {
                rowHolder.listDivider.setVisibility(View.VISIBLE);
            }
            // The checkbox needs its own listener because it takes taps itself; its checked state
            // is reset from the contact on each bind since rows are reused.
            if (isMultiSelect) {
                rowHolder.isSelectedCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CheckBox check = (CheckBox) v;
                        contact.setSelected(check.isChecked());
                        getItemList().get(getItemList().indexOf(contact)).setSelected(contact.isSelected());
                    }
                });
                rowHolder.isSelectedCheckBox.setChecked(contact.isSelected());
            }
        }
        return rowView;
    }

    public void setCallback(RenvetoContactsAdapterCallback callback){
        this.callback=callback;
    }

    /**
     * Lets the host react to row taps and info-button taps by position.
     */
    public interface RenvetoContactsAdapterCallback{
        void rowClicked(int position,View view);
        void infoClicked(int position,View view);

    }



    private class ViewHolder {
        RoundedImageView photo;
        TextView name;
        EmojiconTextView status;
        TextView date;
        ImageButton infoButton;
        CheckBox isSelectedCheckBox;
        View itemParent;
        LinearLayout headingLL;
        TextView headingTV;
        View favoriteParent;
        TextView inviteBtn;
        ImageButton sendMessageBtn;
        View listDivider;
        RelativeLayout iconContainer;

    }

    /**
     * Sets every stored contact except those with an empty id (headings) to the given state, so
     * true selects all and false clears all, then refreshes the list.
     */
    @Override
    public void deselectAll(boolean checked) {
        for (ContactBean contact : storedContacts) {
            if (!"".equals(contact.getId()))
                contact.setSelected(checked);
        }
        this.notifyDataSetChanged();
    }
}
