/*
 * Binds navigation menu rows, each pairing a title with the icon resource at the same position.
 * Row 0 shows a badge with the missed call count, row 1 shows a badge with the general count, and
 * every other row hides its badge. Clicks are forwarded with the adapter position to an optional
 * listener. The icon size and counts are read only when a row binds, so the caller must refresh
 * rows after changing them.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synozo.android.R;
import com.synozo.android.views.custom.CircularTextView;

import java.util.List;

public class OptionRecyclerViewAdapter extends RecyclerView.Adapter<OptionRecyclerViewAdapter.ViewHolder> {

    private final List<String> mItems;
    private final List<Integer> mIcons;
    private final LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Applied as both width and height, in pixels, to each icon's layout params at bind time.
     */
    private int iconWidhtHeight;
    /**
     * Badge value for row 1. Zero or less hides that badge.
     */
    private int count;
    /**
     * Badge value for row 0. Zero or less hides that badge.
     */
    private int missedCallCount;

    /**
     * icons must have at least as many entries as items, because onBindViewHolder reads both lists
     * by the same position.
     */
    public OptionRecyclerViewAdapter(Context context, List<String> items, List<Integer> icons, int iconResolution) {
        this.mInflater = LayoutInflater.from(context);
        this.mItems = items;
        this.mIcons = icons;
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.main_navigation_item_layout, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String item = mItems.get(position);
        holder.image.getLayoutParams().height = iconWidhtHeight;
        holder.image.getLayoutParams().width = iconWidhtHeight;
        holder.image.setBackgroundResource(mIcons.get(position));
        holder.title.setText(item);
        // Every branch sets both visibilities and the text, so a recycled holder never keeps
        // another row's badge. For example, missedCallCount 3 shows "3" on row 0, and 0 hides that
        // badge and clears its text.
        switch (position) {
            case 0:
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
            // Rows from position 2 on never show a badge.
            default:
                holder.rowCount.setVisibility(View.GONE);
                holder.countParent.setVisibility(View.GONE);
                holder.countText.setText("");
                break;
        }
    }


    // total number of rows
    @Override
    public int getItemCount() {
        return mItems.size();
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView title;
        private final ImageView image;
        private final View rowCount, countParent;
        private final CircularTextView countText;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_grid);
            title = itemView.findViewById(R.id.tv_title);
            rowCount = itemView.findViewById(R.id.rowCount);
            countParent = itemView.findViewById(R.id.countParent);
            countText = (CircularTextView) itemView.findViewById(R.id.tvCount);
            // Badges start hidden until onBindViewHolder decides for the row.
            rowCount.setVisibility(View.GONE);
            countParent.setVisibility(View.GONE);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the row is being
            // removed or before a pending layout, and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }


    public void setIconWidhtHeight(int iconWidhtHeight) {
        this.iconWidhtHeight = iconWidhtHeight;
    }

    // convenience method for getting data at click position
    String getItem(int id) {
        return mItems.get(id);
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }


    /**
     * Takes effect on row 1 only when that row is next bound.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Takes effect on row 0 only when that row is next bound.
     */
    public void setMissedCallCount(int count) {
        this.missedCallCount = count;
    }

    // parent activity will implement this method to respond to click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
