/*
 * Orders ContactBean values so that contacts whose chat-window nickname starts with an ASCII
 * letter A to Z come before all others. Within each group compare returns 0, so a stable sort
 * keeps their existing order.
 */
package com.synozo.android.utils;

import com.synozo.android.beans.ContactBean;

import java.util.Comparator;
import java.util.regex.Pattern;

public class DescendNonAlphabetsForPerson implements
        Comparator<ContactBean> {

    protected static final String PATTERN = "[A-Z]"; 


    @Override
    public int compare(ContactBean lhs, ContactBean rhs) {
        Pattern pattern = Pattern.compile(PATTERN);

        // The first character is upper-cased before matching, so "alice" and "Alice" both count as
        // letters. An empty nickname makes substring(0, 1) throw StringIndexOutOfBoundsException.
        if (pattern.matcher(lhs.getChatWindow().getNickname().substring(0, 1).toUpperCase()).matches()
                && !pattern.matcher(rhs.getChatWindow().getNickname().substring(0, 1).toUpperCase()).matches()) {
            return -1;
        } else if (!pattern.matcher(lhs.getChatWindow().getNickname().substring(0, 1).toUpperCase()).matches()
                && pattern.matcher(rhs.getChatWindow().getNickname().substring(0, 1).toUpperCase()).matches()) {
            return 1;
        } else {
            return 0;

        }
    }
}
