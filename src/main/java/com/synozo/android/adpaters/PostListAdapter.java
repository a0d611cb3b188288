/*
 * Renders found posts as list rows showing either the post's first image or its description, plus
 * a heading and an optional price. Images are fetched asynchronously with Picasso into the row's
 * ImageView, and the load result is only logged. setItems replaces the displayed list with a copy.
 * The context is held weakly and must be an Activity so its layout inflater can be used.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renveto.posting.clientapi.beans.response.PostFound;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.TopRoundedTransformation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PostListAdapter extends BaseAdapter {

	private WeakReference<Context> mContext;
	private ArrayList<PostFound> items;
	private PostListAdapterCallback callback;
	private TopRoundedTransformation transformation;
	private int count;
	
	public PostListAdapter( Context context, ArrayList<PostFound> items ) {
		mContext = new WeakReference<Context>( context );
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem( int position ) {
		return items.get( position );
	}

	@Override
	public long getItemId( int position ) {
		return 0;
	}

	public void setItems(List<PostFound> items){
		// Copies the given list so later changes by the caller are not seen; the view updates only
		// after notifyDataSetChanged.
		this.items = new ArrayList<>(items);
	}
	
	@Override
	 public View getView( final int position, View convertView, ViewGroup parent ) {
	  ViewHolder holder;
	  
	  if( convertView == null ) {
	   convertView = ( (Activity)mContext.get() ).getLayoutInflater().inflate( R.layout.post_list_item_layout, parent, false );
	   holder = new ViewHolder();
	   holder.image = (ImageView)convertView.findViewById( R.id.ivPostImage );
	   holder.description = (TextView)convertView.findViewById( R.id.tvDescription );
	   holder.category = (TextView)convertView.findViewById( R.id.tvCategory );
	   holder.price = (TextView)convertView.findViewById( R.id.tvPrice );
	   convertView.setTag( holder );
	  } else {
	   holder = (ViewHolder)convertView.getTag();
	  }
	  
	  PostFound postFound = items.get(position);
	  
	  // A post with at least one image shows only its first image and hides the description; a
	  // null or empty image list shows the description instead.
	  if(postFound.getImages()!=null && postFound.getImages().size()>0){
	   holder.description.setVisibility( View.GONE );
	   holder.image.setVisibility( View.VISIBLE );
	   // Picasso loads into the ImageView asynchronously, so the image may appear after getView
	   // returns; the callback only logs success or failure and does not change the row.
	   Picasso.get().load(postFound.getImages().get( 0 )).into( holder.image, new Callback() {

		@Override
		public void onSuccess() {
			LogUtility.error( "rcv imgage", "image load successfull" );
		}

		@Override
		public void onError( Exception e ) {
			LogUtility.error( "rcv imgage", "image load failed" );
		}
	} );
	  }else{
	   holder.description.setVisibility( View.VISIBLE );
	   holder.image.setVisibility( View.GONE );
	  }
	  // The description text is set even when it is hidden, so the row stays correct if a later
	  // bind shows it.
	  holder.description.setText(postFound.getDescription());
	  
	  holder.category.setText(postFound.getHeading());
	  // Price appears only for a positive amount, formatted together with the post's currency; an
	  // amount of 0 or less hides the price view.
	  if(postFound.getAmount()>0){
       holder.price.setText(RenvetoManager.getCurrencyString(postFound.getAmount(),postFound.getCurrency()));
       holder.price.setVisibility( View.VISIBLE );
      }else{
       holder.price.setVisibility(View.GONE);
      }
	  
	  return convertView;
	 }

	public void setCount( int count ) {
		this.count = count;
	}

	static class ViewHolder {
		ImageView image;
		TextView description;
		TextView category;
		TextView price;
	}

	public void setCallback( PostListAdapterCallback listener ) {
		callback = listener;
	}

	public interface PostListAdapterCallback {
		public void rowClicked( int position, View v );
	}
}
