// Stand-in for GPUImage's view (GL, Android-only native code): an ImageView showing the image through the filter stand-in.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Shows the image in a plain ImageView, not a GL surface, so filters change nothing and capture
 * only scales the stored bitmap.
 */
public class GPUImageView extends FrameLayout {
    private final ImageView imageView;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap image;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScaleType(GPUImage.ScaleType scaleType) {
        post(() -> imageView.setScaleType(ImageView.ScaleType.valueOf(scaleType.name())));
    }

    public synchronized void setFilter(GPUImageFilter filter) {
        this.filter = filter;
    }

    public synchronized void setImage(Bitmap bitmap) {
        image = bitmap;
        requestRender();
    }

    public synchronized void requestRender() {
        Bitmap shown = image == null ? null : filter.apply(image);
        post(() -> imageView.setImageBitmap(shown));
    }

    /** The filtered image at the given size. */
    public synchronized Bitmap capture(int width, int height) throws InterruptedException {
        return image == null ? null : Bitmap.createScaledBitmap(filter.apply(image), width, height, true);
    }
}
