/*
 * Declares four handlers, each receiving a View, for implementers to supply.
 */
package com.synozo.android.utils;

import android.view.View;

public interface NewChatBottomBar {
    void openRecent(View v);

    void openContacts(View v);

    void openGroups(View v);

    void openBroadcast(View v);
}
