/*
 * Fills the main navigation grid with one cell per title, taking the icon at the same index from
 * the icon list, so that list must be at least as long. The first cell shows a badge with
 * missedCallCount and the second one with count, each only when the number is above zero. The
 * setters only store the numbers, so the badges change when the grid next redraws its cells. The
 * context must be an Activity, because getView casts it to get a layout inflater.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.views.custom.CircularTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class MainNavigationGridAdapter extends BaseAdapter{

    /**
     * Held weakly; getView reads it only when a new cell must be inflated.
     */
    private WeakReference<Context> mContext;
    private List<String> gridItems;
    private List<Integer> gridIcons;
    private final int mLayoutId;
    private int count=0;
    private int missedCallCount = 0;

    public MainNavigationGridAdapter(Context context,List<String> gridItemsList,List<Integer> gridIconsList, int layoutId) {
        super();
        this.mContext = new WeakReference<>(context);
        this.gridItems = gridItemsList;
        this.gridIcons = gridIconsList;
        this.mLayoutId = layoutId;
    }

    @Override
    public int getCount() {
        return gridItems.size();
    }

    /**
     * Returns no data object, since cells are built from their position alone.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = ((Activity) mContext.get()).getLayoutInflater().inflate(mLayoutId, parent, false);
            holder = new ViewHolder();

            holder.image = (ImageView) convertView.findViewById(R.id.iv_grid);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.rowCount = (View) convertView.findViewById(R.id.rowCount);
            holder.countParent = (View) convertView.findViewById(R.id.countParent);
            holder.countText = (CircularTextView) convertView.findViewById(R.id.tvCount);
            // A fresh cell starts with its badge hidden.
            holder.rowCount.setVisibility(View.GONE);
            holder.countParent.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every branch sets the badge visibility and text, because a recycled cell may still show
        // another cell's badge.
        switch (position) {
            case 0:
                holder.image.setBackgroundResource(gridIcons.get(position));
                holder.title.setText(gridItems.get(position));
                // For example, a missedCallCount of 3 shows a "3" badge, while 0 hides the badge
                // and clears its text.
                if (missedCallCount > 0) {
                    holder.rowCount.setVisibility(View.VISIBLE);
                    holder.countParent.setVisibility(View.VISIBLE);
                    holder.countText.setText(String.valueOf(missedCallCount));
                } else {
                    holder.rowCount.setVisibility(View.GONE);
                    holder.countParent.setVisibility(View.GONE);
                    holder.countText.setText("");
                }
                break;
            case 1:
                holder.image.setBackgroundResource(gridIcons.get(position));
                holder.title.setText(gridItems.get(position));
                if (count > 0) {
                    holder.rowCount.setVisibility(View.VISIBLE);
                    holder.countParent.setVisibility(View.VISIBLE);
                    holder.countText.setText(String.valueOf(count));
                } else {
                    holder.rowCount.setVisibility(View.GONE);
                    holder.countParent.setVisibility(View.GONE);
                    holder.countText.setText("");
                }
                break;
            // Cells from position 2 onward never show a badge.
            default:
                holder.image.setBackgroundResource(gridIcons.get(position));
                holder.title.setText(gridItems.get(position));
                holder.rowCount.setVisibility(View.GONE);
                holder.countParent.setVisibility(View.GONE);
                holder.countText.setText("");
                break;
        }

        return convertView;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setMissedCallCount(int missedCallCount) {
        this.missedCallCount = missedCallCount;
    }

    static class ViewHolder{
        ImageView image;
        TextView title;
        View rowCount;
        CircularTextView countText;
        View countParent;
    }
}
