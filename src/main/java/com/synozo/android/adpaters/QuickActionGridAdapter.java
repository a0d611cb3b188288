/*
 * Fills a quick-action grid of nine fixed cells. Each cell's icon and click action are chosen by
 * its position, and its title comes from the supplied string list. getView binds a new or recycled
 * view through a ViewHolder, and most clicks go through launchActivity. launchActivity uses the
 * clicked position as a screen id, held in the ApplicationStateData singleton. A tap on the cell
 * for the screen already showing starts nothing and only closes the popup. The missed-call badge
 * on the first cell is driven by setMissedCallCount, whose value is read on the next bind.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.AllContactsActivity;
import com.synozo.android.activities.CallContactsActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.MyPostsActivity;
import com.synozo.android.activities.NewLocalPostActivity;
import com.synozo.android.activities.SettingsActivity;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.custom.CircularTextView;
import com.synozo.android.views.quickaction.PopupWindows;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuickActionGridAdapter extends BaseAdapter
{
    /**
     * Held weakly so the adapter does not keep its Activity alive; get() returns null once that
     * Activity is collected, and the casts in getView and the click handlers need it to be an
     * Activity.
     */
    private WeakReference<Context> mContext;
    private ArrayList<String> gridItems;
    private int count;
    /**
     * Zero or any negative value keeps the badge on the first cell hidden.
     */
    private int missedCallCount=0;

    public QuickActionGridAdapter(Context c, ArrayList<String> gridItems)
    {
        mContext = new WeakReference<Context>(c);
        this.gridItems=gridItems;
    }

    @Override
    public int getCount() {
        // Positions come from the list size, so entries past index 8 reach the default branch,
        // which only logs and leaves the cell's icon, title and listener as the inflated or
        // recycled view had them.
        return gridItems.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        View view;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity)mContext.get()).getLayoutInflater();
            view = inflater.inflate(R.layout.main_navigation_item_layout, parent,false);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.iv_grid);
            holder.title = (TextView) view.findViewById(R.id.tv_title);
            holder.countParent = view.findViewById(R.id.countParent);
            holder.countText = (CircularTextView) view.findViewById(R.id.tvCount);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // Hidden first because a recycled view may come from the first cell with its badge shown;
        // only case 0 turns it back on.
        holder.countParent.setVisibility(View.GONE);
        switch (position)
        {
            case 0:
                holder.image.setBackgroundResource(R.drawable.call_icon);
                holder.title.setText(gridItems.get(position));

                // For example a count of 3 shows the badge with the text "3", while a count of 0
                // hides it and clears the text.
                if (missedCallCount>0) {
                    holder.countParent.setVisibility(View.VISIBLE);
                    holder.countText.setText(String.valueOf(missedCallCount));
                }
                else{
                    holder.countParent.setVisibility(View.GONE);
                    holder.countText.setText("");
                }
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        launchActivity(mContext.get(), CallContactsActivity.class, position);
                    }
                });
                break;
            case 1:
                holder.image.setBackgroundResource(R.drawable.contacts_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        launchActivity(mContext.get(), AllContactsActivity.class, position);
                    }
                });
                break;
            case 2:
                holder.image.setBackgroundResource(R.drawable.invite);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        // This cell does not go through launchActivity, so the current screen id
                        // is left unchanged, and the popup is closed here after the share call.
                        RenvetoManager.ShareInvite((Activity) mContext.get());
                        PopupWindows.dismiss();
                    }
                });
                break;
            case 3:
                holder.image.setBackgroundResource(R.drawable.settings);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        launchActivity(mContext.get(), SettingsActivity.class, position);
                    }
                });
                break;
            case 4:
                holder.image.setBackgroundResource(R.drawable.fav_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {

                        // MY_FAVORITES is sent as the "id" extra. Case 7 sends the same value and
                        // case 8 sends MY_POSTS.
                        launchActivity(mContext.get(), MyPostsActivity.class, position,MyPostsActivity.MY_FAVORITES);
                    }
                });
                break;
            case 5:
                holder.image.setBackgroundResource(R.drawable.settings);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        launchActivity(mContext.get(), SettingsActivity.class, position);
                    }
                });
                break;
            case 6:
                holder.image.setBackgroundResource(R.drawable.newpost_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        launchActivity(mContext.get(), NewLocalPostActivity.class, position);
                    }
                });
                break;

            case 7:
                holder.image.setBackgroundResource(R.drawable.fav_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        launchActivity(mContext.get(), MyPostsActivity.class, position,MyPostsActivity.MY_FAVORITES);
                    }
                });
                break;
            case 8:
                holder.image.setBackgroundResource(R.drawable.mypost_icon);
                holder.title.setText(gridItems.get(position));
                view.setOnClickListener(new OnClickListener(){
                    public void onClick(View v) {
                        launchActivity(mContext.get(), MyPostsActivity.class, position,MyPostsActivity.MY_POSTS);
                    }
                });
                break;

            default:
                LogUtility.debug(QuickActionGridAdapter.class.getSimpleName(),"Problem in item list");
        }
        return view;
    }

    /**
     * Same as the four-argument form, with a null value for the "id" extra.
     */
    protected  void launchActivity(Context from, Class<?> to, int id){

        launchActivity(from,to,id,null);
    }

    /**
     * The int id is the grid position and is compared against the current screen id; param is only
     * the value of the "id" extra.
     */
    protected  void launchActivity(Context from, Class<?> to, int id,Serializable param){

        ApplicationStateData applicationStateData = ApplicationStateData.getInstance();
        int currentScreen = applicationStateData.getCurrentScreen();
        // Example: tapping cell 1 while the current screen is 1 skips the launch, while tapping
        // cell 6 stores 6, starts the activity and goes on to the finish check.
        if(currentScreen != id) {
            // Stored before launching, so a later tap on the same cell is treated as a repeat and
            // starts nothing.
            applicationStateData.setCurrentScreen(id);
            Intent intent = new Intent();
            // The map holds only the one "id" key, so the loop puts a single extra, which is null
            // when called through the three-argument form.
            Map<String, Serializable> parameters = new HashMap<String, Serializable>();
            parameters.put("id",param);
            for(String name : parameters.keySet()){
                intent.putExtra(name, parameters.get(name));
            }
            ApplicationStateManagementUtility.launchActivityTransition(from, to, intent, ApplicationStateManagementUtility.START_ANIMATION);
            // A current screen of -1 leaves the calling Activity open; any other value finishes it
            // after the new one starts, and the cast needs from to be an Activity.
            if(currentScreen != -1){
                ((Activity)from).finish();
            }
        }
        // Runs on both branches, so the popup closes even when no screen is launched.
        PopupWindows.dismiss();
    }

    public void setCount(int count) {
        this.count = count;
    }


    /**
     * Caches the cell's child views on its tag so recycled views skip findViewById; countParent
     * and countText are used only for the first cell's badge.
     */
    static class ViewHolder {
        TextView title;
        ImageView image;
        View countParent;
        CircularTextView countText;
    }

    /**
     * Only stores the value; the badge changes on the next getView, so the caller has to refresh
     * the grid.
     */
    public void setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
    }
}
