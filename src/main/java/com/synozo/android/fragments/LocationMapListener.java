/*
 * Callbacks that let a host push a location fix or a list of places into a map fragment.
 */
package com.synozo.android.fragments;

import android.location.Location;

import java.util.ArrayList;

public interface LocationMapListener {
    void setLocation(Location location);

    void setPlaces(ArrayList places);
}
