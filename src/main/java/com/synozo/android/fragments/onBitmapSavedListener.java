/*
 * Callback that receives the bitmap confirmed by RotateFragment's tick.
 */
package com.synozo.android.fragments;

import android.graphics.Bitmap;

public interface onBitmapSavedListener {
    void onBitmapSaved(Bitmap bitmap);
}
