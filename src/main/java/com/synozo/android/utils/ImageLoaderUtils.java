/*
 * Lazily builds one shared Universal Image Loader instance and hands it out, along with a scroll
 * listener that wraps it. The first getImageLoader call creates a hidden folder under external
 * storage, uses it as the loader's disc cache and initialises the library singleton. Later calls
 * return the stored field without reconfiguring.
 */
package com.synozo.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImageLoaderUtils {
    private static final String TMP_DIR = ".renveto_tmp";
    private final static String TAG = ImageLoaderUtils.class.getCanonicalName();

    /**
     * Stays null until initialisation reaches the library singleton. If an exception is thrown
     * before that point, it remains null, getImageLoader returns null and the next call tries
     * again.
     */
    private static com.nostra13.universalimageloader.core.ImageLoader imageLoader = null;


    public static ImageLoader getImageLoader(Context context) {
        if (imageLoader == null) {
            imageLoader = initImageLoader(context);
        }
        return imageLoader;
    }

    private static ImageLoader initImageLoader(Context context) {
        try {
            String imageIPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/" + TMP_DIR;
            File fi = new File(imageIPath);
            // mkdirs also creates missing parent folders, and its result is ignored, so an
            // existing folder is not an error.
            fi.mkdirs();
            File cacheDir = StorageUtils.getOwnCacheDirectory(context, imageIPath);
            // RGB_565 stores two bytes per pixel with no alpha channel, half the memory of
            // ARGB_8888.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisc(false)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .build();

            // 50 * 1024 * 1024 is 52,428,800 bytes. LIFO loads the most recently requested images
            // first, and disc cache files are named by the MD5 hash of the image URI.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                    context)
                    .defaultDisplayImageOptions(defaultOptions)
                    .discCache(new UnlimitedDiscCache(cacheDir))
                    .denyCacheImageMultipleSizesInMemory()
                    .discCacheFileNameGenerator(new Md5FileNameGenerator())
                    .discCacheSize(50 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .memoryCache(new WeakMemoryCache()).build();
            imageLoader = com.nostra13.universalimageloader.core.ImageLoader
                    .getInstance();
            imageLoader.init(config);
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
        return imageLoader;
    }


    /**
     * Both flags set to true make the listener pause loading while scrolling and while flinging.
     * Calling it creates the loader if none exists yet.
     */
    public static PauseOnScrollListener getPauseOnScrollListener(Context context) {
        return new PauseOnScrollListener(getImageLoader(context),
                true, true);
    }

}
