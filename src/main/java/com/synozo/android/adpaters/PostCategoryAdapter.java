package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.views.quickaction.PopupWindows;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Renders a list of post categories with one category highlighted as selected. The selected
 * category is set from outside and matched against each row by category id, which picks the
 * background colour, the icon variant and the title's selected state. getPosition maps a category
 * id back to its row index. The context is held weakly and must be an Activity for row inflation.
 */
public class PostCategoryAdapter extends BaseAdapter {

	private WeakReference<Context> mContext;
	private List<PostCategory> categoryItems;
	/**
	 * Scratch flag reused across rows; it is recomputed for every bound row, so no value carries
	 * over from the previous row.
	 */
	private boolean selected = false;

	private PostCategory selectedItem;

	private int count;

	public PostCategoryAdapter( Context context,
			List<PostCategory> items ) {
		mContext = new WeakReference<Context>( context );
		categoryItems = items;
	}

	@Override
	public int getCount() {
		return categoryItems.size();
	}

	@Override
	public Object getItem( int position ) {
		return categoryItems.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return 0;
	}

	/**
	 * Only stores the choice; rows pick it up the next time they are bound.
	 */
	public void setSelected(PostCategory category){
		selectedItem = category;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {
		ViewHolder holder;
		if( convertView == null ) {
			convertView = ( (Activity)mContext.get() ).getLayoutInflater().inflate( R.layout.category_item_layout, parent, false );
			holder = new ViewHolder();
			holder.rootView = convertView.findViewById( R.id.mainLayout );
			holder.image = (ImageView)convertView.findViewById( R.id.ivIcon );
			holder.title = (TextView)convertView.findViewById( R.id.tvTitle );
			convertView.setTag( holder );
		} else
			holder = (ViewHolder)convertView.getTag();

		final PostCategory category = categoryItems.get( position );
		if(category!=null){
			selected = false;
			if(selectedItem!=null){
				// Selection is matched by category id, not by object identity, so a different
				// PostCategory instance with the same id still counts as selected.
				selected = selectedItem.getCategoryId().equals(category.getCategoryId());
			}
			// Unselected rows get the window background and the selected row the primary colour;
			// every bind sets one of the two so a recycled row never keeps an old highlight.
			if(selectedItem==null || !selected){
				holder.rootView.setBackgroundColor( ContextCompat.getColor( mContext.get(), R.color.renveto_window_background_color ) );
			}else{
				holder.rootView.setBackgroundColor( ContextCompat.getColor( mContext.get(), R.color.renveto_primary_color ) );
			}
			holder.image.setImageResource( category.getIcon( selected) );
			// The category title is a string resource name, resolved to its text at bind time.
			holder.title.setText( RenvetoManager.getStringResourceByName(mContext.get(), category.getTitle()) );
			if( selected )
				holder.title.setSelected( true );
			else
				holder.title.setSelected( false );
		}

		return convertView;
	}

	/**
	 * Starts the activity and clears the stack above it only when it differs, by simple class
	 * name, from the current activity; the popup is dismissed either way.
	 */
	protected void launchActivity( Context context, Class<?> cls ) {
		if( !ApplicationStateData.getInstance().getCurrentActivity().equals( cls.getSimpleName() ) )
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove( context, cls, ApplicationStateManagementUtility.START_ANIMATION );

		PopupWindows.dismiss();
	}

	public void setCount( int count ) {
		this.count = count;
	}

	/**
	 * Linear scan by category id; returns -1 when no row matches. categoryId must be non-null
	 * since equals is called on it.
	 */
	public int getPosition(String categoryId){
		for( int i = 0; i < categoryItems.size(); i++ ) {
			PostCategory item = categoryItems.get(i);
			if(categoryId.equals(item.getCategoryId()))
				return i;
		}
		return -1;
	}

	static class ViewHolder {
		public View rootView;
		ImageView image;
		TextView title;
	}

	public PostCategory getSelectedItem() {
		return selectedItem;
	}
}
