/*
 * Callbacks for three bottom bar buttons, each receiving the clicked View.
 */
package com.synozo.android.utils;

import android.view.View;

public interface AllContactsBottomBar {

    void openAllContacts(View view);
    void openFavourites(View view);
    void openRenvetoContacts(View view);

}
