/*
 * Binds broadcast-list rows. Each ContactBean's chat window supplies the nickname, a
 * participant-names line from RenvetoManager and a last-message date, and every row gets the same
 * broadcast icon. Rows are inflated once and reused through a ViewHolder stored as the view tag.
 * The more button forwards to a registered BroadcastListAdapterCallback. The delete button first
 * deletes the chat window through DBAdapter, then drops the contact from filteredContacts, then
 * notifies the callback.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.DateTimeUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class BroadCastListAdapter extends RenvetoContactsBaseAdapter {

    /**
     * Held weakly so the adapter does not keep the screen alive; getView casts it to Activity to
     * inflate rows, so it must be an Activity that is still reachable.
     */
    private WeakReference<Context> mContext;
    private int layoutID;
    private BroadcastListAdapterCallback callback;

    public BroadCastListAdapter(Context context, int resourceId, ArrayList<ContactBean> list) {
        super(context, resourceId, list);
        mContext = new WeakReference<Context>(context);
        this.layoutID = resourceId;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        ViewHolder holder;

        // A null row means no recycled view is available, so the layout is inflated and its child
        // views are looked up once; the counter and the selection checkbox are hidden because
        // broadcast rows do not use them.
        if (row == null) {
            row = ((Activity)mContext.get()).getLayoutInflater().inflate(layoutID, parent, false);

            holder = new ViewHolder();
            holder.photo = (ImageView) row.findViewById(R.id.thumbContact);
            holder.name = (TextView) row.findViewById(R.id.tvContactName);
            holder.status = (TextView) row.findViewById(R.id.tvContactMessage);
            holder.date = (TextView) row.findViewById(R.id.tvDate);

            holder.counter = (TextView) row.findViewById(R.id.tvNotification);

            //hide the counter.
            holder.counter.setVisibility(View.GONE);

            holder.moreButton = (Button)row.findViewById(R.id.moreButton);

            holder.deleteButton = (Button)row.findViewById(R.id.deleteButton);

            holder.isSelectedCheckBox = (CheckBox)row.findViewById(R.id.contactSelect);
            holder.isSelectedCheckBox.setVisibility(View.GONE);

            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // Skips binding for positions past the filtered list, for example after the delete handler
        // below has removed an item but before the list refreshes; such a row is returned with
        // whatever content it last held.
        if(position < filteredContacts.size()) {
            final ContactBean contact = getItem(position);
            holder.name.setText(contact.getChatWindow().getNickname());
            holder.counter.setVisibility(View.INVISIBLE);
            holder.status.setText(RenvetoManager.getBroadCastParticipantNames(contact.getChatWindow().getChatWindowId()));
            final Date date = new Date(RenvetoManager.getAdjustedTime(contact.getChatWindow().getLastMessageTime()));

            holder.date.setText(DateTimeUtility.formatDate(date));
            holder.photo.setImageResource(R.drawable.broadcast_list_icon);

            contact.getChatWindow().getSourceJid();

            // Listeners are replaced on each bind so that a recycled row reports the position and
            // contact it currently shows, not the ones it was first created for.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(callback != null) {
                        callback.more(position, v);
                    }
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The database record is deleted before the in-memory list changes; the
                    // callback still receives the old position, which after the removal no longer
                    // indexes this contact in filteredContacts.
                    DBAdapter.getInstance().delete(contact.getChatWindow());
                    filteredContacts.remove(contact);
                    if(callback != null) {
                        callback.deleteBroadcast(position, contact);
                    }
                }
            });
        }
        return row;
    }

    public void setCallback(BroadcastListAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Both methods are invoked only from row button clicks; when no callback is set, those clicks
     * are skipped.
     */
    public interface BroadcastListAdapterCallback {

        void more(int position, View v);
        void deleteBroadcast(int position, ContactBean contact);
    }

    private class ViewHolder {

        ImageView photo;
        TextView name;
        TextView status;
        TextView counter;
        TextView date;
        Button moreButton;
        Button deleteButton;
        CheckBox isSelectedCheckBox;

    }
}
