/*
 * Declares four chat filter type constants, each a string equal to its own name.
 */
package com.synozo.android.adpaters;

public interface ChatFilterType {
    String CHAT_FILTER_ALL = "CHAT_FILTER_ALL";
    String CHAT_FILTER_FLAG = "CHAT_FILTER_FLAG";
    String CHAT_FILTER_MEDIA = "CHAT_FILTER_MEDIA";
    String CHAT_FILTER_LOCATION = "CHAT_FILTER_LOCATION";
}
