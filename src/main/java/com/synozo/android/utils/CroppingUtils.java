/*
 * Starts a square crop of a picked image into the thumbnail directory and, when the crop activity
 * returns, shows a sampled thumbnail of the result. beginCrop must run first, because handleCrop
 * reads the output Uri from the crop result and stores it on the editing activity before decoding
 * it.
 */
package com.synozo.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;
import com.synozo.android.activities.PhotoEditingActionBarActivity;

import java.io.File;

public class CroppingUtils {
	
	private final static String TAG = CroppingUtils.class.getCanonicalName();
	public static final int REQUEST_CODE_CROP = 6709;
	public static final int thumbnailWidth = 200; 
	public static final int thumbnailHeight = 200; 
	
	public static void beginCrop(Activity source, Uri uri, String name) {
		if(uri == null) {
			return;
		}
		String thumnailPath = ImageUtility.getThumbnailPath();
		
		String imageName = "avatar-" + uri.getLastPathSegment();
		// A custom name keeps the source extension: last segment "IMG_1.jpg" with name "profile"
		// gives "profile.jpg", and a segment without a dot gives just "profile".
		if(name != null && !name.trim().isEmpty()) {
			
			/**
			 *    > Find the extension of the name
			*/
			String lastPathSegment = uri.getLastPathSegment();
			int extensionIndex = lastPathSegment != null ? lastPathSegment.lastIndexOf(".") : -1;
			imageName = name + (extensionIndex >= 0 ? lastPathSegment.substring(extensionIndex) : "");
		}
		File thumbnailDir = new File(thumnailPath);
		if(!thumbnailDir.exists()) {
			thumbnailDir.mkdirs();
		}
		File avatarFile = new File(thumbnailDir, imageName);
		
		// Removes any earlier file of the same name so the crop writes a fresh file.
		if(avatarFile.exists()) {
			avatarFile.delete();
		}
		
		Uri outputUri = Uri.fromFile(avatarFile);
		
		new Crop(uri).output(outputUri).asSquare().start(source);
	}
	
	public static Bitmap getThumbnailBitmap(String imagePath) {
		return getThumbnailBitmap(imagePath, thumbnailWidth, thumbnailHeight);
	}
	
	/**
	 * Decodes a sampled bitmap from the given path; returns null on failure.
	 */
	public static Bitmap getThumbnailBitmap(String imagePath, int width, int height) {
		try {
			File file = new File(imagePath);
			return ImageUtility.decodeSampledBitmap(file, width, height);
		} catch (Exception e) {
    		LogUtility.error(TAG, e);
    		// Returning null lets setImageBitmap clear the thumbnail instead of failing.
    		return null;
    	}
	}
	
	public static boolean handleCrop(PhotoEditingActionBarActivity baseActivity, int code,
            Intent result, ImageView thumbnailImage) {
		// Any code other than OK or error, such as a cancel, returns true without changing
		// anything.
		if(code == Activity.RESULT_OK) {
			baseActivity.setUriOfOnActivityResult(Crop.getOutput(result));
			thumbnailImage.setImageBitmap(getThumbnailBitmap(baseActivity.getUriOfOnActivityResult().getPath()));
		} else if(code == Crop.RESULT_ERROR){
			Toast.makeText(baseActivity, "Uri Error!", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

}
