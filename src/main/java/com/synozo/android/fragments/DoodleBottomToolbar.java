/*
 * Click handlers, each taking the clicked view, for colour, point, erase, done and cancel.
 */
package com.synozo.android.fragments;

import android.view.View;

public interface DoodleBottomToolbar
{
    void color(View view);

    void point(View view);

    void erase(View view);

    void done(View view);

    void cancel(View view);
}
