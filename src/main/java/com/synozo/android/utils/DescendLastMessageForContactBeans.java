/*
 * Orders contacts with the most recent chat message first, using adjusted last-message times, and
 * places contacts without a chat window after all others.
 */
package com.synozo.android.utils;

import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ContactBean;

import java.util.Comparator;
import java.util.Date;

public class DescendLastMessageForContactBeans implements Comparator<ContactBean>{

	@Override
	public int compare(ContactBean lhs,
			ContactBean rhs) {
		
		if(lhs.getChatWindow()==null || rhs.getChatWindow()==null){
			if(lhs.getChatWindow()==rhs.getChatWindow()){
				return 0;
			}
			// Two contacts without chat windows compare equal; a contact without one sorts after a
			// contact with one.
			return lhs.getChatWindow()==null ? 1 : -1;
		}
		
		Date rhsDate = new Date(RenvetoManager.getAdjustedTime(rhs.getChatWindow().getLastMessageTime()));
		Date lhsDate = new Date(RenvetoManager.getAdjustedTime(lhs.getChatWindow().getLastMessageTime()));
				
		return rhsDate.compareTo(lhsDate);
	}
	

}
