/*
 * Binds recent-call rows from a private copy of the call list given to setItemList; getCount and
 * getItem read this copy instead of the list passed to the constructor. Each row shows the
 * caller's jid local part, with the nickname appended when it differs. Incoming calls with no
 * duration get red text. Each row also shows a start time with an optional duration, a date, and
 * an icon chosen by video or audio and by call direction. Row clicks, the info button and the
 * delete button all forward the position to a CallRecentAdapterCallback, and views are reused
 * through a ViewHolder tag.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.RenvetoCall;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.UIUtility;

import github.ankushsachdeva.emojicon.EmojiconTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;

public class CallRecentAdapter extends ArrayAdapter<RenvetoCall> {

    /**
     * Null until setItemList is called; until then the adapter reports zero rows.
     */
    private List<RenvetoCall> itemList;
    private WeakReference<Context> mContext;
    private int layoutID;
    private CallRecentAdapterCallback callback;
    /**
     * nickname and statusText are recomputed for every row in getView and only carry values
     * between its steps.
     */
    private String nickname;
    private String statusText = "";

    public CallRecentAdapter(Context context, int resourceId, List<RenvetoCall> list) {
        super(context, resourceId, list);
        this.layoutID = resourceId;
        mContext = new WeakReference<Context>(context);
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        ViewHolder holder;

        if (row == null) {
            row = ((Activity)mContext.get()).getLayoutInflater().inflate(layoutID, parent, false);

            holder = new ViewHolder();
            holder.photo = (RoundedImageView) row.findViewById(R.id.thumbContact);
            holder.name = (TextView) row.findViewById(R.id.tvContactName);
            holder.date = (TextView) row.findViewById(R.id.tvDate);
            holder.infoButton = (ImageButton)row.findViewById(R.id.btnInfo);

            holder.status = (EmojiconTextView) row.findViewById(R.id.tvContactMessage);
            holder.statusIcon = (ImageView) row.findViewById(R.id.ivStatusIcon);
            holder.isSelectedCheckBox = (CheckBox)row.findViewById(R.id.contactSelect);
            holder.isSelectedCheckBox.setVisibility(View.GONE);

            holder.infoButton.setVisibility(View.VISIBLE);

            holder.deleteButton = (Button)row.findViewById(R.id.deleteButton);
            holder.headingTV = (TextView)row.findViewById(R.id.headingTV);
            holder.favoriteParent = row.findViewById(R.id.favoriteBtn);
            holder.sendMessageBtn = (ImageButton)row.findViewById(R.id.btnSendMessage);
            holder.listDivider = row.findViewById(R.id.listDivider);
            holder.iconContainer = row.findViewById(R.id.iconContainer);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }

        // All listeners are reattached on each bind so that a recycled row reports its current
        // position.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.infoClicked(position, v);
                }
            }
        });

        // getItem returns null for an out-of-range position and call is dereferenced below without
        // a check, so getView relies on position being below getCount.
        final RenvetoCall   call = getItem(position);
        // Example: handle user1@host with nickname Boss gives "user1 (Boss)", while nickname USER1
        // gives just "user1" because the comparison ignores case.
        final String localpart = XmppStringUtils.parseLocalpart(call.getHandle());
        nickname = localpart;
        if (!localpart.equalsIgnoreCase(call.getNickname())) {
            nickname = nickname + " (" + call.getNickname() + ")";
        }

        // Returning false leaves long presses unconsumed.
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.rowClicked(position, v);
                }
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.delete(position, v);
                }
            }
        });


        // The icon container width is set from a dimension resource on every bind instead of using
        // the width from the layout.
        ViewGroup.LayoutParams params = holder.iconContainer.getLayoutParams();

        params.width = mContext.get().getResources()
                .getDimensionPixelSize(R.dimen.profile_options_row_icon_container_width);
        holder.iconContainer.setLayoutParams(params);

        holder.name.setText(nickname);
        // Incoming calls with a duration of zero or less are shown in red; the else branch resets
        // the color, which recycled rows need.
        if(!call.isOutGoing() && call.getDuration() <= 0){
            holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.color_red));
        }else{
            holder.name.setTextColor(ContextCompat.getColor(getContext(), R.color.new_list_item_color));
        }

        holder.photo.setImageResource(R.drawable.contact_avatar);

        // statusText starts as the 12-hour start time and gets the formatted duration in
        // parentheses only when the duration is positive, so calls with no duration show the time
        // alone.
        statusText = DateTimeUtility.format12Hour(new Date(RenvetoManager.getAdjustedTime(call.getStartTime())));
        if(call.getDuration() > 0){
            String duration = DateTimeUtility.formatCallDuration(call.getDuration(), mContext.get());
            statusText +=  " (" + duration + ")";
        }

        holder.status.setText(statusText);

        holder.statusIcon.setVisibility(View.VISIBLE);
        holder.date.setText(DateTimeUtility.formatChatListDate(new Date(RenvetoManager.getAdjustedTime(call.getStartTime())), mContext.get(), false));
        holder.date.setVisibility(View.VISIBLE);

        // The placeholder avatar set above is replaced here by a thumbnail built from the chat
        // window id, the local part and the chat window color, so call.getChatWindow() must be
        // non-null.
        holder.photo.setImageDrawable(UIUtility.loadContactPhotoThumbnail(
                mContext.get(), call.getChatWindowId(),
                R.drawable.contact_avatar,
                localpart, 0, call.getChatWindow().getColor()));

        // The icon is chosen first by isVideo (video or audio), then by direction: the dialed
        // variant for outgoing calls and the plain variant otherwise.
        int resid;
        if(call.isVideo())
            resid = call.isOutGoing() ? R.drawable.video_dialedcall : R.drawable.video_call;
        else
            resid = call.isOutGoing() ? R.drawable.audio_dialedcall : R.drawable.audio_call;

        holder.statusIcon.setImageResource(resid);

        return row;
    }

    public void setCallback(CallRecentAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Copies the given list, so later changes to the caller's list do not affect the rows, and
     * removeItem changes only the copy.
     */
    public void setItemList(List<RenvetoCall> itemList) {

        this.itemList = new ArrayList<RenvetoCall>(itemList);

    }

    /**
     * Does nothing before setItemList has been called, and like setItemList it does not notify the
     * list view.
     */
    public void removeItem(RenvetoCall c) {
        if( this.itemList != null)
            this.itemList.remove(c);
    }

    /**
     * Returns null when the list is unset or empty, or when position is at or past its end.
     */
    @Override
    public RenvetoCall getItem(int position) {
        if(this.itemList != null && this.itemList.size() > 0 && position < this.itemList.size())
            return itemList.get(position);
        else
            return null;
    }

    @Override
    public int getCount() {
        if(this.itemList != null)
            return this.itemList.size();

        return 0;
    }

    private class ViewHolder {

        LinearLayout headingLL;
        TextView inviteBtn;
        TextView headingTV;

        RoundedImageView photo;
        TextView name;
        EmojiconTextView status;
        ImageView statusIcon;
        TextView date;
        ImageButton infoButton;
        Button deleteButton;
        CheckBox isSelectedCheckBox;

        View favoriteParent;
        ImageButton sendMessageBtn;
        View itemParent;
        View listDivider;
        RelativeLayout iconContainer;

    }

    /**
     * Each method receives the row position and the clicked view.
     */
    public interface CallRecentAdapterCallback {

        void infoClicked(int position, View v);
        void rowClicked(int position, View v);
        void delete(int position, View v);

    }
}
