package com.synozo.android.utils;

import android.view.View;

/**
 * Callbacks for the buttons of the image editing bottom bar. Each receives the pressed view, so
 * one handler can serve several buttons.
 */
public interface ImageEditingBottomBar {

    /**
     * Crop Touched
     *
     * @param view  Pressed view
     */
    void crop(View view);

    /**
     * Filter Button Touched
     *
     * @param view Pressed view
     */
    void filter(View view);


    /**
     * Caption Button Touched
     *
     * @param view Pressed view
     */
    void caption(View view);

    /**
     * Rotate Button Touched
     *
     * @param view Pressed view
     */
    void rotate(View view);

    /**
     * Send Button Touched
     *
     * @param view Pressed view
     */
    void send(View view);

    /**
     * Doddle Button Touched
     *
     * @param view Pressed view
     */
    void doddle(View view);

    /**
     * Cancel Button Touched
     *
     * @param view Pressed view
     */
    void cancel(View view);

}
