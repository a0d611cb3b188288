/*
 * Shows a user's own posts in a list where each row is either a post or an ad slot, chosen by the
 * ordinal of the item's object type. Items live in mList rather than in the ArrayAdapter's own
 * storage, so getItem and getCount are overridden to read it. Post rows show heading, description,
 * a status line with the post date or a removed note, a price line and an icon, and swap the
 * delist button for a repost button when the post is delisted. Row and button taps are passed on
 * with the row position to the registered callback.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.LogUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PostsAdapter extends ArrayAdapter<Object> {

    private WeakReference<Context> mContext;
    /**
     * The caller's list after construction, a private copy after setItemList.
     */
    private ArrayList<Object> mList;
    private int layoutID;
    private PostAdapterCallback callback;
    private String adUnitId;

    public PostsAdapter(Context context, int resource, ArrayList<Object> objects) {
        // No objects are passed to super, so ArrayAdapter's internal list stays empty and all data
        // access goes through the overrides below.
        super(context, resource);
        mContext = new WeakReference<Context>(context);
        layoutID = resource;
        mList = objects;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        getItemViewType(position);
        // Every entry, ad slots included, is cast to MyPost; its object type then picks the
        // layout.
        final MyPost item = (MyPost) getItem(position);

        switch (item.getObjectType()) {

            case BASE_OBJECT:
                final ViewHolder holder;

                // Views are looked up once per inflated row; the counter and checkbox are hidden
                // then and never shown again here.
                if (convertView == null) {
                    convertView = ((Activity) mContext.get()).getLayoutInflater().inflate(layoutID, parent, false);
                    holder = new ViewHolder();
                    holder.photo = (RoundedImageView) convertView.findViewById(R.id.thumbContact);
                    holder.name = (TextView) convertView.findViewById(R.id.tvContactName);
                    holder.senderName = (TextView) convertView.findViewById(R.id.tvSenderName);
                    holder.status = (TextView) convertView.findViewById(R.id.tvContactMessage);
                    holder.date = (TextView) convertView.findViewById(R.id.tvDate);
                    holder.counter = (TextView) convertView.findViewById(R.id.tvNotification);
                    holder.repostButton = (Button) convertView.findViewById(R.id.repostButton);
                    holder.delistButton = (Button) convertView.findViewById(R.id.moreButton);
                    // The chat action is bound to the view with id deleteButton, and the delist
                    // action to moreButton.
                    holder.chatButton = (Button) convertView.findViewById(R.id.deleteButton);
                    holder.counter.setVisibility(View.GONE);
                    holder.isSelectedCheckBox = (CheckBox) convertView.findViewById(R.id.contactSelect);
                    holder.isSelectedCheckBox.setVisibility(View.GONE);
                    holder.timerIcon = (ImageView) convertView.findViewById(R.id.ivTimer);
                    holder.reportIcon = (ImageView) convertView.findViewById(R.id.ivReportIcon);
                    holder.chatsFront = convertView.findViewById(R.id.chatsFront);

                    convertView.setTag(holder);


                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (position < mList.size()) {

                    PostCategory category = item.getPostCategory();
                    holder.date.setVisibility(View.VISIBLE);
                    holder.name.setVisibility(View.VISIBLE);
                    // A delisted post shows the removed text in the status line and hides the
                    // price line and delist button; otherwise the status shows the formatted post
                    // date.
                    if(item.isDelist())
                    {
                        holder.status.setText(mContext.get().getString(R.string.removed));
                        holder.date.setVisibility(View.GONE);
                        holder.delistButton.setVisibility(View.GONE);
                    } else
                    {
                        holder.reportIcon.setVisibility(View.GONE);
                        holder.delistButton.setVisibility(View.VISIBLE);
                        holder.status.setText(DateTimeUtility.formatPostDate(new Date(item.getPostDate()),mContext.get()));
                    }
                    // Decides the report icon last, so it shows exactly when the post is disabled,
                    // delisted or not.
                    if(item.isDisabled())
                    {
                        holder.reportIcon.setVisibility(View.VISIBLE);
                    } else
                    {
                        holder.reportIcon.setVisibility(View.GONE);
                    }
                    // Non-amount and check-in category types hide the date line, which holds the price text.
                    if (category != null && category.getType() == PostCategory.POST_CATEGORY_TYPE_CHECKIN) {
                        holder.date.setVisibility(View.GONE);
                    } else if (category != null && category.getType() == PostCategory.POST_CATEGORY_TYPE_NON_AMOUNT) {
                        holder.date.setVisibility(View.GONE);
                    }

                    // Heading and currency text are cleared when null, so a recycled row does
                    // not keep the previous post's text.
                    if (item.getHeading() != null) {
                        holder.name.setText(item.getHeading());
                    } else {
                        holder.name.setText("");
                    }
                    holder.senderName.setText(item.getDescription());

                    // The date view holds the price, formatted from amount and currency; with no
                    // currency it is blanked.
                    if (item.getCurrency() != null) {
                        holder.date.setText(RenvetoManager.getCurrencyString(item.getAmount(), item.getCurrency()));
                    } else {
                        holder.date.setText("");
                    }
                    // Tapping the report icon only opens an OK dialog with the report note.
                    holder.reportIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialogAndNotificationUtility.showOKDialog(mContext.get(), mContext.get().getString(R.string.post_report_note));
                        }
                    });

                    if (item.getIconPath() != null) {
                        String urlString = item.getIconPath();
                        if (!urlString.contains("http"))
                            urlString = "file://" + urlString;

                        Picasso.get()
                                .load(urlString)
                                .resizeDimen(R.dimen.contact_avatar_width, R.dimen.contact_avatar_height)
                                .placeholder(R.drawable.no_image)
                                .into(holder.photo, new Callback() {

                                    @Override
                                    public void onSuccess() {
                                        LogUtility.error("rcv imgage","image load successfull");
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        LogUtility.error("rcv imgage","image load failed");
                                    }
                                });


                    } else {
                        // With no icon the placeholder is still loaded through Picasso, so the
                        // same resize applies.
                        Picasso.get()
                                .load(R.drawable.no_image)
                                .resizeDimen(R.dimen.contact_avatar_width, R.dimen.contact_avatar_height)
                                .into(holder.photo);
                    }

                    int color;
                    // Delisted rows get the settings background and a repost button instead of
                    // delist; active rows are white with delist shown. Both the row and chatsFront
                    // take the color.
                    if (item.isDelist()) {

                        holder.delistButton.setVisibility(View.GONE);
                        holder.repostButton.setVisibility(View.VISIBLE);
                        color = ContextCompat.getColor(mContext.get(), R.color.settings_window_background);
                    } else {
                        color = ContextCompat.getColor(mContext.get(), R.color.color_white);
                        if(!item.isDelist())
                        {
                            holder.delistButton.setVisibility(View.VISIBLE);
                        }
                        holder.repostButton.setVisibility(View.GONE);
                    }
                    // Listeners capture this bind's position and are replaced on each bind, so a
                    // recycled row reports its new position.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(callback != null){
                                callback.rowClicked(position, v);
                            }
                        }
                    });
                    convertView.setBackgroundColor(color);
                    holder.chatsFront.setBackgroundColor(color);
                    holder.delistButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.delist(position, v);
                            }
                        }
                    });

                    holder.chatButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.chat(position, v);
                            }
                        }
                    });

                    holder.repostButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (callback != null) {
                                callback.repost(position, v);
                            }
                        }
                    });

                }
                view = convertView;
                break;
            default:
                // Ad rows are inflated fresh on every call, ignoring convertView, and tagged with
                // a holder built from the current adUnitId, so setAdUnitId must be called before
                // these rows are drawn.
                view = ((Activity) (mContext.get())).getLayoutInflater()
                        .inflate(R.layout.native_express_ad_container, parent, false);
                view.setTag(new NativeExpressAdViewHolder(view, adUnitId));
                break;


        }
        return view;

    }

    public void setCallback(PostAdapterCallback callback) {
        this.callback = callback;
    }

    public void setItemList(List<Object> itemList) {
        // Copies the list, so later removeItem calls do not touch the caller's list; no redraw is
        // requested.
        mList = new ArrayList<Object>(itemList);
    }

    public void setAdUnitId(String adUnitId){
        this.adUnitId = adUnitId;
    }


    private class ViewHolder {
        RoundedImageView photo;
        TextView name;
        TextView senderName;
        TextView counter;
        Button repostButton;
        Button delistButton;
        Button chatButton;
        TextView status;
        TextView date;
        ImageView reportIcon;
        CheckBox isSelectedCheckBox;
        ImageView timerIcon;
        View chatsFront;

    }

    @Override
    public int getViewTypeCount() {
        // Must stay above every ordinal getItemViewType returns, as ListView requires each view
        // type to be below this count.
        return 2;
    }

    @Override
    public int getCount() {
        return mList.size();
    }


    @Override
    public int getItemViewType(int position) {
        return ((MyPost) getItem(position)).getObjectType().ordinal();
    }

    public void removeItem(int position) {
        // Removes from mList only, with no redraw; while mList is the constructor's list, the
        // caller's list shrinks too.
        mList.remove(position);
    }


    /**
     * Each method receives the row position captured at bind time and the tapped view.
     */
    public interface PostAdapterCallback {
        void rowClicked(int position, View view);
        void delist(int position, View view);
        void chat(int position, View view);
        void repost(int position, View view);
        void displayAd(int position, ViewGroup parent);
    }
}
