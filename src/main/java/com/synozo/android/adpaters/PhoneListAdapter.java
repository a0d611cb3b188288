/*
 * Binds contact detail rows (phone, email, address or name entries) into inflated list rows.
 * getView reuses each row's looked-up child views through a ViewHolder stored in the view's tag,
 * then picks a heading and icon from the entry's contact type. Entries with a null value are
 * hidden instead of drawn. The context is held only weakly and must be an Activity, because its
 * layout inflater is used.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.beans.ContactBase;
import com.synozo.android.beans.ContactData;

import java.lang.ref.WeakReference;
import java.util.List;

public class PhoneListAdapter extends ArrayAdapter<ContactBase> {

	/**
	 * Held weakly; getView later reads it back and casts it to Activity to inflate rows and load
	 * label strings.
	 */
	private WeakReference<Context> mContext;
	private List<ContactBase> mList;
	private PhoneListAdapterCallback callback;
	private int layoutID;

	public PhoneListAdapter( Context context,
			int layoutID, List<ContactBase> list
			) {
		super( context, layoutID, list );
		mContext = new WeakReference<Context>( context );
		this.layoutID = layoutID;
		this.mList = list;
	}

	public void setData( List<ContactBase> list ) {
		mList = list;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent ) {
		ViewHolder holder;
		// A null convertView means no recycled row is available, so one is inflated and its
		// children are looked up once and cached in the tag.
		if( convertView == null ) {
			convertView = ( (Activity)mContext.get() ).getLayoutInflater().inflate( layoutID, parent, false );
			holder = new ViewHolder();
			holder.phoneListParent = convertView.findViewById( R.id.phoneListParent );
			holder.phoneHeading = (TextView)convertView.findViewById( R.id.phoneHeading );
			holder.phone = (TextView)convertView.findViewById( R.id.phone );
			holder.contactDataIcon = (ImageView)convertView.findViewById( R.id.ivContactDataIcon );
			convertView.setTag( holder );
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		ContactBase contactBase = mList.get( position );
		// These defaults apply to any type other than PHONE, EMAIL and ADDRESS, including NAMES, so
		// such rows start with the mobile label and icon.
		int contactLabelId = R.string.mobile;
		int contactDrawableId = R.drawable.profile_mobile_icon;

		switch( contactBase.getContactType() ) {
			case ContactData.CONTACT_DATA_PHONE:
				contactLabelId = R.string.mobile;
				contactDrawableId = R.drawable.profile_mobile_icon;
				break;
			case ContactData.CONTACT_DATA_EMAIL:
				contactLabelId = R.string.profile_email;
				contactDrawableId = R.drawable.profile_email_address_icon;
				break;
			case ContactData.CONTACT_DATA_ADDRESS:
				contactLabelId = R.string.profile_address;
				contactDrawableId = R.drawable.profile_address_icon;
				break;
		}

		holder.contactDataIcon.setImageResource( contactDrawableId );
		// A null value hides the whole row with GONE, so it takes no space in the list; the icon
		// is still set first so a recycled row stays consistent.
		if( contactBase.getContactDataValue() == null )
			holder.phoneListParent.setVisibility( View.GONE );
		else{
			// Visibility is reset on every bind because a recycled row may have been hidden by an
			// earlier null entry.
			holder.phoneListParent.setVisibility( View.VISIBLE );
			// NAMES entries carry their own heading title
			if(contactBase.getContactType()==ContactData.CONTACT_DATA_NAMES){
				// INVISIBLE keeps the icon's space, so name text stays aligned with the other
				// rows.
				holder.contactDataIcon.setVisibility( View.INVISIBLE );
				holder.phoneHeading.setText( contactBase.getContactDataTypeTitle() );
			}else{
				holder.contactDataIcon.setVisibility( View.VISIBLE );
				// For every other type the heading comes from the label chosen by the switch
				// above, looked up through the weakly held context.
				holder.phoneHeading.setText( mContext.get().getString( contactLabelId ) );
			}
			holder.phone.setText( contactBase.getContactDataValue() );
		}

		return convertView;
	}

	private class ViewHolder {
		View phoneListParent;
		TextView phoneHeading;
		TextView phone;
		ImageView contactDataIcon;
	}

	public void setCallback( PhoneListAdapterCallback listener ) {
		callback = listener;
	}

	public interface PhoneListAdapterCallback {
	}
}
