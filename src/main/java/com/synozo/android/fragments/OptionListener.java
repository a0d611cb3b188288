package com.synozo.android.fragments;

/**
 * Receives selected options by id; ImageEffectsFragment ignores them once it has paused.
 */
public interface OptionListener {
    /**
     * @param ID selected option
     */
    void onOptionSelect(int ID);
}
