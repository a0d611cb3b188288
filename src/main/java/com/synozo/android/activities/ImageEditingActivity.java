/*
 * Loads a media item passed in the launching intent, decodes its image file scaled down to fit the
 * GPU texture limit, and shows it for editing. One shared bitmap, sourceBitmap, moves through the
 * edit fragments (rotate, effects, crop, doodle, caption). Each bottom-bar tap hands the current
 * bitmap to a fragment through a shared Bundle. That fragment's save callback then replaces
 * sourceBitmap, so the next fragment starts from the latest edit. Fragments can dim the other
 * bottom buttons through the disability callbacks. Send or the right action-bar button writes the
 * bitmap to a file, records it in the database, looks up its MediaStore id, and returns the media
 * item as the activity result.
 */
package com.synozo.android.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES10;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.soundcloud.android.crop.CropUtil;
import com.synozo.android.R;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.adpaters.ImageFiltersListAdapter;
import com.synozo.android.beans.Media;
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
import java.io.IOException;
import java.io.InputStream;

import jp.co.cyberagent.android.gpuimage.GPUImageView;

import org.apache.commons.io.FilenameUtils;

/* The activity is reponsible to activate the fragments responsible for image editing
 *	1.Rotation
 *  2.Crop
 *  3.Effects
 *
 */
