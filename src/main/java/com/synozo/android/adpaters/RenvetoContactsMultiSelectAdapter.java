/*
 * Binds contacts to rows that show a name, a status, an avatar and a selection checkbox, on top of
 * the filtered and stored lists of RenvetoContactsBaseAdapter. Ticking a checkbox writes the
 * selection straight into the contact beans. getSelectedItemList and getSelectedItemCount in the
 * base class then pick it up from there.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.RenvetoTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class RenvetoContactsMultiSelectAdapter extends RenvetoContactsBaseAdapter {
    private WeakReference<Context> mContext;
    private int                    layoutID;
    private boolean                isMultiSelect = false;
    private final Object mLock = new Object();

    public RenvetoContactsMultiSelectAdapter(Context context, int layoutID, List<ContactBean> contacts,
            boolean isMultiSelect) {
        super(context, layoutID, contacts);
        this.layoutID = layoutID;
        mContext = new WeakReference<Context>(context);
        this.isMultiSelect = isMultiSelect;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            // Rows are inflated through the context, which must be an Activity, and their views
            // are cached in the holder kept in the tag.
            convertView = ((Activity)mContext.get()).getLayoutInflater().inflate(layoutID, parent, false);
            holder = new ViewHolder();
            holder.photo = (RoundedImageView)convertView
                    .findViewById(R.id.thumbContact);
            holder.name = (RenvetoTextView)convertView
                    .findViewById(R.id.tvContactName);
            holder.status = (RenvetoTextView)convertView
                    .findViewById(R.id.tvContactMessage);
            holder.isSelectedCheckBox = (CheckBox)convertView
                    .findViewById(R.id.contactSelect);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final ContactBean contact = getItem(position);

        holder.name.setText(contact.getName());
        // The thumbnail is loaded by chat window id with the chat color.
        Drawable contactPhoto = UIUtility.loadContactPhotoThumbnail(getContext(), contact.getChatWindow().getChatWindowId(),
                contact.getChatWindow().getColor());
        holder.photo.setImageDrawable(contactPhoto);
        holder.status.setText(contact.getStatus());
        
        // Reattached on every bind so a recycled row updates the contact it now shows. The click
        // writes the state to this bean and to the entry in the full list that equals it.
        holder.isSelectedCheckBox.setOnClickListener (new View.OnClickListener() {

            public void onClick (View v) 
            {

                CheckBox checkbox = (CheckBox) v;
                contact.setSelected(checkbox.isChecked());
                getItemList().get(getItemList().indexOf(contact)).setSelected(contact.isSelected());
              }  
            });

        // Set after the listener: setChecked does not raise a click, so restoring the saved state
        // never changes the selection.
        holder.isSelectedCheckBox.setChecked(contact.isSelected());

        return convertView;
    }

    private class ViewHolder {
        RoundedImageView    photo;
        RenvetoTextView       name;
        TextView             status;
        CheckBox isSelectedCheckBox;
    }

}
