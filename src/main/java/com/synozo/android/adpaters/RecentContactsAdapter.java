/*
 * Binds rows of a recent-chats list from the filtered contacts held by the base adapter, showing
 * each chat's name, unread count and photo. Individual chats with no matching stored contact are
 * labelled from their jid instead. Group and broadcast chats get their own default icons. The
 * caller chooses the layout resource, and each row's views are cached on its tag.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.RenvetoTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jxmpp.util.XmppStringUtils;

public class RecentContactsAdapter extends RenvetoContactsBaseAdapter {

    private int layoutID;

    public interface RecentContactAdapterCallback {
        void rowClicked(int position, View view);

        void delete(int position, View view);

        void more(int position, View view);
    }

    /**
     * Weak so the list does not keep its Activity alive; getView casts get() to an Activity and
     * reads strings and dimensions from it.
     */
    private WeakReference<Context> mContext;
    private RecentContactAdapterCallback callback;
    /**
     * Reset to empty at each bind and rebuilt from the row's chat window, so one row's text never
     * carries over to the next.
     */
    private String statusText;

    public RecentContactsAdapter(Context context, int layoutResourceId, ArrayList<ContactBean> contactList) {
        super(context, layoutResourceId, contactList);
        mContext = new WeakReference<Context>(context);
        this.layoutID = layoutResourceId;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
 /* Create ViewHolder Object to hold the reference of UI elements inside
       * the row layout*/
        View row = convertView;
        ViewHolder holder = null;
        // First check, wheter view inflted or not ?
        if (row == null) {
            // Get layout inflater object.
            LayoutInflater inflater = ((Activity) mContext.get()).getLayoutInflater();
            // from layout inflater object, inflate the layout.
            row = inflater.inflate(layoutID, parent, false);
            // now create ViewHolder and initialize its objects.
            holder = new ViewHolder();
            holder.name = (TextView) row
                    .findViewById(R.id.main_nav_grid_title);
            holder.countParent = row.findViewById(R.id.countParent);
            holder.counter = (RenvetoTextView) row.findViewById(R.id.tvCount);
            holder.photo = (RoundedImageView) row.findViewById(R.id.main_nav_grid_image);
            // setting this ViewHolder object reference to row object.
            row.setTag(holder);
        } else {

            holder = (ViewHolder) row.getTag();
        }
        statusText = "";
        // Positions at or past the filtered size return the row without binding it, so a recycled
        // row keeps its old content.
        if (position < filteredContacts.size()) {
            // now set data using the holder object.
            ContactBean contactBean = getItem(position);
            holder.name.setText(contactBean.getName());
            if (contactBean.getChatWindow() != null && contactBean.getChatWindow().isIndividualChat()) {
                // Example: with no stored contact for a source jid whose local part is "bob" and a
                // nickname "B", the name becomes "bob (B)"; without a nickname it is just "bob".
                if (DBAdapter.getInstance().getFoomocontactByJid(contactBean.getChatWindow().getSourceJid()) == null) {
                    String jid = XmppStringUtils.parseLocalpart(contactBean.getChatWindow().getSourceJid());
                    if (contactBean.getChatWindow().getNickname() != null) {
                        jid += " (" + contactBean.getChatWindow().getNickname() + ")";
                    }
                    holder.name.setText(jid);
                }

            }
            // A count of 0 or less hides the counter, so a recycled row never shows a stale
            // number.
            if (contactBean.getMessageCount() > 0) {
                holder.counter.setVisibility(View.VISIBLE);

                holder.counter.setText(String.valueOf(contactBean.getMessageCount()));
            } else {
                holder.counter.setVisibility(View.GONE);
            }
            if (contactBean.getChatWindow() != null) {

                if (contactBean.getChatWindow().getLastMessage() != null) {
                    statusText = contactBean.getChatWindow().getLastMessage();
                }
                // Checked after the last message, so a composing state replaces it with the typing
                // string.
                if (ChatState.composing.equals(contactBean.getChatWindow().getChatState())) {
                    statusText = mContext.get().getString(R.string.typing_status);
                }

                // Starts from the plain avatar; group chats take the group icon, otherwise
                // broadcast chats take the broadcast icon.
                int icon = R.drawable.contact_avatar;
                if (contactBean.getChatWindow().isGroupChat()) {
                    icon = R.drawable.group_chat_list_icon;
                    String lastMessageSender = contactBean.getChatWindow().getLastMessageSender();
                    // For a group the sender is placed into the chat_list_sender_name format
                    // together with the current text, so the typing string is wrapped too when a
                    // sender is set.
                    if (lastMessageSender != null && !lastMessageSender.isEmpty()) {
                        statusText = String.format(mContext.get().getString(R.string.chat_list_sender_name), lastMessageSender, statusText);
                    }
                } else if (contactBean.getChatWindow().isBroadCastChat()) {
                    icon = R.drawable.broadcast_chat_list_icon;
                }
                String nickname = "";
                // Only individual chats pass a nickname to the thumbnail loader; all others pass
                // an empty string.
                if (contactBean.getChatWindow().isIndividualChat()) {
                    nickname = contactBean.getChatWindow().getNickname();
                }
                // The icon size is read from the dimension resource in pixels, so it follows the
                // device density.
                int dim = mContext.get().getResources().getDimensionPixelSize(R.dimen.navigation_icon_width_height);
                Drawable image = UIUtility.loadContactPhotoThumbnail(getContext(), contactBean.getChatWindow().getChatWindowId(), icon
                        , nickname, dim, contactBean.getChatWindow().getColor());
                holder.photo.setImageDrawable(image);
            }
        }

        return row;
    }

    public void setCallback(RecentContactAdapterCallback callback) {
        this.callback = callback;
    }

    private class ViewHolder {
        public TextView name;
        public RoundedImageView photo;
        public RenvetoTextView counter;
        public View countParent;
    }
}
