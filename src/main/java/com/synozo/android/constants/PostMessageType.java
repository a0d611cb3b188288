package com.synozo.android.constants;

/**
 * Different types of post messages
 */
public interface PostMessageType {

    /**
     * Every value is the lower-case field name itself.
     */
    String header = "header";
    String message = "message";
}
