/*
 * Drives the drawer menu for the posting screens: each row pairs a title and an icon taken by
 * position from two parallel lists, and tapping a row opens the screen for that row. Row 0 opens
 * the local posting screen and rows 1 to 3 open the my-posts screen on a chosen tab. A launch is
 * skipped when the row's position equals the ordinal of currentItem, so the row order must follow
 * POST_MENU_ITEMS and setCurrentItem must be called before any tap. setCount feeds the badge shown
 * on row 1.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.activities.LocalPostingActivity;
import com.synozo.android.activities.MyPostsActivity;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.views.quickaction.PopupWindows;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PostDrawerAdapter extends BaseAdapter {

	private WeakReference<Context> mContext;
	private ArrayList<String> items;
	/**
	 * Read by the same position as items; getCount comes from items, so this list must have at
	 * least as many entries.
	 */
	private List<Integer> itemsIcons;
	private PostDrawerAdapterCallback callback;
	private POST_MENU_ITEMS currentItem;

	private int count;

	public PostDrawerAdapter( Context context, ArrayList<String> items, List<Integer> itemsIcons ) {
		mContext = new WeakReference<Context>( context );
		this.items = items;
		this.itemsIcons = itemsIcons;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem( int position ) {
		return null;
	}

	@Override
	public long getItemId( int position ) {
		return 0;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {
		ViewHolder holder;
		if( convertView == null ) {
			convertView = ( (Activity)mContext.get() ).getLayoutInflater().inflate( R.layout.post_menu_row_layout, parent, false );
			holder = new ViewHolder();
			holder.image = (ImageButton)convertView.findViewById( R.id.ibIcon );
			holder.title = (TextView)convertView.findViewById( R.id.tvTitle );
			holder.countText = (TextView)convertView.findViewById( R.id.tvCount );
			convertView.setTag( holder );
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.image.setImageResource( itemsIcons.get( position ) );
		holder.title.setText( items.get( position ) );

		// Only row 1, the my-posts row, shows the count badge, and only for a positive count; for
		// example count 3 shows "3", count 0 hides it.
		if( position == 1 && count > 0 ) {
			holder.countText.setVisibility( View.VISIBLE );
			holder.countText.setText( String.valueOf( count ) );
		} else {
			// INVISIBLE rather than GONE keeps row layouts the same width whether or not a badge
			// is shown.
			holder.countText.setVisibility( View.INVISIBLE );
			holder.countText.setText( "" );
		}

		convertView.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick( View v ) {
				// Row 0 opens LocalPostingActivity. Rows 1, 2 and 3 open MyPostsActivity on
				// MY_POSTS, MY_OFFERS and MY_FAVORITES. Any later row falls back to MY_POSTS.
				switch( position ) {
					case 0:
						launchActivity( mContext.get(), LocalPostingActivity.class, 0, position );
						break;
					case 1:
						launchActivity( mContext.get(), MyPostsActivity.class, MyPostsActivity.MY_POSTS, position );
						break;
					case 2:
						launchActivity( mContext.get(), MyPostsActivity.class, MyPostsActivity.MY_OFFERS, position );
						break;
					case 3:
						launchActivity( mContext.get(), MyPostsActivity.class, MyPostsActivity.MY_FAVORITES, position );
						break;
					default:
						launchActivity( mContext.get(), MyPostsActivity.class, MyPostsActivity.MY_POSTS, position );
						break;
				}

				// The callback runs after the launch attempt and the popup dismissal, including
				// when the launch was skipped.
				if( callback != null )
					callback.rowClicked( position, v );
			}
		} );

		return convertView;
	}

	/**
	 * Compares the tapped position with currentItem's ordinal: with currentItem MYOFFERS (ordinal
	 * 2), tapping row 2 starts nothing and only dismisses the popup, while tapping row 1 opens
	 * MyPostsActivity on MY_POSTS.
	 */
	protected void launchActivity( Context context, Class<?> cls, int tab, int pos ) {
		if( currentItem.ordinal() != pos )
			ApplicationStateManagementUtility.launchActivity( context, cls, tab );

		PopupWindows.dismiss();
	}

	public void setCount( int count ) {
		this.count = count;
	}

	static class ViewHolder {
		ImageButton image;
		TextView title;
		TextView countText;
		View countParent;
	}

	public void setCallback( PostDrawerAdapterCallback listener ) {
		callback = listener;
	}

	public interface PostDrawerAdapterCallback {
		public void rowClicked( int position, View v );
	}

	public POST_MENU_ITEMS getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem( POST_MENU_ITEMS currentItem ) {
		this.currentItem = currentItem;
	}

	/**
	 * Ordinals must line up with drawer rows, because launchActivity compares them with row
	 * positions.
	 */
	public enum POST_MENU_ITEMS {
		HOME, MYPOSTS, MYOFFERS, FAVORITES, PROMOTIONS, HELP
	};
}
