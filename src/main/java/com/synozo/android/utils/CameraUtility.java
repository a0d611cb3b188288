package com.synozo.android.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.dataholder.ApplicationStateData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Creates output files and content URIs for camera images and videos.
 *
 */
public class CameraUtility {
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_CAMERA = 3;
    public static final String APP_NAME = "Localily";

	private static final String ANALYTICS_CAMERA_FAILED_CREATE_DIRECTORY = "camera_failed_create_directory";

    /** Create a file Uri for saving an image or video */
    public static Uri getOutputMediaFileUri(int mediaType, String photoFileName) {
        Uri uriToReturn = null;
    	
    	// Returns null when no file could be prepared (no storage path, or the directory could not
    	// be created), so callers must handle a null Uri.
    	File f = getOutputMediaFile(mediaType,  photoFileName);
        if(f != null) {
        	Context context = ApplicationStateData.getInstance().getApplicationContext();
        	LogUtility.error(APP_NAME, context.getPackageName());
			// The authority is the package name plus ".provider" and must match the FileProvider
			// declared for the app, or getUriForFile throws IllegalArgumentException.
			uriToReturn = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", f);
        }
        return uriToReturn;
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(int type){
        return getOutputMediaFile(type, null);
    }

    /** Create a File for saving an image or video */
    public static File getOutputMediaFile(int type, String photoFileName){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
    	File mediaStorageDir;
		// The image path is the default: MEDIA_TYPE_VIDEO switches to the video path, MEDIA_CAMERA
		// to DCIM/Camera, and any other type keeps the image path.
		String imageStorageDirPath = ImageUtility.getImagePath();

    	if(type == MEDIA_TYPE_VIDEO) {
    		imageStorageDirPath = ImageUtility.getVideoPath();
    	} else if(type == MEDIA_CAMERA) {
    		mediaStorageDir = Environment.getExternalStoragePublicDirectory(
                     Environment.DIRECTORY_DCIM);
            
            imageStorageDirPath = mediaStorageDir.getPath() + File.separator + "Camera";
    	}
    	
        // No storage path: an analytics event with "not found" is logged and null returned.
        if(imageStorageDirPath == null) {
        	Bundle param = new Bundle();
			param.putString("storageDirPath", "not found");
			RenvetoManager.addEvent(ApplicationStateData.getInstance().getApplicationContext(), ANALYTICS_CAMERA_FAILED_CREATE_DIRECTORY, param);
        	return null;
        }
        
        mediaStorageDir  = new File(imageStorageDirPath);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
            	LogUtility.debug(APP_NAME, "failed to create directory");
            	
            	Bundle param = new Bundle();
				param.putString("storageDirPath", imageStorageDirPath);
				RenvetoManager.addEvent(ApplicationStateData.getInstance().getApplicationContext(), ANALYTICS_CAMERA_FAILED_CREATE_DIRECTORY, param);
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        
        // Only MEDIA_TYPE_IMAGE gets ".jpg"; video, camera and every other type get ".mp4".
        String fileExtension = "." + (type == MEDIA_TYPE_IMAGE ? "jpg" : "mp4");
        File mediaFile;
        if(photoFileName == null) {
        	 if (type == MEDIA_TYPE_IMAGE){
        	        photoFileName = "IMG_"+ timeStamp;
        	 } else if(type == MEDIA_TYPE_VIDEO || type == MEDIA_CAMERA) {
        		 photoFileName = "VID_"+ timeStamp;
        	 }
        }
        
        // This only builds the path; the file is not created here and an existing file with that
        // name is not checked.
        mediaFile = new File(mediaStorageDir.getPath() + File.separator + photoFileName + fileExtension);
        
        return mediaFile;
    }
}
