package com.synozo.android.fragments;

import com.synozo.android.beans.GooglePlace;

/**
 * Implemented by the host activity; location fragments send locations and reset the map through
 * it.
 */
public interface OnLocationFragment {
    void sendLocation();

    void sendLocation(GooglePlace googlePlace);

    void sendLocation(int shareTimeDuration);

    /**
     * reset map to initial state
     */
    void resetMap();

    /**
     * Remove the drawn path from the map
     */
    void removePath();
}
