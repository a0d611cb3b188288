/*
 * Lets the user edit one image passed in the launching intent, then returns the edited copy to the
 * caller as a Media result. The image comes either from a server URL through Picasso or from a
 * local file that is downsampled and scaled to fit 1200 pixels. Either way it is shown in the
 * image view and written as a JPEG to one working file under external storage. The rotate,
 * effects, crop and doodle fragments each report their output through a bitmap-saved callback that
 * overwrites that same file and sets bitmapUpdated, while the caption fragment only stores text on
 * editedMedia. Sending reloads the working file through Picasso, saves it via ImageUtility,
 * records it in the database and finishes with RESULT_OK.
 */
package com.synozo.android.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.soundcloud.android.crop.CropUtil;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.synozo.android.R;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.beans.Media;
import com.synozo.android.constants.ApplicationConstants;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.fragments.CaptionFragment;
import com.synozo.android.fragments.CropFragment;
import com.synozo.android.fragments.DisabilityListener;
import com.synozo.android.fragments.DoodleFragment;
import com.synozo.android.fragments.ImageEffectsFragment;
import com.synozo.android.fragments.OptionListener;
import com.synozo.android.fragments.RotateFragment;
import com.synozo.android.fragments.onBitmapSavedListener;
import com.synozo.android.fragments.onCaptionSetListener;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageEditingBottomBar;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FilenameUtils;

/**
 * The bottom-bar callbacks swap fragments in the fragmentParent container, and the
 * DisabilityListener callbacks let a fragment grey out the other buttons while it is working.
 */
