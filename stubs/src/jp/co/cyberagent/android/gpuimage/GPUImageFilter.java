// Stand-in for GPUImage's filter, 1.x package path (GL, Android-only native code): renders nothing, returns the bitmap it was given.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFilter {
    public Bitmap apply(Bitmap bitmap) {
        return bitmap;
    }
}
