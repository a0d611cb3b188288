/*
 * Lists post sub-categories as rows whose title is a string resource looked up by the category's
 * title. The one row whose category id matches the item given to setSelected is highlighted. The
 * context is held weakly and must be an Activity, since rows are inflated through its layout
 * inflater. getPosition finds an item either by id or by equality.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.PostCategory;

import java.lang.ref.WeakReference;
import java.util.List;

public class PostSubCategoryAdapter extends BaseAdapter {
    private List<PostCategory> categoryItems;
    private WeakReference<Context> mContext;
    private boolean selected = false;
    private PostCategory selectedItem;
    private int count;

    public PostSubCategoryAdapter(Context context, List<PostCategory> categoryItems) {
        mContext = new WeakReference<Context>(context);
        this.categoryItems = categoryItems;
    }

    /**
     * Swaps the list without notifying; the view shows the new items after notifyDataSetChanged.
     */
    public void setCategoryItems(List<PostCategory> categoryItems) {
        this.categoryItems = categoryItems;
    }

    @Override
    public int getCount() {
        return categoryItems.size();
    }

    @Override
    public Object getItem(int position) {
        return categoryItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void setSelected(PostCategory item) {
        // Takes effect on the next redraw; null clears the highlight.
        this.selectedItem = item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            // mContext.get() is cast to Activity, so the adapter must be built with an Activity
            // that is still referenced.
            convertView = ((Activity) mContext.get()).getLayoutInflater().inflate(R.layout.sub_category_item_layout, parent, false);
            holder = new ViewHolder();
            holder.rootView = convertView.findViewById(R.id.mainLayout);
            holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PostCategory category = categoryItems.get(position);
        // Matching compares category ids, not instances. When selectedItem is null no row is
        // selected, so the title's selected state is cleared.
        if (selectedItem != null) {
            selected = selectedItem.getCategoryId().equals(category.getCategoryId());
        } else {
            selected = false;
        }
        // Background and title state are set on every bind, so a recycled row loses an old
        // highlight.
        if (selectedItem != null && selected) {
            holder.rootView.setBackgroundColor(ContextCompat.getColor(mContext.get(), R.color.renveto_primary_color));
        } else {
            holder.rootView.setBackgroundColor(ContextCompat.getColor(mContext.get(), R.color.renveto_window_background_color));
        }
        if (selected) {
            holder.title.setSelected(true);
        } else {
            holder.title.setSelected(false);
        }

        // The title field holds a resource name, which is resolved to its localized text.
        holder.title.setText(RenvetoManager.getStringResourceByName(mContext.get(), category.getTitle()));

        return convertView;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPosition(String id) {

        // Linear scan comparing category ids; returns -1 when none matches, and id must be
        // non-null since equals is called on it.
        for (int i = 0; i < categoryItems.size(); i++) {
            if (id.equals(categoryItems.get(i).getCategoryId())) {
                return i;
            }
        }
        return -1;
    }

    public int getPosition(PostCategory postCategory) {
        // Relies on PostCategory equality rather than ids; -1 when absent.
        return categoryItems.indexOf(postCategory);
    }

    static class ViewHolder {
        TextView title;
        public View rootView;
    }
}
