/*
 * Orders contacts so that names starting with a Latin letter A to Z, in either case, come before
 * names starting with anything else. Pairs in the same group compare equal, so a stable sort keeps
 * their existing order.
 */
package com.synozo.android.utils;

import com.synozo.android.beans.ContactBean;

import java.util.Comparator;
import java.util.regex.Pattern;

	public class DescendNonAlphabetsForContactBeans implements Comparator<ContactBean> {

	    private String lhsString;
	    private String rhsString;
	    
	    protected static final String PATTERN = "[A-Z]";
	    
	    @Override
	    public int compare(final ContactBean lhs, final ContactBean rhs) {
	    	
	    	Pattern pattern = Pattern.compile(PATTERN);
	    	
	        lhsString = lhs.getName();        
	        rhsString = rhs.getName();
	        
	        // Only the first character is checked, so every name must be non-null and non-empty;
	        // comparing "bob" with "#1" gives -1.
	        if(pattern.matcher(lhsString.substring(0,1).toUpperCase()).matches() && !pattern.matcher(rhsString.substring(0,1).toUpperCase()).matches()){   
	            return -1;
	        } else if(!pattern.matcher(lhsString.substring(0,1).toUpperCase()).matches() && pattern.matcher(rhsString.substring(0,1).toUpperCase()).matches()) {
	            return 1;
	        }
	        return 0;
    }    
}
