package com.synozo.android.utils;

import android.view.View;

/**
 * Callbacks for the buttons of the image viewer bottom bar.
 */
public interface ImageViewerBottomBar {

    /**
     * Forward Touched
     *
     * @param view  Pressed view
     */
    void forward(View view);

    /**
     * More Button Touched
     *
     * @param view Pressed view
     */
    void more(View view);


    /**
     * Download Button Touched
     *
     * @param view Pressed view
     */
    void download(View view);

    /**
     * Edit Button Touched
     *
     * @param view Pressed view
     */
    void edit(View view);

    /**
     * Delete Button Touched
     *
     * @param view Pressed view
     */
    void delete(View view);

    /**
     * Send Button Touched
     *
     * @param view Pressed view
     */
    void send(View view);

    /**
     * Cancel Button Touched
     *
     * @param view Pressed view
     */
    void cancel(View view);

}