public class ImageEditingActivityNew extends AppCompatActivity implements ImageEditingBottomBar, CustomActionBar,
        DisabilityListener {

    public static final String SOURCE_BITMAP_KEY = "sourceBitmap";
    /**
     * Returned by getMaxImageSize when the GPU texture query yields zero.
     */
    public static final int SIZE_DEFAULT = 2560;
    /**
     * Upper cap for getMaxImageSize even when the GPU reports a larger texture limit.
     */
    public static final int SIZE_LIMIT = 4096;
    public static final int REQUEST_CODE_MEDIA_TO_EDIT = 41000;
    private static final String TAG = ImageEditingActivityNew.class.getCanonicalName();
    /**
     * Bitmap currently shown in editingImage; set by the initial load and by the reload in send,
     * and recycled in onDestroy under the conditions there.
     */
    protected Bitmap sourceBitmap;
    /**
     * Read in init only when the intent carries extras; it gates the send button, the early cancel
     * in send and recycling in onDestroy.
     */
    private String action;
    private ImageView editingImage;
    private RotateFragment rotateFragment;
    private ImageEffectsFragment effectsFragment;
    private CropFragment cropFragment;
    private CaptionFragment captionFragment;
    private DoodleFragment doodleFragment;

    private FragmentManager fragmentManager = getSupportFragmentManager();

    private ImageButton bottomSendButton, cropButton, effectsButton, doodleButton;
    private ImageButton[] bottomOptions;
    private OptionListener[] optionListeners;
    /**
     * mediaToEdit is the Media read from the "id" extra; editedMedia collects the caption and the
     * saved file's details and is what the caller receives.
     */
    private Media mediaToEdit, editedMedia;
    private Bundle argsToFragment;
    /**
     * Kept in a field because Picasso holds targets only weakly, so a local variable could be
     * collected before the load finishes.
     */
    private Target saveTarget;
    /**
     * Set once any editing fragment has written a new bitmap and never reset for the life of the
     * activity.
     */
    private boolean bitmapUpdated = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_editing_layout);
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Removes every entry super wrote, so a recreated activity gets an empty bundle and init
        // rebuilds everything from the intent.
        outState.clear();
    }

    /**
     * Views must be bound before setImage, because a local image is put into editingImage
     * synchronously there. The send button starts disabled and is enabled only for the wallpaper
     * or poster actions, matched case-insensitively, and only when the intent has extras.
     */
    private void init() {
        editingImage = (ImageView) findViewById(R.id.editingImage);
        effectsButton = (ImageButton) findViewById(R.id.bottomFilterButton);
        cropButton = (ImageButton) findViewById(R.id.bottomCropButton);
        doodleButton = (ImageButton) findViewById(R.id.bottomDoddleButton);
        bottomSendButton = (ImageButton) findViewById(R.id.bottomSendButton);
        bottomOptions = new ImageButton[]{effectsButton, cropButton, doodleButton, bottomSendButton};
        editedMedia = new Media();
        setImage();
        rotateFragment = new RotateFragment();
        effectsFragment = new ImageEffectsFragment();
        cropFragment = new CropFragment();
        doodleFragment = new DoodleFragment();
        captionFragment = new CaptionFragment();
        argsToFragment = new Bundle();
        // Each editing fragment's callback overwrites the shared working file, so the next
        // fragment and send see the latest result, and marks the image as changed.
        rotateFragment.setOnBitmapSavedListener(new onBitmapSavedListener() {
            @Override
            public void onBitmapSaved(Bitmap bitmap) {
                saveEditImage(bitmap);
                bitmapUpdated = true;
            }
        });
        rotateFragment.setDisabilityListener(this);
        effectsFragment.setDisabilityListener(this);
        effectsFragment.setOnBitmapSavedListener(new onBitmapSavedListener() {
            @Override
            public void onBitmapSaved(Bitmap bitmap) {
                saveEditImage(bitmap);
                bitmapUpdated = true;
            }
        });
        cropFragment.setOnBitmapSavedListener(new onBitmapSavedListener() {
            @Override
            public void onBitmapSaved(Bitmap bitmap) {
                saveEditImage(bitmap);
                bitmapUpdated = true;
            }
        });
        cropFragment.setDisabilityListener(this);
        doodleFragment.setOnBitmapSavedListener(new onBitmapSavedListener() {
            @Override
            public void onBitmapSaved(Bitmap bitmap) {
                saveEditImage(bitmap);
                bitmapUpdated = true;
            }
        });
        doodleFragment.setDisabilityListener(this);
        // Only stores the caption on editedMedia; the bitmap and bitmapUpdated stay as they were.
        captionFragment.setOnCaptionSetListener(new onCaptionSetListener() {
            @Override
            public void onCaptionSet(String captionText) {
                LogUtility.debug("onCaptionSet(String captionText)", captionText);
                AlertDialogAndNotificationUtility.showToastMessage(getApplicationContext(), "Caption Set", Toast.LENGTH_SHORT);
                editedMedia.setCaption(captionText);
            }
        });
        // Only these three receive onOptionSelect broadcasts; rotateFragment and captionFragment
        // are not notified.
        optionListeners = new OptionListener[]{cropFragment, effectsFragment, doodleFragment};
        disableTopTickCross();
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            action = intent.getAction();
            if (action != null && (action.equalsIgnoreCase("actionWallPaper") || action.equalsIgnoreCase("ACTION_POSTER"))) {
                enableTopTickCross();
            }
        }
    }

    /**
     * Overwrites the working file with a JPEG at quality 100. An unopenable path is only printed
     * and flush or close errors are ignored, so callers get no failure signal.
     */
    private void saveEditImage(Bitmap bitmap) {
        File sourceFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + ApplicationConstants.EDIT_IMAGE_PATH);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(sourceFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private void setImage() {
        Intent intent = getIntent();
        // Nothing is loaded unless the intent has extras holding the "id" key, and that extra must
        // then be a Media.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("id")) {
            mediaToEdit = (Media) getIntent().getSerializableExtra("id");
            // A server path is fetched by Picasso with memory caching skipped for both reading and
            // storing, and the target below shows and saves it asynchronously.
            if (RenvetoManager.isServerUrl(mediaToEdit.getRelativePath())) {
                Picasso.get()
                        .load(mediaToEdit.getRelativePath())
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .into(target);

            } else {
                // A local image first removes any leftover working file, then resizeCameraImage
                // decodes, shows and rewrites it synchronously.
                File sourceFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + ApplicationConstants.EDIT_IMAGE_PATH);
                if (sourceFile.exists()) {
                    sourceFile.delete();
                }
                resizeCameraImage(mediaToEdit.getRelativePath());
            }
        }
    }

    /**
     * On success the downloaded bitmap becomes sourceBitmap and seeds the working file that the
     * fragments and send rely on; a failed load shows nothing and writes no file.
     */
    private Target target = new Target() {

        @Override
        public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
            sourceBitmap = loadedBitmap;
            editingImage.setImageBitmap(sourceBitmap);
            saveEditImage(sourceBitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Reads only the image bounds, then doubles the sample size until both sides fit within
     * getMaxImageSize, so the result is always a power of two. For a 5000 by 3000 image with a
     * 4096 limit, 5000/1 is too wide, so the size becomes 2; 2500 and 1500 both fit, and 2 is
     * returned.
     */
    private int calculateBitmapSampleSize(Uri bitmapUri) throws IOException {
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            is = getContentResolver().openInputStream(bitmapUri);
            BitmapFactory.decodeStream(is, null, options); // Just get image size
        } finally {
            CropUtil.closeSilently(is);
        }

        int maxSize = getMaxImageSize();
        int sampleSize = 1;
        while (options.outHeight / sampleSize > maxSize || options.outWidth / sampleSize > maxSize) {
            sampleSize = sampleSize << 1;
        }
        return sampleSize;
    }

    /**
     * Image size could be too large to handle, so we have to resize it. This depends on the GPU
     * texture limitations.
     *
     * @return max size for a bitmap
     */
    public int getMaxImageSize() {
        // A GPU limit of 8192 gives 4096, and a limit of 2048 gives 2048.
        int textureLimit = getMaxTextureSize();
        if (textureLimit == 0) {
            return SIZE_DEFAULT;
        } else {
            return Math.min(textureLimit, SIZE_LIMIT);
        }
    }

    /**
     * A utility method to get max size of a bitmap which can be loaded into a current GPU's texture
     *
     * @return max size
     */
    private int getMaxTextureSize() {
        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
        int[] maxSize = new int[1];
        // The array starts at zero, so if the query writes nothing the caller sees 0 and falls
        // back to SIZE_DEFAULT.
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        return maxSize[0];
    }

    /**
     * Unlike the other options, rotate does not change which bottom button is marked selected.
     */
    @Override
    public void rotate(View view) {
        onOptionSelect(view.getId());
        // The replace runs only when the tagged fragment is not already this instance, so tapping
        // the same option twice does not add it again; the other options follow the same rule.
        if (fragmentManager.findFragmentByTag("rotateFragment") != rotateFragment) {
            fragmentManager.beginTransaction().replace(R.id.fragmentParent, rotateFragment,"rotateFragment").commit();
        }
    }

    @Override
    public void filter(View view) {
        setOptionSelected(view);
        onOptionSelect(view.getId());
        if (fragmentManager.findFragmentByTag("effectsFragment") != effectsFragment) {
            fragmentManager.beginTransaction().replace(R.id.fragmentParent, effectsFragment,"effectsFragment").commit();
        }
    }

    @Override
    public void crop(View view) {
        setOptionSelected(view);
        onOptionSelect(view.getId());
        if (fragmentManager.findFragmentByTag("cropFragment") != cropFragment) {
            fragmentManager.beginTransaction().replace(R.id.fragmentParent, cropFragment,"cropFragment").commit();
        }
    }

    @Override
    public void doddle(View view) {
        setOptionSelected(view);
        onOptionSelect(view.getId());
        if (fragmentManager.findFragmentByTag("doodleFragment") != doodleFragment) {
            fragmentManager.beginTransaction().replace(R.id.fragmentParent, doodleFragment,"doodleFragment").commit();
        }
    }

    @Override
    public void caption(View view) {
        setOptionSelected(view);
        onOptionSelect(view.getId());
        if (fragmentManager.findFragmentByTag("captionFragment") != captionFragment) {
            // The media is put in the shared argument bundle as KEY_MEDIA each time the caption
            // fragment is swapped in.
            argsToFragment.putSerializable("KEY_MEDIA", mediaToEdit);
            captionFragment.setArguments(argsToFragment);
            fragmentManager.beginTransaction().replace(R.id.fragmentParent, captionFragment,"captionFragment").commit();
        }
    }

    @Override
    public void cancel(View view) {
        // Returns RESULT_CANCELED with no data and leaves the working file in place.
        setResult(RESULT_CANCELED);
        ApplicationStateManagementUtility.finishActivity(this);
    }

    @Override
    public void send(View view) {
        // With the poster action and no bitmap edits the caller gets RESULT_CANCELED rather than
        // an unchanged copy; every other case saves the working file.
        onOptionSelect(view.getId());
        if (!bitmapUpdated && "ACTION_POSTER".equalsIgnoreCase(action)) {
            setResult(RESULT_CANCELED);
            ApplicationStateManagementUtility.finishActivity(this);
        } else {
            final File bitmapEditFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + ApplicationConstants.EDIT_IMAGE_PATH);
            // The working file is read back instead of using sourceBitmap, so the saved image is
            // whatever the last fragment wrote.
            saveTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap loadedBitmap, Picasso.LoadedFrom from) {
                    sourceBitmap = loadedBitmap;
                    // The saved URI's path serves as the stored relative path and as the
                    // MediaStore lookup key, and its extension, for example jpg from a path ending
                    // in .jpg, becomes the file extension.
                    final Uri imageUri = ImageUtility.saveEditedImage(ImageEditingActivityNew.this, sourceBitmap, mediaToEdit.isAvatar());
                    editedMedia.setRelativePath(imageUri.getPath());
                    editedMedia.setId(getImageIdFromFilePath(imageUri.getPath(), getContentResolver()));
                    editedMedia.setName("");
                    editedMedia.setMedia_url("");
                    editedMedia.setFileExtension(FilenameUtils.getExtension(editedMedia.getRelativePath()));
                    DBAdapter.getInstance().insert(editedMedia);
                    Intent intent = new Intent();
                    intent.putExtra("editedMediaItem", editedMedia);
                    // The working file is deleted only on success, after the record has been
                    // inserted.
                    bitmapEditFile.delete();
                    setResult(RESULT_OK, intent);
                    ApplicationStateManagementUtility.finishActivity(ImageEditingActivityNew.this);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    // A failed reload ends the activity cancelled without touching the database or
                    // the working file.
                    setResult(RESULT_CANCELED);
                    ApplicationStateManagementUtility.finishActivity(ImageEditingActivityNew.this);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            } ;
            // NO_CACHE makes Picasso read the file again instead of returning a bitmap it cached
            // earlier for the same path, since that path is reused for every edit.
            Picasso.get()
                    .load(bitmapEditFile)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(saveTarget);

        }
    }

    /**
     * Clears the selected state on all four bottom buttons first, leaving only the pressed view
     * selected.
     */
    public void setOptionSelected(View buttonPressed) {
        for (ImageButton button : bottomOptions) {
            button.setSelected(false);
        }
        buttonPressed.setSelected(true);
    }

    /**
     * Passes the tapped button's id to the crop, effects and doodle fragments, in that order.
     */
    private void onOptionSelect(int viewId) {
        for (OptionListener optionListener : optionListeners) {
            optionListener.onOptionSelect(viewId);
        }
    }

    /**
     * Looks the file up in the external MediaStore files table by its DATA path and returns the
     * _ID of the first matching row, or -11 when the query returns null or no rows. The path is
     * used as the LIKE argument with no wildcards added around it.
     */
    private long getImageIdFromFilePath(String filePath, ContentResolver contentResolver) {
        Uri external = MediaStore.Files.getContentUri("external");
        String[] mediaProjection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};
        Cursor cursor = contentResolver.query(external, mediaProjection, MediaStore.Files.FileColumns.DATA + " LIKE ?", new String[]{filePath}, null);
        long imageId;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            imageId = cursor.getLong(cursor.getColumnIndex(mediaProjection[0]));
            cursor.close();
        } else {
            imageId = -11L;
            if (cursor != null) {
                cursor.close();
            }
        }
        return imageId;
    }

    @Override
    public void rightButtonEvent(View v) {

    }

    @Override
    public void leftButtonEvent(View v) {

    }

    /**
     * Disables and half-fades every bottom button except the one with viewId, so the active tool
     * keeps its own button usable.
     */
    @Override
    public void disableEffects(int viewId) {
        for (ImageButton button : bottomOptions) {
            if (button.getId() != viewId) {
                button.setEnabled(false);
                button.setAlpha(0.5f);
            }
        }
    }

    /**
     * Reverses disableEffects for every other button, the send button included, even if init had
     * left it disabled.
     */
    @Override
    public void enableEffects(int viewId) {
        for (ImageButton button : bottomOptions) {
            if (button.getId() != viewId) {
                button.setEnabled(true);
                button.setAlpha(1f);
            }
        }
    }

    @Override
    public void setActionBarTitle() {

    }

    @Override
    public void enableTopTickCross() {
        bottomSendButton.setEnabled(true);
    }

    @Override
    public void disableTopTickCross() {
        bottomSendButton.setEnabled(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bitmap is recycled only if a fragment changed it, or if the action is set and is not
        // the poster action; with no action and no edits it is left alone.
        if (sourceBitmap != null && (bitmapUpdated || (action != null && !action.equalsIgnoreCase("ACTION_POSTER")))) {
            sourceBitmap.recycle();
        }
    }

    /**
     * Decodes the local file near 1200 pixels and scales it down so neither side exceeds 1200,
     * keeping its aspect ratio. It then shows the result and writes it to the working file. It
     * returns the working file path, or null when decoding fails or any later step throws.
     */
    protected String resizeCameraImage(String imagePath) {
        int maximumImageSizeSupported = 1200;
        String cameraImagePath = null;
        Bitmap bitmap = decodeSampledBitmap(new File(imagePath), maximumImageSizeSupported, maximumImageSizeSupported);
        if (bitmap == null)
            return null;
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float ratioBitmap = (float) width / (float) height;
            float ratioMax = 1;
            int finalWidth = maximumImageSizeSupported, finalHeight = maximumImageSizeSupported;
            // For a decoded 2000 by 1500 bitmap the ratio is about 1.33, so width becomes 1200 and
            // height (1200/2000)*1500 = 900. A 1500 by 2000 bitmap becomes 900 by 1200, and a
            // square one becomes 1200 by 1200. Bitmaps already within 1200 on both sides are kept
            // as decoded.
            if (height > maximumImageSizeSupported || width > maximumImageSizeSupported) {
                if (ratioBitmap < ratioMax) {
                    finalHeight = maximumImageSizeSupported;
                    finalWidth = (int) ((finalHeight / (float) height) * width);
                } else if (ratioBitmap > ratioMax) {
                    finalWidth = maximumImageSizeSupported;
                    finalHeight = (int) ((finalWidth / (float) width) * height);
                } else {
                    finalHeight = maximumImageSizeSupported;
                    finalWidth = maximumImageSizeSupported;
                }
                bitmap = Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, false);
            }
            // The view is updated before the file is written, so a write failure still leaves the
            // image shown but produces no working file.
            sourceBitmap = bitmap;
            editingImage.setImageBitmap(sourceBitmap);
            File sourceFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + ApplicationConstants.EDIT_IMAGE_PATH);
            FileOutputStream fOut = new FileOutputStream(sourceFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            cameraImagePath = sourceFile.getPath();
        } catch (Exception e) {
            LogUtility.error(TAG, "Image not resized and saved: " + e.toString());
        }
        return cameraImagePath;
    }

    /**
     * Reads the file in two passes: the first reads only the bounds so ImageUtility can choose a
     * sample size for the requested dimensions, and the second decodes with that size. A fresh
     * stream is opened for each pass because the first one has been consumed. Any exception is
     * logged and yields null.
     */
    private Bitmap decodeSampledBitmap(File filePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream is = new FileInputStream(filePath)) {
                BitmapFactory.decodeStream(is, null, options);
            }
            options.inSampleSize = ImageUtility.calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            try (InputStream is = new FileInputStream(filePath)) {
                bitmap = BitmapFactory.decodeStream(is, null, options);
            }
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }
        return bitmap;
    }

}