public class ImageEditingActivity extends AppCompatActivity implements ImageEditingBottomBar, CustomActionBar,DisabilityListener {
	/**
	 * Tag used when logging a failed image load in setImage.
	 */
	private static final String TAG = ImageEditingActivity.class.getCanonicalName();
	/**
	 * The current working image: set by setImage, replaced by every fragment save callback, and
	 * read when opening a fragment and when saving. It stays null if the intent has no "id" extra
	 * or decoding fails.
	 */
	protected Bitmap sourceBitmap ;
	private FragmentManager fragmentManager = getSupportFragmentManager();
	private ImageView editingImage;
	private int radioButtonId;
	private ImageButton effectsButton ,cropButton ,doodleButton , bottomCancelButton , bottomSendButton;
	/**
	 * Buttons affected by selection highlighting and by enable/disable; the cancel button is not
	 * in this array, so disableEffects never turns it off.
	 */
	private ImageButton[] bottomOptions;
	private GPUImageView gpuImageView;
	private RotateFragment rotateFragment;
	private ImageEffectsFragment effectsFragment;
	private CropFragment cropFragment;
	private DoodleFragment doodleFragment;
	private CaptionFragment captionFragment;
	private ImageFiltersListAdapter effectsAdapter;
	/**
	 * One Bundle shared by every fragment; each open overwrites "sourceBitmap", and the
	 * "KEY_MEDIA" entry added for the caption fragment stays in it for fragments opened later.
	 */
	private Bundle argsToFragment;
	private Media editedMedia , mediaToEdit , captionedMedia;
	/**
	 * Fragments told about every option tap; rotate and caption are not in this list.
	 */
	private OptionListener[] optionListeners;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editing);
        init();
    }

	/**
	 * Views are looked up before setImage because it writes into editingImage; fragments are built
	 * once here and reused, so the listeners set below last for the activity's lifetime.
	 */
	private void init() {
		editingImage =  (ImageView)findViewById(R.id.editingImage);
		effectsButton = (ImageButton)findViewById(R.id.bottomFilterButton);
		cropButton = (ImageButton)findViewById(R.id.bottomCropButton);
		doodleButton = (ImageButton)findViewById(R.id.bottomDoddleButton);
		bottomCancelButton = (ImageButton)findViewById(R.id.bottomCancelButton);
		bottomSendButton = (ImageButton)findViewById(R.id.bottomSendButton);
		bottomOptions = new ImageButton[] {effectsButton ,cropButton , doodleButton , bottomSendButton};
		editedMedia = new Media();
		setImage();
		rotateFragment = new RotateFragment();
		effectsFragment = new ImageEffectsFragment();
		cropFragment = new CropFragment();
		doodleFragment = new DoodleFragment ();
		captionFragment  = new CaptionFragment();
		//initializing bundle to pass data to fragments
		argsToFragment = new Bundle();
		
		//implementing the listener for rotate fragment to return bitmap back to this activity
		rotateFragment.setOnBitmapSavedListener(new onBitmapSavedListener() {
			@Override
			public void onBitmapSaved(Bitmap bitmap) {
				LogUtility.debug("RotateFragment: ", "Bitmap Saved");
				LogUtility.debug("editedBitmap Recycled:" , "" + bitmap.isRecycled());
				sourceBitmap = bitmap;
			}
		});
		// Rotate, crop and doodle receive this activity as their disability listener; effects and
		// caption are not given one here.
		rotateFragment.setDisabilityListener(this);
		//implementing the listener for EffectsFragment to return bitmap back to this activity
		effectsFragment.setOnBitmapSavedListener(new onBitmapSavedListener() {
			@Override
			public void onBitmapSaved(Bitmap bitmap) {
				LogUtility.debug("EffectsFragment: ", "Bitmap Saved");
				LogUtility.debug("editedBitmap Recycled:" , "" + bitmap.isRecycled());
				sourceBitmap = bitmap;
			}
		});
		//implementing the listener for CropFragmnt to return bitmap back to this activity
		cropFragment.setOnBitmapSavedListener(new onBitmapSavedListener() {
			@Override
			public void onBitmapSaved(Bitmap bitmap) {
				LogUtility.debug("CropFragment: ", "Bitmap Saved");
				LogUtility.debug("editedBitmap Recycled:" , "" + bitmap.isRecycled());
				sourceBitmap = bitmap;
			}
		});
		cropFragment.setDisabilityListener(this);
		//implementing the listener for DoodleFragment to save bitmap back to this activity
		doodleFragment.setOnBitmapSavedListener(new onBitmapSavedListener() {
			@Override
			public void onBitmapSaved(Bitmap bitmap) {
				LogUtility.debug("DoodleFragment: ", "Bitmap Saved");
				LogUtility.debug("editedBitmap Recycled:" , "" + bitmap.isRecycled());
				sourceBitmap = bitmap;
			}
		});
		doodleFragment.setDisabilityListener(this);
		
		//implementing the listener for CaptionFragment to return caption string back to this activity
		captionFragment.setOnCaptionSetListener(new onCaptionSetListener() {
			@Override
			public void onCaptionSet(String caption) {
				LogUtility.debug("onCaptionSet(String captionText)", caption);
				AlertDialogAndNotificationUtility.showToastMessage(ImageEditingActivity.this.getApplicationContext() , "Caption Set", Toast.LENGTH_SHORT);
				// The caption is stored on editedMedia, the object returned to the caller when the
				// image is saved.
				editedMedia.setCaption(caption);
			}
		});
		
		// this array stores the array of the listeners of the options
		optionListeners = new OptionListener[] {cropFragment , effectsFragment , doodleFragment};
		
	}

	/**
	 * Reads the Media under the "id" extra and treats its relative path as a file path. Decoding
	 * takes two passes: one for bounds to pick a sample size, then a real decode; any exception is
	 * logged and the view is left without an image.
	 */
	private void setImage() {
		Intent fromDocumentListIntent = getIntent();
		if (fromDocumentListIntent != null && fromDocumentListIntent.getExtras() != null && fromDocumentListIntent.getExtras().containsKey("id")) {
			mediaToEdit = (Media) getIntent().getSerializableExtra("id");
			Uri fileUri = Uri.fromFile(new File(mediaToEdit.getRelativePath()));
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				// For example, a 6000x4000 photo with a 4096 limit gets sample size 2 and decodes
				// as 3000x2000.
				options.inSampleSize = calculateBitmapSampleSize(fileUri);
				InputStream imageStream = getContentResolver().openInputStream(fileUri);
				try {
					sourceBitmap = BitmapFactory.decodeStream(imageStream, null, options);
				} finally {
					// The stream is closed even when decoding throws.
					CropUtil.closeSilently(imageStream);
				}
				editingImage.setImageBitmap(sourceBitmap);
			} catch (Exception e) {
				LogUtility.error(TAG, e);
			}
		}
	}
	
	@Override
	public void rotate(View v) {
		onOptionSelect(v.getId());
		// If the fragment already under this tag is this same instance, nothing is replaced, so
		// tapping the active option again does not recommit it.
		if(fragmentManager.findFragmentByTag("rotateFragment")!=rotateFragment){
			// Passes the latest bitmap, including edits saved by earlier fragments, under the key
			// every fragment is given.
			argsToFragment.putParcelable("sourceBitmap",sourceBitmap);
			rotateFragment.setArguments(argsToFragment);
			fragmentManager.
			beginTransaction().
			replace(R.id.fragmentParent, rotateFragment,"rotateFragment").
			commit();
		}
	}
	
	@Override
	public void filter(View v) {
		// Highlight first, then notify the option listeners, then swap in the fragment.
		setOptionSelected(v);
		onOptionSelect(v.getId());
		if(fragmentManager.findFragmentByTag("effectsFragment")!=effectsFragment){
			argsToFragment.putParcelable("sourceBitmap",sourceBitmap);
			effectsFragment.setArguments(argsToFragment);
			fragmentManager.
			beginTransaction().
			replace(R.id.fragmentParent, effectsFragment,"effectsFragment").
			commit();
		}		
	}

	@Override
	public void crop(View v) {
		setOptionSelected(v);
		onOptionSelect(v.getId());
		if(fragmentManager.findFragmentByTag("cropFragment")!=cropFragment){
			argsToFragment.putParcelable("sourceBitmap",sourceBitmap);
			cropFragment.setArguments(argsToFragment);
			fragmentManager.
			beginTransaction().
			replace(R.id.fragmentParent, cropFragment,"cropFragment").
			commit();
		}
		
	}
	
	@Override
	public void doddle(View v)
	{
		setOptionSelected(v);
		onOptionSelect(v.getId());
		if(fragmentManager.findFragmentByTag("doodleFragment")!=doodleFragment){
			argsToFragment.putParcelable("sourceBitmap",sourceBitmap);
			doodleFragment.setArguments(argsToFragment);
			fragmentManager.
			beginTransaction().
			replace(R.id.fragmentParent, doodleFragment,"doodleFragment").
			commit();
		}		
	}
	
	@Override
	public void caption(View view) {
		setOptionSelected(view);
		onOptionSelect(view.getId());
		if(fragmentManager.findFragmentByTag("captionFragment") != captionFragment){
			argsToFragment.putParcelable("sourceBitmap",sourceBitmap);
			// Besides the bitmap, the caption fragment also gets the original media item.
			argsToFragment.putSerializable("KEY_MEDIA", mediaToEdit);
			captionFragment.setArguments(argsToFragment);
			fragmentManager.
			beginTransaction().
			replace(R.id.fragmentParent, captionFragment,"captionFragment").
			commit();
		}
		
	}
	
	@Override
	public void cancel(View v) {
		// Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
		ApplicationStateManagementUtility.finishActivity(this);	
	}

	@Override
	public void send(View v) {		
		onOptionSelect(v.getId());	
		// Saves the current bitmap, whichever fragment last edited it, and uses the returned Uri's
		// path as the media's location.
		Uri saved_uri = ImageUtility.saveEditedImage(this, sourceBitmap);
		LogUtility.debug("ImageEditingActivity: uri" , saved_uri.toString());
		editedMedia.setRelativePath(saved_uri.getPath());
		LogUtility.debug("ImageEditingActivity: uri.getPath()" , saved_uri.getPath());

		// Name and URL are cleared. The extension comes from the saved path, e.g. ".../edit.jpg"
		// gives "jpg".
		editedMedia.setName("");
		editedMedia.setMedia_url("");
		editedMedia.setFileExtension(FilenameUtils.getExtension(editedMedia.getRelativePath()));

		// The insert runs before the MediaStore id is set, so the stored record carries whatever
		// id editedMedia held at that moment.
		DBAdapter.getInstance().insert(editedMedia);
		//Get the id of this media item from the content resolver
		editedMedia.setId(getImageIdFromFilePath(saved_uri.getPath() , getContentResolver()));
		AlertDialogAndNotificationUtility.showToastMessage(ImageEditingActivity.this,saved_uri.getPath(), Toast.LENGTH_SHORT);

		//setting the result of this activity so as to return what has been edited
		setResult(RESULT_OK,new Intent().putExtra("editedMediaItem", editedMedia));
		// Finishing after setResult is what delivers "editedMediaItem" to the caller.
		ApplicationStateManagementUtility.finishActivity(this);
		
	}
		
	/**
	 * Sends the tapped view's id to the crop, effects and doodle fragments, in that order.
	 */
	private void onOptionSelect(int selectedId){
		for(OptionListener listener : optionListeners){
			listener.onOptionSelect(selectedId);
		}
	}
	
	/**
	 * The first decode only fills outWidth and outHeight without allocating pixels. The loop
	 * doubles the scale until both sides fit maxSize, giving a power of two as inSampleSize
	 * expects. Example: 5000x3000 with limit 2560: scale 1 gives 5000 > 2560, and scale 2 gives
	 * 2500 and 1500, both within the limit, so 2 is returned. If bounds decoding fails, the sizes
	 * are -1 and the scale stays 1.
	 */
	private int calculateBitmapSampleSize(Uri bitmapUri ) throws IOException{
        InputStream is = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        int maxSize = getMaxImageSize();
        try {
            is =  getContentResolver().openInputStream(bitmapUri);
            BitmapFactory.decodeStream(is, null, options); // Just get image size
        } finally {
            CropUtil.closeSilently(is);
        }
        int scale = 1;
        while ((options.outHeight / scale > maxSize) || (options.outWidth / scale > maxSize)) {
            scale <<= 1;
        }        
        return scale;
	}
	
	 /**
	  * A zero texture limit means the query returned nothing, so 2560 is used. Otherwise the limit
	  * is capped at 4096, so 8192 becomes 4096 and 2048 stays 2048.
	  */
	 private int getMaxImageSize() {
	        int textureLimit = getMaxTextureSize();
	        if (textureLimit == 0) {
	            return 2560;
	        } else {
	            return Math.min(textureLimit, 4096);
	        }
	    }
	 
	 private int getMaxTextureSize() {
	        // The OpenGL texture size is the maximum size that can be drawn in an ImageView
	        int[] maxSize = new int[1];
	        // The result is written into maxSize[0]; the new array starts at 0, which is what
	        // getMaxImageSize treats as "no value".
	        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);
	        return maxSize[0];
	    }

	@Override
	public void leftButtonEvent(View v) {
		// Behaves the same as cancel: finish with no result set.
		ApplicationStateManagementUtility.finishActivity(this);		
	}

	@Override
	public void setActionBarTitle() {
		
	}
	
	
	
	/**
	 * Clears all four bottomOptions, then selects the given view, which may be a button outside
	 * the array such as the caption button.
	 */
	public void setOptionSelected(View view){
		for(ImageButton button : bottomOptions){
			button.setSelected(false);
		}
		view.setSelected(true);
	}

	@Override
	public void disableEffects(int currentIndex) {
		for(int i=0 ; i < bottomOptions.length ; i++){
			if( bottomOptions[i].getId() != currentIndex ){
				bottomOptions[i].setEnabled(false);
				bottomOptions[i].setAlpha(0.5f);
			}
		}
		
	}

	@Override
	public void enableEffects(int currentIndex) {
		for(int i=0 ; i < bottomOptions.length ; i++){
			if( bottomOptions[i].getId() != currentIndex ){
				bottomOptions[i].setEnabled(true);
				bottomOptions[i].setAlpha(1f);
			}
		}
		
	}
	
	@Override
	public void disableTopTickCross() {
		// Only the send button's enabled state changes; its opacity is left as is.
		bottomSendButton.setEnabled(false);
		
	}

	@Override
	public void enableTopTickCross() {
		bottomSendButton.setEnabled(true);
		
	}

	@Override
	public void	 rightButtonEvent(View v) {
		// Same save-and-return sequence as send, except the option listeners are not notified
		// first.
		Uri saved_uri = ImageUtility.saveEditedImage(this, sourceBitmap);
		LogUtility.debug("ImageEditingActivity: uri" , saved_uri.toString());
		editedMedia.setRelativePath(saved_uri.getPath());
		LogUtility.debug("ImageEditingActivity: uri.getPath()" , saved_uri.getPath());

		editedMedia.setName("");
		editedMedia.setMedia_url("");
		editedMedia.setFileExtension(FilenameUtils.getExtension(editedMedia.getRelativePath()));

		DBAdapter.getInstance().insert(editedMedia);
		//Get the id of this media item from the content resolver
		editedMedia.setId(getImageIdFromFilePath(saved_uri.getPath() , getContentResolver()));
		AlertDialogAndNotificationUtility.showToastMessage(ImageEditingActivity.this,saved_uri.getPath(), Toast.LENGTH_SHORT);

		//setting the result of this activity so as to return what has been edited
		setResult(RESULT_OK,new Intent().putExtra("editedMediaItem", editedMedia));
		ApplicationStateManagementUtility.finishActivity(this);
	}
	
	/**
	 * Queries MediaStore's external files table for a row whose DATA column matches the path. With
	 * LIKE, any '%' or '_' in the path acts as a wildcard.
	 */
	private long getImageIdFromFilePath(String filePath , ContentResolver cr) {

	    // Returned unchanged when no row matches.
	    long idToReturn = -11;
	    
		Uri uri = MediaStore.Files.getContentUri("external");

	    String[] projection = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA};

	    String selection = MediaStore.Files.FileColumns.DATA +" LIKE ?";
	    String[] selectionArgs = {filePath};
	    
	    Cursor cursor = cr.query(uri, projection, selection , selectionArgs , null);

		if (cursor.getCount() > 0) {
			// When several rows match, the first one the query returns is used.
			cursor.moveToFirst();
			idToReturn = cursor.getLong(cursor.getColumnIndex(projection[0]));
		}
		// Closed after the single read, whether or not a row was found.
		cursor.close();
	    
	    return idToReturn ;
	}
	
	
	
}
