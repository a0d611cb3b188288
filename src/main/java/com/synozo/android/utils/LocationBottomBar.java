/*
 * A view host implements these two click handlers for location actions.
 */
package com.synozo.android.utils;

import android.view.View;

public interface LocationBottomBar {

    void openCurrentLocation(View view);

    void openAutoShare(View view);
}
