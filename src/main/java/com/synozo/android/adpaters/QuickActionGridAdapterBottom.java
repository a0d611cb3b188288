/*
 * Fills the bottom quick-action grid of seven fixed cells, choosing icon and action by position,
 * with titles taken from the string list. The gallery and location cells open activities for
 * result against the hosting Activity, which receives them by request code in onActivityResult.
 * The camera cell opens the default camera through the host, which must then be a
 * PhotoEditingActionBarActivity. The remaining cells only close the popup. The chat id used by the
 * location cell comes from setJid.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.ImageAddingActivity;
import com.synozo.android.activities.LocationMapActivity;
import com.synozo.android.activities.MultiOrSingleSelectGalleryActivity;
import com.synozo.android.activities.PhotoEditingActionBarActivity;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.quickaction.PopupWindows;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class QuickActionGridAdapterBottom extends BaseAdapter {
    private BottomActionAdapterCallback callback;
    /**
     * Weak so the grid does not keep its Activity alive; every handler casts get() to an Activity,
     * so the adapter must be built with one.
     */
    private WeakReference<Context> mContext;
    private ArrayList<String> gridItems;
    /**
     * Read inside the location click rather than at bind time, so a setJid call made after binding
     * still applies to the next tap.
     */
    private String jid;

    /**
     * Lets a host receive a share-location request; setCallback stores the implementation.
     */
    public interface BottomActionAdapterCallback {
        void shareLocation();
    }

    public QuickActionGridAdapterBottom(Context c, ArrayList<String> gridItems) {
        mContext = new WeakReference<Context>(c);
        this.gridItems = gridItems;
    }

    @Override
    public int getCount() {
        // Cells past index 6 fall to the default branch, which only logs and leaves whatever icon,
        // title and listener the inflated or recycled view already had.
        return gridItems.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) mContext.get()).getLayoutInflater();
            view = inflater.inflate(R.layout.quickaction_bottom_item_layout, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.quickaction_grid_image);
            holder.title = (TextView) view.findViewById(R.id.quickaction_grid_title);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Every case sets the image, title and listener, so a recycled view never keeps another
        // cell's action.
        switch (position) {
            case 0:
                holder.image.setBackgroundResource(R.drawable.plusoption_photo_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // REQUEST_CODE_ADD_FROM_GALLERY marks this result in the hosting Activity's
                        // onActivityResult. It has to stay distinct from REQUEST_CODE_ADD_LOCATION used below.
                        ApplicationStateManagementUtility
                                .launchActivityForResult((Activity) mContext.get(),
                                        ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY,
                                        MultiOrSingleSelectGalleryActivity.class, "actionViewImage");
                        PopupWindows.dismiss();
                    }
                });
                break;
            case 1:
                holder.image.setBackgroundResource(R.drawable.plusoption_video_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {

                        // The cast fails with a ClassCastException at tap time if the adapter was
                        // built with any other Activity.
                        AlertDialogAndNotificationUtility
                                .openDefaultCameraIntent((PhotoEditingActionBarActivity) mContext.get());
                        PopupWindows.dismiss();

                    }
                });
                break;
            case 2:
                holder.image.setBackgroundResource(R.drawable.plusoption_location_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // Passes the jid under the "CHAT_ID" key together with the action string;
                        // the result comes back to the host under REQUEST_CODE_ADD_LOCATION.
                        ApplicationStateManagementUtility.launchActivityForResult((Activity) mContext.get(),
                                LocationMapActivity.REQUEST_CODE_ADD_LOCATION, LocationMapActivity.class, "CHAT_ID", jid,
                                "ACTION_ADD_LOCATION");
                        PopupWindows.dismiss();

                    }
                });
                break;
            case 3:
                holder.image.setBackgroundResource(R.drawable.plusoption_contact_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        // The contact, emoticon, call and mute cells (positions 3 to 6) have no
                        // action beyond closing the popup.
                        PopupWindows.dismiss();
                    }
                });
                break;
            case 4:
                holder.image.setBackgroundResource(R.drawable.plusoption_emoticon_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        PopupWindows.dismiss();
                    }
                });
                break;
            case 5:
                holder.image.setBackgroundResource(R.drawable.plusoption_call_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        PopupWindows.dismiss();
                    }
                });
                break;
            case 6:
                holder.image.setBackgroundResource(R.drawable.plusoption_mute_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        PopupWindows.dismiss();
                    }
                });
                break;
            default:
                LogUtility.debug(QuickActionGridAdapterBottom.class.getSimpleName(), "Problem in item list");
        }
        return view;
    }

    /**
     * Caches the cell's image and title on its tag so recycled views skip findViewById.
     */
    static class ViewHolder {
        TextView title;
        ImageView image;
    }

    public void setCallback(BottomActionAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Should be called before the location cell is tapped; until then jid is null, and that null
     * is what the launch receives.
     */
    public void setJid(String jid) {
        this.jid = jid;
    }
}
