package com.synozo.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;
import com.soundcloud.android.crop.CropImageActivity;
import com.synozo.android.activities.PhotoEditingActionBarActivity;
import com.synozo.android.activities.MediaTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The size arithmetic under the image jobs: sampling, fitting, the wallpaper's scale and crop, and the avatar crop's set-up and result. */
@RunWith(RobolectricTestRunner.class)
public class ImageRulesTest {

    private static BitmapFactory.Options bounds(int width, int height) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = width;
        o.outHeight = height;
        return o;
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void samplesAndFitsImages() throws Exception {
        // the power of two that brings both halves within the request
        assertEquals(4, ImageUtility.calculateInSampleSize(bounds(4000, 3000), 800, 800));
        assertEquals(1, ImageUtility.calculateInSampleSize(bounds(1600, 1200), 800, 800));
        assertEquals(2, ImageUtility.calculateInSampleSize(bounds(1602, 1200), 800, 800));
        assertEquals(1, ImageUtility.calculateInSampleSize(bounds(-1, -1), 800, 800)); // undecodable
        // the chat bubble: an 800 box shrunk to the image's aspect before sampling
        File strip = MediaTest.jpeg("rules", "strip.jpg", 1700, 100);
        assertEquals("850x50", size(ImageUtility.decodeSampledBitmapForChatBubble(strip)));
        // a sent photo: sampled towards 1200, then its longer side brought to 1200
        assertEquals("1200x46", MediaTest.size(ImageUtility.resizeCameraImage(MediaTest.jpeg("rules", "pano.jpg", 2600, 100).getAbsolutePath())));
        // the texture limit: no GL here, so 2560, reached by halving
        assertEquals(2560, ImageUtility.getMaxImageSize());
        assertEquals(4, ImageUtility.calculateBitmapSampleSize(RuntimeEnvironment.getApplication(),
                Uri.fromFile(MediaTest.jpeg("rules", "wide.jpg", 5200, 10))));
        // fitting into a box keeps the aspect and never enlarges
        assertEquals(new Point(64, 48), ImageUtility.geResizeImageSize(800, 600, new Point(64, 64)));
        assertEquals(new Point(48, 64), ImageUtility.geResizeImageSize(600, 800, new Point(64, 64)));
        assertEquals(new Point(64, 64), ImageUtility.geResizeImageSize(640, 640, new Point(64, 64)));
        assertEquals(new Point(30, 20), ImageUtility.geResizeImageSize(30, 20, new Point(64, 64)));
    }

    @Test
    public void scalesAWallpaperToTheDisplayAndCropsAPhotoToIt() throws Exception {
        Point display = ImageUtility.getDeviceDisplaySize();
        // a bitmap keeps its aspect: a taller one fills the display's height, a wider one its width
        String tall = ImageUtility.createWallPaper(Bitmap.createBitmap(display.x, display.y * 2, Bitmap.Config.ARGB_8888));
        assertEquals(display.x / 2 + "x" + display.y, MediaTest.size(tall));
        String wide = ImageUtility.createWallPaper(Bitmap.createBitmap(display.x * 2, display.y, Bitmap.Config.ARGB_8888));
        assertEquals(display.x + "x" + display.y / 2, MediaTest.size(wide));
        // a photo file is cropped to the display exactly
        String photo = ImageUtility.createWallPaper(MediaTest.jpeg("rules", "land.jpg", display.y * 2, display.x).getAbsolutePath());
        assertEquals(display.x + "x" + display.y, MediaTest.size(photo));
    }

    @Test
    public void cropsAnAvatarSquareAndShowsItsThumbnail() throws Exception {
        Activity source = Robolectric.buildActivity(Activity.class).setup().get();
        File old = new File(ImageUtility.getThumbnailPath(), "me.jpg");
        old.getParentFile().mkdirs();
        assertTrue(old.createNewFile());
        CroppingUtils.beginCrop(source, Uri.fromFile(new File("/sdcard/DCIM/photo.jpg")), "me");
        assertFalse(old.exists()); // the earlier crop is removed first
        Intent crop = shadowOf(source).getNextStartedActivityForResult().intent;
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("aspect_x", 0));
        assertEquals(1, crop.getIntExtra("aspect_y", 0));
        assertEquals(Uri.fromFile(old), crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        CroppingUtils.beginCrop(source, Uri.fromFile(new File("/sdcard/DCIM/photo.jpg")), null);
        assertEquals("avatar-photo.jpg", ((Uri) shadowOf(source).getNextStartedActivityForResult().intent
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());

        PhotoEditingActionBarActivity avatar = Robolectric.buildActivity(PhotoEditingActionBarActivity.class).create().get();
        ImageView thumbnail = new ImageView(avatar);
        File cropped = MediaTest.jpeg("rules", "cropped.jpg", 900, 900);
        assertTrue(CroppingUtils.handleCrop(avatar, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropped)), thumbnail));
        assertEquals(Uri.fromFile(cropped), avatar.getUriOfOnActivityResult());
        assertEquals("225x225", size(((BitmapDrawable) thumbnail.getDrawable()).getBitmap())); // sampled for a 200 thumbnail
        assertFalse(CroppingUtils.handleCrop(avatar, Crop.RESULT_ERROR, new Intent(), thumbnail));
        assertEquals("Uri Error!", ShadowToast.getTextOfLatestToast());
    }
}
