/*
 * Contract for action-bar hosts: handle left and right button clicks and set the title.
 */
package com.synozo.android.adpaters;

import android.view.View;

public interface CustomActionBar {
    void leftButtonEvent(View view);
    void setActionBarTitle();
    void rightButtonEvent(View view);
}
