/*
 * String constants naming the three react actions: seen, flag and like.
 */
package com.synozo.android.activities;

public interface ReactAction {

    String ACTION_SEEN = "seen";
    String ACTION_FLAG = "flag";
    String ACTION_LIKE = "like";
}
