/*
 * Backs a ListView of saved statuses on an ArrayAdapter and reuses row views through a ViewHolder
 * stored in each view's tag. Rows flagged non-swipe show an "add new status" entry with the avatar
 * image. Other rows show their own text and a tick when it equals the current status read from
 * DBAdapter. The delete and edit buttons report the row position to a StatusListAdapterCallback,
 * and delete also removes the status from the list and the database.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.beans.Status;
import com.synozo.android.db.DBAdapter;

import java.lang.ref.WeakReference;
import java.util.List;

public class StatusListAdapter extends ArrayAdapter<Status> {

	private StatusListAdapterCallback callback;
	/**
	 * Held weakly, and getView casts it to Activity for the layout inflater, so the adapter must
	 * be built with an Activity.
	 */
	private WeakReference<Context> mContext;
	/**
	 * The same list object handed to the ArrayAdapter superclass, so removals here change what the
	 * base adapter holds.
	 */
	private List<Status> mList;
	private int layoutID;

	public StatusListAdapter(Context context, int resourceId,
			List<Status> objects) {
		super(context, resourceId, objects);
		mContext = new WeakReference<Context>(context);
		layoutID = resourceId;
		mList = objects;
	}

	private class ViewHolder {
		TextView status;
		Button deleteButton;
		Button editButton;
		ImageView avatarPic;
		ImageView tickMark;
	}

	@Override
	public View getView(final int position, final View v, ViewGroup parent) {
		View view = v;
		ViewHolder holder;
		// A view and holder are built only for a fresh row; a recycled row brings its holder back
		// through the tag.
		if (view == null) {
			view = ((Activity) mContext.get()).getLayoutInflater().inflate(
					layoutID, parent, false);
			holder = new ViewHolder();
			holder.tickMark = (ImageView) view.findViewById(R.id.tickMark);
			holder.status = (TextView) view.findViewById(R.id.status_text);
			holder.deleteButton = (Button) view.findViewById(R.id.deleteButton);
			holder.editButton = (Button) view
					.findViewById(R.id.swipeList_btnEdit);
			holder.avatarPic = (ImageView) view.findViewById(R.id.ivAddMore);
			holder.avatarPic.setVisibility(View.GONE);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final Status status = mList.get(position);
		// Reset on every bind because a recycled row may still show the previous row's tick.
		holder.tickMark.setVisibility(View.GONE);
		if (status.isNonSwipe()) {
			holder.status.setText(mContext.get().getString(
					R.string.add_new_status));
			holder.status.setTextColor(mContext.get().getResources()
					.getColor(R.color.renveto_primary_color));
			holder.avatarPic.setVisibility(View.VISIBLE);
		} else {
			holder.status.setTextColor(mContext.get().getResources()
					.getColor(R.color.renveto_field_text_color));
			holder.avatarPic.setVisibility(View.GONE);
			holder.status.setText(status.getStatus());
			// The current status is read from the database on each bind, and getStatus() must be
			// non-null for the equals check.
			String currentStatus = DBAdapter.getInstance().getCurrentStatus();
			if (status != null && status.getStatus().equals(currentStatus)) {
				holder.tickMark.setVisibility(View.VISIBLE);
			}
		}

		// Listeners are replaced on every bind so they capture this row's status and position.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viw) {
				// Removes by object rather than index, and this adapter is not notified of the
				// change here.
				mList.remove(status);
				DBAdapter.getInstance().delete(status);
				if (callback != null) {
					callback.deleteStatus(position);
				}
			}
		});
		holder.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View viw) {
				if (callback != null) {
					callback.editStatus(position);
				}
			}
		});

		return view;
	}

	public void setCallback(StatusListAdapterCallback callback) {
		this.callback = callback;
	}

	public static interface StatusListAdapterCallback {
		void deleteStatus(int position);

		void editStatus(int position);
	}
}
