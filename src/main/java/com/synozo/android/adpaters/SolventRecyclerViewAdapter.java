/*
 * Shows posts in a RecyclerView as message rows, post rows or native ad slots. getItemViewType
 * turns each item's object type into its enum ordinal, and onCreateViewHolder uses that number to
 * pick a layout and holder. onBindViewHolder then fills message and post rows from the MyPost at
 * that position. Post rows pass taps to the ItemClickListener given to setCallback. The list is
 * held by reference, and setItemList, addItems and removeAllItems change it without notifying the
 * RecyclerView, so callers must signal changes themselves.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.IBaseObject;
import com.synozo.android.beans.MyPost;
import com.synozo.android.utils.LogUtility;

import java.util.List;

public class SolventRecyclerViewAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Every element is cast to MyPost when it is typed or bound, so only MyPost items may be
	 * placed here.
	 */
	private List<Object> itemList;
	private ItemClickListener callback;
	private Context context;
	private String bucketName;
	private final String adUnitId;

	public SolventRecyclerViewAdapter(Context context, List<Object> itemList,
			String adUnitId) {
		this.itemList = itemList;
		this.context = context;
		this.adUnitId = adUnitId;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		View layoutView;
		// viewType is an OBJECT_TYPE ordinal from getItemViewType, and 2 and 0 are matched as raw
		// numbers, so reordering that enum changes which layout each object type receives.
		switch (viewType) {
		case 2:
			layoutView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.message_post, null);
			return new MessageViewHolders(layoutView);
		case 0:
			layoutView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.post_list_item_layout, null);
			return new SolventViewHolders(layoutView);
		default:
			// Any other view type is a native ad slot
			layoutView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.native_express_ad_container_post, parent, false);
			return new NativeExpressAdViewHolder(layoutView, adUnitId);
		}
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder,
			final int position) {
		// Ad-slot positions also reach this cast, so their items must be MyPost too; object types
		// other than MESSAGE_OBJECT and BASE_OBJECT fall to default and get no binding here.
		final MyPost myPost = (MyPost) itemList.get(position);
		switch (myPost.getObjectType()) {
		case MESSAGE_OBJECT:
			MessageViewHolders mvh = (MessageViewHolders) viewHolder;
			mvh.message.setText(myPost.getHeading());
			break;
		case BASE_OBJECT:
			final SolventViewHolders holder = (SolventViewHolders) viewHolder;
			// A post with at least one image shows its thumbnail over a translucent title band;
			// otherwise the image is hidden, the band's background is cleared and the description
			// is shown. Both branches set every visibility because a recycled holder keeps the
			// previous post's state.
			if ((myPost.getImages() != null && myPost.getImages().size() > 0)) {
				holder.description.setVisibility(View.GONE);
				holder.heading.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.VISIBLE);
				String thumbUrl = myPost.getThumb();
				LogUtility.error("sss", "thumbUrl: " + thumbUrl);
				holder.titleParent.setBackgroundResource(R.color.translucent);
				Picasso.get().load(thumbUrl).into(holder.image, new Callback() {
					@Override
					public void onSuccess() {

					}

					@Override
					public void onError(Exception e) {
						// Fall back to the first full image when the thumbnail fails
						Picasso.get().load(myPost.getImages().get(0))
								.into(holder.image);
					}
				});
			} else {
				holder.titleParent.setBackgroundResource(0);
				holder.heading.setVisibility(View.GONE);
				holder.description.setVisibility(View.VISIBLE);
				holder.image.setVisibility(View.GONE);
			}
			// When a heading exists it overwrites the description just set, so the description
			// view then shows the heading; a null heading leaves the description and empties the
			// heading.
			holder.description.setText(myPost.getDescription());
			if (myPost.getHeading() != null) {
				holder.heading.setText(myPost.getHeading());
				holder.description.setText(myPost.getHeading());
			} else {
				holder.heading.setText("");
			}
			// Only a positive amount shows a price, formatted with the post's currency, and keeps
			// the heading at normal weight; zero or a negative amount hides the price and makes
			// the heading bold.
			if (myPost.getAmount() > 0) {
				holder.price.setText(RenvetoManager.getCurrencyString(
						myPost.getAmount(), myPost.getCurrency()));
				holder.price.setVisibility(View.VISIBLE);
				holder.heading.setTypeface(null, Typeface.NORMAL);
			} else {
				holder.heading.setTypeface(null, Typeface.BOLD);
				holder.price.setVisibility(View.GONE);
			}
			// Overrides the heading visibility set above so the heading shows only with the image,
			// e.g. a post with no images ends with its heading GONE.
			holder.heading.setVisibility(holder.image.getVisibility());
			break;
		default:
			break;
		}
	}

	@Override
	public int getItemViewType(int position) {
		// For an empty list, or a position greater than the size, BASE_OBJECT's ordinal is
		// returned without reading the list.
		if (itemList.size() == 0 || position > itemList.size()) {
			return IBaseObject.OBJECT_TYPE.BASE_OBJECT.ordinal();
		}
		return ((MyPost) itemList.get(position)).getObjectType().ordinal();
	}

	@Override
	public int getItemCount() {
		return itemList.size();
	}

	// Set items
	public void setItemList(List<Object> itemList) {
		this.itemList = itemList;
	}

	/**
	 * Appends in place, so the list object first passed in, or given to setItemList, changes as
	 * well.
	 */
	public void addItems(List<Object> list) {
		itemList.addAll(list);
	}

	public class MessageViewHolders extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		TextView message;

		public MessageViewHolders(View itemView) {
			super(itemView);
			message = (TextView) itemView.findViewById(R.id.tvMessage);
		}

		@Override
		public void onClick(View view) {

		}

	}

	public class SolventViewHolders extends RecyclerView.ViewHolder implements
			View.OnClickListener {

		ImageView image;
		TextView description;
		TextView heading, price;
		View titleParent;

		public SolventViewHolders(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.ivPostImage);
			description = (TextView) itemView.findViewById(R.id.tvDescription);
			heading = (TextView) itemView.findViewById(R.id.tvHeading);
			price = (TextView) itemView.findViewById(R.id.tvPrice);
			titleParent = itemView.findViewById(R.id.bottomHalf);
			// The whole row is the tap target for this holder.
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition gives the row's current position, which can differ from the
			// position it was bound at; taps do nothing until setCallback has supplied a listener.
			if (callback != null)
				callback.onClick(itemView, getAdapterPosition());
		}
	}

	public void removeAllItems() {
		itemList.clear();
	}

	public void setCallback(ItemClickListener callback) {
		this.callback = callback;
	}

	public Object getItem(int position) {
		return itemList.get(position);
	}

	public static interface ItemClickListener {
		void onClick(View view, int position);

		void displayAd(int position, ViewGroup parent);
	}
}
