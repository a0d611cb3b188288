/*
 * Callback that passes a caption string to whoever set it.
 */
package com.synozo.android.fragments;

public interface onCaptionSetListener {
    void onCaptionSet(String caption);
}
