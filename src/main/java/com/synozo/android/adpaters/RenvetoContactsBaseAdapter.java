/*
 * Keeps a full contact list and a filtered view of it behind an ArrayAdapter, and adds name
 * filtering and selection helpers. getCount, getItem and getItemId read the filtered list, which
 * the filter replaces in publishResults. The selection methods read the full list, so contacts
 * hidden by a filter still count. Subclasses supply getView and read filteredContacts directly.
 */
package com.synozo.android.adpaters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.synozo.android.beans.ContactBean;

import java.util.ArrayList;
import java.util.List;

public class RenvetoContactsBaseAdapter extends ArrayAdapter<ContactBean> implements Filterable {
    /**
     * The full list, used as the filter source and for selection; filteredContacts is what the
     * rows show. The constructor and setItemList copy the given list into both.
     */
    protected List<ContactBean> storedContacts;
    private   int               layoutID;
    protected List<ContactBean> filteredContacts;
    private   RenvetoContactFilter renvetoContactfilter;
    private final Object mLock = new Object();

    public RenvetoContactsBaseAdapter(Context context, int layoutID, List<ContactBean> contacts) {
        super(context, layoutID, contacts);
        this.storedContacts = new ArrayList<ContactBean>(contacts);
        this.filteredContacts = new ArrayList<ContactBean>(contacts);
        this.layoutID = layoutID;
    }

   
    @Override
    public int getCount() {
        return filteredContacts != null ? filteredContacts.size() : 0;
    }

    
    @Override
    public ContactBean getItem(int position) {
        // Returns null for any position at or past the end of the filtered list.
        if((filteredContacts != null) && (filteredContacts.size() > 0) && (position < filteredContacts.size()))
        	return filteredContacts.get(position);
        return null; 
    }

    
    @Override
    public long getItemId(int position) {
    	if(filteredContacts != null) {
    		return filteredContacts.get(position).hashCode();
    	} else {
    		return 0;
    	}         
    }

    public void removeItem(int position) {
    	filteredContacts.remove(position);
    }

    /**
     * @return the itemList
     */
    public List<ContactBean> getItemList() {
        return storedContacts;
    }

    /**
     * @param itemList the itemList to set
     */
    public void setItemList(List<ContactBean> itemList) {
        // Replacing the lists does not redraw the rows; callers follow up with
        // notifyDataSetChanged.
        this.storedContacts = new ArrayList<ContactBean>(itemList);
        this.filteredContacts = new ArrayList<ContactBean>(itemList);
    }

    
    @Override
    public Filter getFilter() {
        // Created on first request and reused after that.
        if(renvetoContactfilter == null) {
            renvetoContactfilter = new RenvetoContactFilter();            
        }
        return renvetoContactfilter;
    }
    
    private class RenvetoContactFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // Case-insensitive substring match on the name: the constraint "an" keeps Ann and Dan
            // but not Bob.
            if((constraint != null) && (constraint.length() != 0)) {
                List<ContactBean> filtered = new ArrayList<ContactBean>();
                List<ContactBean> source = storedContacts;
                for(ContactBean item : source) {
                    if(item.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filtered.add(item);
                    }
                }  
                results.values   = filtered;
                results.count    = filtered.size();
            } else {
                // Remove filter
                synchronized (mLock) {
                    // With no constraint, the result is a copy of the stored list.
                    results.values   = new ArrayList<ContactBean>(storedContacts);
                    results.count    = storedContacts.size();
                }
            }

            return results;
        }

        /**
         * Runs on the UI thread after performFiltering; the filtered list is swapped whole and the
         * rows are redrawn.
         */
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            filteredContacts = (List<ContactBean>)filterResults.values;
            notifyDataSetChanged();
        }
    }
    
    public List<ContactBean> getSelectedItemList() {
        
        List<ContactBean> selectedItems = new ArrayList<ContactBean>();
        
        for(ContactBean contactBean : storedContacts) {
            if(contactBean.isSelected()) {
                selectedItems.add(contactBean);
            }
        }
        
        return selectedItems;
    }
    
    /**
     * Sets every stored contact's selection to flag, so true selects all and false clears all,
     * including contacts hidden by the filter.
     */
    public void deselectAll(boolean flag) {
        for(ContactBean contactBean : storedContacts) {
            contactBean.setSelected(flag);
        }
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the selected list on each call, so the cost grows with the size of the full list.
     */
    public int getSelectedItemCount() {
        return getSelectedItemList().size();
    }
}
