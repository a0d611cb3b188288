/*
 * Static helpers for Android views: moving focus, inflating layouts, hiding the soft keyboard,
 * converting dp to pixels, and building contact or group avatars. Most avatar overloads look for a
 * cached JPEG named avatar-<id> in ImageUtility's thumbnail directory and decode it sampled to a
 * square size. Without that file they draw a round initials badge from TextDrawable, coloured from
 * the name, or use a default drawable resource. The shorter overloads fill in defaults and pass
 * down to the seven-argument version. Decoding and parsing failures are caught and turned into the
 * default drawable, null or no bitmap rather than thrown.
 */
package com.synozo.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.textdrawable.TextDrawable;
import com.synozo.android.textdrawable.util.ColorGenerator;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class UIUtility {

    private static String TAG = "UIUtility";


    public static void focusView(View view) {
        try
        {
            // Looper.prepare gives a looper to a thread that has none; on a thread that already
            // has one it throws, and the empty catch ignores that.
            Looper.prepare();
        }
        catch (Exception e){}
        // Saves both focusable flags so the view can be forced focusable just long enough to take
        // focus, then restored to how the caller set it.
        final boolean isFocusable = view.isFocusable();
        final boolean isFocusableInTouchMode = view.isFocusableInTouchMode();
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        // Clearing first means the request starts from an unfocused view, even when this view
        // already held focus.
        view.clearFocus();
        view.requestFocus();
        view.setFocusable(isFocusable);
        view.setFocusableInTouchMode(isFocusableInTouchMode);
    }

    public static void focusButton(Button button) {
        // Same steps as focusView but without clearFocus, so a button that already holds focus
        // simply keeps it.
        try{Looper.prepare();}catch (Exception e){}
        final boolean isFocusable = button.isFocusable();
        final boolean isFocusableInTouchMode = button.isFocusableInTouchMode();
        button.setFocusableInTouchMode(true);
        button.setFocusable(true);
        button.requestFocus();
        button.setFocusable(isFocusable);
        button.setFocusableInTouchMode(isFocusableInTouchMode);
    }

    public static View inflate(Context context, int layout) {
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A null parent means the layout_ attributes on the inflated root are not applied; the
        // caller attaches the returned view itself.
        return inflater.inflate(layout, null);
    }

    /**
     * Reads the photo through the content resolver. A missing target returns the contact_avatar
     * resource and a null descriptor returns null. Once the descriptor is opened, finally closes
     * it on every path and logs any close error.
     */
    public static Drawable loadContactPhotoThumbnail(Context context, Uri uri) {
        AssetFileDescriptor afd = null;
        try {
            afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            // Read out image data and display it using a drawable.
            FileDescriptor fileDescriptor = afd.getFileDescriptor();
            if (fileDescriptor != null) {
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, null);
                return new BitmapDrawable(context.getResources(), bitmap);
            } else {
                return null;
            }
        } catch (FileNotFoundException e) {
            return context.getResources().getDrawable(R.drawable.contact_avatar);
        }finally {
            if (afd != null) {
                try{afd.close();}catch (IOException e){LogUtility.error(TAG,e);}
            }
        }
    }

    public static Drawable loadContactPhotoThumbnail(Context context,long id,int defaultDrawableId,String color) {
        // Passes an empty user name, so when no thumbnail file is used the result is the default
        // drawable rather than an initials badge.
        return loadContactPhotoThumbnail(context,id,defaultDrawableId,"",color);
    }

    public static Drawable loadContactPhotoThumbnail(Context context,long id,int defaultDrawableId,String userName,String color){
        // A size of -1 makes the full overload use the contact_avatar_width dimension.
        return loadContactPhotoThumbnail(context,id,defaultDrawableId,userName,-1,color);
    }

    public static Drawable loadContactPhotoThumbnail(Context context,long id,int defaultDrawableId,String userName,int imageHeightWidth,String color){
        // For id 42 the path is <thumbnail dir>/avatar-42.jpg; getContactPhotoThumbnailPath,
        // isPhotoThumbnailExist and loadContactThumbnailBitmap build the same name.
        String thumbnailFileName = "avatar-" + id;
        return loadContactPhotoThumbnail(context,id,ImageUtility.getThumbnailPath() + File.separator + thumbnailFileName + ".jpg",defaultDrawableId,userName,imageHeightWidth,color);
    }

    public static Drawable loadContactPhotoThumbnail(Context context,long id,String mThumbnailFile,int defaultDrawableId,String userName,int imageHeightWidth,String color) {
        File fileThumb = null;
        if (mThumbnailFile != null)
            fileThumb = new File(mThumbnailFile);
        // A non-positive size means none was given, and the avatar width dimension supplies the
        // square edge.
        if (imageHeightWidth <= 0) {
            imageHeightWidth = context.getResources().getDimensionPixelSize(R.dimen.contact_avatar_width);
        }
        try {
            // The file is used only for a positive id; otherwise the badge or default is returned
            // even if the file exists.
            if (fileThumb != null && fileThumb.exists() && id > 0) {
                Bitmap bitmap = ImageUtility.decodeSampledBitmap(fileThumb, imageHeightWidth, imageHeightWidth);
                return new BitmapDrawable(context.getResources(), bitmap);
            } else {
                if (userName == null || userName.trim().isEmpty())
                    return ContextCompat.getDrawable(context, defaultDrawableId);
                else {
                    // The colour is a hex string without '#'; when none is given, ColorGenerator
                    // derives one from the name, so the same name always gets the same colour.
                    if (color == null || color.isEmpty())
                        color = ColorGenerator.MATERIAL.getColor((userName));
                    return TextDrawable.builder().beginConfig().textColor(Color.WHITE).height(imageHeightWidth).width(imageHeightWidth).endConfig().
                            buildRound(getImageText(userName), Color.parseColor("#" + color));
                }
            }
        }catch (Exception e){
            // Any failure in decoding, initials extraction or colour parsing falls back to the
            // default resource.
            return ContextCompat.getDrawable(context, defaultDrawableId);
        }
    }

    /**
     * Uses only the cached thumbnail, sized to the notification large-icon dimension by default;
     * there is no initials fallback, so a missing or unreadable file gives null.
     */
    public static Bitmap loadContactThumbnailBitmap(Context context,long id,String userName,int imageHeightWidth) {
        String thumbnailFileName = "avatar-" + id;
        File fileThumb = new File(ImageUtility.getThumbnailPath() + File.separator + thumbnailFileName + ".jpg");
        if (imageHeightWidth <= 0) {
            imageHeightWidth = context.getResources().getDimensionPixelSize(R.dimen.notification_large_icon_size);
        }
        Bitmap image = null;
        try{
            if (fileThumb.exists()) {
                // createScaledBitmap forces exactly imageHeightWidth on both sides, whatever size
                // the sampled decode produced.
                image = Bitmap.createScaledBitmap(ImageUtility.decodeSampledBitmap(fileThumb, imageHeightWidth, imageHeightWidth),imageHeightWidth,imageHeightWidth,false);
            }
        }catch (Exception e){
            // an unreadable thumbnail leaves no bitmap
        }
        // On Lollipop and above the square is cropped to a circle; older versions get the square
        // bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && image != null) {
            return getCircleBitmap(image);
        }
        return image;
    }

    /**
     * Wraps an in-memory bitmap, or else draws an initials badge with a name-derived colour; an
     * empty name or any exception gives null instead of a default resource.
     */
    public static Drawable loadContactPhotoThumbnail(Context context, Bitmap thumbnailImage, String userName, int imageHeightWidth) {
        if (imageHeightWidth <= 0) {
            imageHeightWidth = context.getResources().getDimensionPixelSize(R.dimen.contact_avatar_toolbar_width);
        }
        Drawable thumbnailDrawable = null;
        try{
            if (thumbnailImage != null) {
                thumbnailDrawable = new BitmapDrawable(context.getResources(), thumbnailImage);
                return thumbnailDrawable;
            }else{
                if(userName == null || userName.trim().isEmpty())
                    return null;
                else {
                    String color = ColorGenerator.MATERIAL.getColor((userName));
                    return TextDrawable.builder().beginConfig().textColor(Color.WHITE).height(imageHeightWidth).width(imageHeightWidth).endConfig().
                            buildRound(getImageText(userName), Color.parseColor("#"+color));
                }
            }
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Masks the bitmap to the largest oval inside its bounds, which is a circle for a square
     * input.
     */
    private static Bitmap getCircleBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Clearing to transparent keeps every pixel outside the oval transparent in the output.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        // With SRC_IN each bitmap pixel is kept only where the oval already set alpha, so the red
        // only acts as a mask and never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // The source is recycled here, so callers must not use the bitmap they passed in
        // afterwards.
        bitmap.recycle();
        return output;
    }

    public static File getContactPhotoThumbnailPath(long id)
    {
        String thumbnailFileName = "avatar-" + id;
        File fileThumb = new File(ImageUtility.getThumbnailPath() + File.separator + thumbnailFileName + ".jpg");
        // Returns the avatar file only when it is on disk, otherwise null.
        if(fileThumb.exists())
            return fileThumb;

        return null;
    }

    public static Drawable loadGroupAvatar(Context context, String path, int defaultDrawableId,String groupName) {
        return loadContactPhotoThumbnail(context,path,defaultDrawableId,groupName);
    }

    /**
     * Decodes the whole file at full size with no sampling, and the badge gets no explicit size;
     * any exception returns defaultDrawableId.
     */
    public static Drawable loadContactPhotoThumbnail(Context context, String path, int defaultDrawableId,String contactName) {
        File fileThumb = new File(path);
        try {
            Drawable thumbnailDrawable;
            if (fileThumb.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(fileThumb.getAbsolutePath());
                thumbnailDrawable = new BitmapDrawable(context.getResources(), bitmap);
            } else {
                if(contactName == null || contactName.trim().isEmpty())
                    thumbnailDrawable = context.getResources().getDrawable(defaultDrawableId);
                else {
                    String color = ColorGenerator.MATERIAL.getColor((contactName));
                    thumbnailDrawable = TextDrawable.builder().beginConfig().textColor(Color.WHITE).endConfig().
                            buildRound(getImageText(contactName), Color.parseColor("#"+color));
                }
            }
            return thumbnailDrawable;
        } catch (Exception e) {
            return context.getResources().getDrawable(defaultDrawableId);
        }
    }

    public static boolean isPhotoThumbnailExist(Context context, long contactId) {
        String thumbnailFileName = "avatar-" + contactId;
        String path = ImageUtility.getThumbnailPath() + File.separator + thumbnailFileName + ".jpg";
        return isPhotoThumbnailExist(context, path);
    }

    public static boolean isPhotoThumbnailExist(Context context, String thumbnail) {
        // A null path counts as no thumbnail.
        if(thumbnail == null)
            return false;
        File fileThumb = new File(thumbnail);
        return fileThumb.exists();
    }

    /**
     * Giving name of user returns the upper-case first letters of the first two words,
     * or, for a single word, its upper-case first letter followed by its lower-case second letter.
     * @param name
     * @return
     */
    public static String getImageText(String name){
        String contact_initial_name;
        // Splits on single spaces: "john smith" gives "JS", "anna" gives "An", "a" gives "A". Each
        // token used must be non-empty, so an empty name, a leading space or a doubled space
        // throws StringIndexOutOfBoundsException, which the avatar loaders catch.
        String[] name_splite= name.split(" ");
        if(name_splite.length>1){
            contact_initial_name=String.valueOf(name_splite[0].charAt(0)).toUpperCase()+String.valueOf(name_splite[1].charAt(0)).toUpperCase();
        }else {
            String firstName = String.valueOf(name_splite[0].charAt(0)).toUpperCase();
            if(name_splite[0].length()>1)
                contact_initial_name= firstName + String.valueOf(name_splite[0].charAt(1)).toLowerCase();
            else
                contact_initial_name = firstName;
        }
        return contact_initial_name;
    }

    public static Drawable loadContactPhotoThumbnail(Context context, long id, String userName) {
        // Delegates with contact_avatar as the default drawable.
        return loadContactPhotoThumbnail(context, id, R.drawable.contact_avatar, userName);
    }

    public static void hideKeyboard(Activity activity)
    {
        // Does nothing when no view has focus; the window token comes from the window's focused
        // view.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            inputManager.hideSoftInputFromWindow(activity.getWindow()
                            .getCurrentFocus().getWindowToken(),
                    0);
        }
    }

    /**
     * Converts density pixels (dp) to pixels (px).
     * @param dp1 density pixels
     */
    public static int dpTpPx(Context context, int dp1) {
        // Without a context, a fixed 14 is returned.
        if (context == null)
            return 14;
        else {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75
            // gives 27.5 + 0.5 = 28.0, so 28.
            return (int) (dp1 * scale + 0.5f);
        }
    }

    public static float dpToPx(Context context, float dp) {
        // Returns an unrounded float; 10 dp at density 2.75 gives 27.5.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Decodes a file with ImageUtility off the main thread, then sets the result on an ImageView
     * if that view is still reachable.
     */
    private class BitmapWorkerTask extends AsyncTask<File,Void,Bitmap>{

        private int data = 0;
        private File file;

        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage
            // collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(File... params) {
            file = params[0];
            return ImageUtility.decodeSampledBitmapForChatBubble(file);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap or a collected view leaves the view unchanged.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

}
