/*
 * Renders a date header row in a chat message list, as one of the DelegateAdapter row renderers.
 * It inflates the date row layout and writes the message body into its single text view. The
 * position, view type, chat type and privilege arguments play no part in the result.
 */
package com.synozo.android.adpaters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;

public class DateHeaderDelegateAdapter implements DelegateAdapter {
    private int layoutID;

    public DateHeaderDelegateAdapter() {
        this.layoutID = R.layout.date_message_list_row;
    }

    @Override
    public View getView(int position, int viewType, View row, ViewGroup parent, LayoutInflater inflater, Object messageObject, ChatWindow.ChatType chatType, boolean hasChatPrivilege) {
        // Inflates a new row on every call and ignores the recycled one; messageObject must be a
        // RenvetoMessage.
        row = inflater.inflate(layoutID, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.message = (TextView) row.findViewById(R.id.inlineMessageText);
        // The holder is tagged onto the row, but this method never reads it back, because each
        // call builds a fresh row.
        row.setTag(holder);
        RenvetoMessage message = (RenvetoMessage) messageObject;
        holder.message.setText(message.getBody());
        return row;
    }

    private class ViewHolder
    {
        TextView message;
    }
}
