/*
 * Action names for changing a post's listing status: delist or repost.
 */
package com.synozo.android.activities;

public interface PostStatusAction {

    String ACTION_DELIST = "delist";
    String ACTION_REPOST = "repost";
}
