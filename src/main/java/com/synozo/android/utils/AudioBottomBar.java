/*
 * Callback contract for the controls of an audio bar, each receiving the tapped View.
 */
package com.synozo.android.utils;

import android.view.View;

public interface AudioBottomBar {

    void stop(View v);

    void play(View v);

    void record(View v);

    void send(View v);

    void cancel(View v);
}
