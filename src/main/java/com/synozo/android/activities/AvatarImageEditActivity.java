/*
 * Shows the user's profile avatar full-screen in a zoomable view and lets the user replace, edit,
 * delete or forward it. initViews reads the Media from the launching intent and loads the profile
 * from the local database. It then picks the image source: the media file, the profile thumbnail
 * or a chat window's contact thumbnail. Results from the screens it launches all come back through
 * onActivityResult. For a new picture, the profile is saved locally, its fields are posted through
 * ProfileBAL, and the avatar is uploaded before a presence update is sent. Tapping the image
 * toggles immersive full-screen mode, and a system UI listener keeps the toolbars in step with it.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.synozo.android.R;
import com.synozo.android.bal.ProfileBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.Profile;
import com.synozo.android.customimageviews.TouchImageView;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.CroppingUtils;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.ImageViewerBottomBar;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the server-response handler for ProfileBAL, the bottom-bar button handler and the
 * image adapter callback; several of these callbacks are left empty here.
 */
public class AvatarImageEditActivity extends PhotoEditingActionBarActivity implements HandleServerResponse,
		ImageViewerBottomBar, ImageViewerAdapter.ImageViewerAdapterCallback {

	/**
	 * media is the avatar being shown, edited and forwarded; editedImage holds the last result
	 * returned by the editor.
	 */
	private Media media, editedImage;
	private ImageViewerAdapter adapter;
	/**
	 * Extras for the forward flow, filled only after a contact is chosen and then handed to
	 * ImageAddingActivity.
	 */
	private Map<String, Serializable> dataToSendToAddMoreIntent = new HashMap<>();
	private TouchImageView imageViewer;
	private View topToolbar, bottomToolbar;
	/**
	 * True while hideSystemUI is in effect; flipped by switchScreenMode and cleared when the
	 * system brings the bars back.
	 */
	private boolean fullScreen;
	private View mDecorView;
	private TextView actionBarTitle;
	private ChatWindow chatWindow;
	private Profile profile;
	/**
	 * JID from the launching intent's FORWARD_TO_JID extra, passed on again when forwarding; stays
	 * null when that extra is absent.
	 */
	private String sourceJid;

	public static final int REQUEST_CODE_ADD_FROM_GALLERY = 36000;
	public static final String MEDIA_RECEIVED_KEY = "returnedMedia";
	public static final String ACTION_FORWARD_TO_CONTACT = "actionforwardToContact";

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results are handled, so a cancelled camera, crop or picker leaves the
		// current avatar as it was; super still receives every result.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// Permission settings
			case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
				RenvetoManager.requestPermissions(this, 114);
				break;
			// Camera
			case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
				WivaMessageService.setCameraOpen(false);
				// With no data URI, the last photo taken is sent to the cropper, and its output
				// arrives later as REQUEST_CODE_CROP. A data URI without extras is used directly,
				// with no crop. A URI that carries extras matches neither branch and changes
				// nothing.
				if (data == null || data.getData() == null) {
					CroppingUtils.beginCrop(this, getUriOfLastPhotoTaken(), null);
				}else if (data.getExtras() == null) {
					setAvatar(data.getData().getPath());
					profile.setDisplayPictureUrl(data.getData().getPath());
					updateProfile(profile);
					updateAvatar(data.getData().getPath());
				}
				
				break;
			// Crop
			case CroppingUtils.REQUEST_CODE_CROP:
				// handleCrop gets the image view; the cropped file's URI is then read from
				// getUriOfOnActivityResult, and the profile, database and server are updated only
				// when it is non-null.
				CroppingUtils.handleCrop(this, resultCode, data, imageViewer);
				if (getUriOfOnActivityResult() != null) {
					profile.setDisplayPictureUrl(getUriOfOnActivityResult().getPath());
					updateProfile(profile);
					updateAvatar();
				}
				
				break;
			// Gallery
			case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_STORAGE:	
				// The picked URI is resolved through the MediaStore DATA column to a file path, so
				// the cropper gets a file URI. If no row comes back, the URI's own path is only
				// displayed and is not saved to the profile. The cursor is closed on both
				// branches.
				Cursor cursor = ImageUtility.getMediaStoreCursor(this, data.getData());
				if (cursor != null && cursor.moveToFirst()) {
					String realPath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
					CroppingUtils.beginCrop(this, Uri.fromFile(new File(realPath)), null);
					cursor.close();
				} else {
					if (cursor != null) {
						cursor.close();
					}
					setAvatar(data.getData().getPath());
				}
				
				break;
			// Contact chosen for forwarding
			case ImageViewerActivity.REQUEST_CODE_FORWARDTO_CONTACT:
				// The chosen contact's JID and the current media are passed on, and this screen
				// finishes, so the forward continues in ImageAddingActivity.
				dataToSendToAddMoreIntent.put("FORWARD_TO_JID",
						data.getSerializableExtra("FORWARD_TO_JID"));
				dataToSendToAddMoreIntent.put(MEDIA_RECEIVED_KEY, media);
				ApplicationStateManagementUtility.launchActivity(this, ImageAddingActivity.class,
						dataToSendToAddMoreIntent, ACTION_FORWARD_TO_CONTACT);
				finish();
				break;
			// Image editing
			case ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT:
				setEditedImage((Media) data.getSerializableExtra("editedMediaItem"));
				break;
				}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Stores the profile locally first, then posts name, gender and date of birth. The picture URL
	 * is not among the posted fields. The reply returns to this activity's onSuccessResult or
	 * onFailureResult.
	 */
	public void updateProfile(Profile profile){
		DBAdapter.getInstance().insertLocalProfile(profile);
		ProfileBAL bal = new ProfileBAL(this, AvatarImageEditActivity.this);
		bal.postServerRequest(profile.getFirstName(), profile.getLastName(), profile.getGender(),
				profile.getDateOfBirth());
	}
	
	/**
	 * Uploads the file from the last crop result; the value returned by uploadAvatar goes to
	 * sendUpdatePresence.
	 */
	public void updateAvatar(){
		String avatarPath = getUriOfOnActivityResult().getPath();
		LogUtility.error(TAG, "avatarPath: " + avatarPath);
		RenvetoManager.sendUpdatePresence(ImageUtility.uploadAvatar(this, avatarPath,
				this));
	}
	
	/**
	 * Same upload and presence update for an explicit path, used when the picture did not pass
	 * through the cropper.
	 */
	public void updateAvatar(String path){
		RenvetoManager.sendUpdatePresence(ImageUtility.uploadAvatar(this, path,
				this));
	}
	
	/**
	 * The profile's first name, or an empty name when there is no profile, is passed to the
	 * thumbnail loader.
	 */
	private void  setAvatar(String path){
		// Callers pass an empty path to clear the avatar, as after a delete or when nothing else
		// is available to show.
		int size = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
		Drawable drawable = UIUtility.loadContactPhotoThumbnail(this, 1L, path, R.drawable.single_profile, profile != null ? profile.getFirstName() : "", size, null);
		imageViewer.setImageDrawable(drawable);
	}
		
	
	@Override
	protected void onNewReceiver(Context context, Intent intent) {
	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent) {
	}

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		// The layout must be set before initViews looks up the toolbars and the image view.
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.activity_avatar_image_edit);
		initViews();
	}

	private void initViews() {
		topToolbar = findViewById(R.id.topToolbar);
		bottomToolbar = findViewById(R.id.bottomToolbar);
		actionBarTitle = (TextView) findViewById(R.id.titleTextBar);

		imageViewer = (TouchImageView) findViewById(R.id.imageViewer);

		Bundle extras = getIntent().getExtras();

		// The lines below dereference media, so the launching intent is expected to carry
		// MEDIA_RECEIVED_KEY.
		if (extras.containsKey(MEDIA_RECEIVED_KEY)){
			media = (Media) extras.getSerializable(MEDIA_RECEIVED_KEY);
		}

		// chatWindow is set only when this extra is present; without it the thumbnail branch below
		// falls back to the profile avatar when the media has no relative path.
		if (extras.containsKey("FORWARD_TO_JID")) {
			sourceJid = extras.getString("FORWARD_TO_JID");
			chatWindow = ApplicationStateData.getInstance().getChatWindow(sourceJid);
		}
		// Flags the media as the selected avatar item before it is shown or handed to the editor
		// or the forward flow.
		media.setSelected(true);
		media.setAvatar(true);
		mDecorView = getWindow().getDecorView();
		mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int flags) {
				// Toolbars are shown only while the FULLSCREEN flag is not set.
				if ((flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {

					// When the system reveals the bars, for example after a swipe in immersive
					// mode, the flag is reset so the next tap hides them again.
					if (fullScreen) {
						showSystemUI();
						fullScreen = false;
					}
					topToolbar.setVisibility(View.VISIBLE);
					bottomToolbar.setVisibility(View.VISIBLE);
				} else {
					topToolbar.setVisibility(View.GONE);
					bottomToolbar.setVisibility(View.GONE);
				}
			}
		});
		// profile is null when none is stored locally; the title then shows an empty name.
		profile = DBAdapter.getInstance().getProfile();
		String name = "";
		
		if(profile != null){
			name = profile.getFirstName();		
		}
		setActionBarTitle(name);
		fullScreen = false;
		

		if (media.getRelativePath() != null && !media.getRelativePath().isEmpty()) {
			ImageLoaderUtils.getImageLoader(this).displayImage("file://" + media.getRelativePath(), imageViewer,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// Paints the view black while the file loads, so the previous picture
							// is not left showing.
							imageViewer.setImageResource(R.color.profile_black_color);
							super.onLoadingStarted(imageUri, view);
						}
					});
		} else if (chatWindow == null) {
			setAvatar("");
		} else {
			int size = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
			Drawable drawable = UIUtility.loadContactPhotoThumbnail(this, chatWindow.getChatWindowId(),
					R.drawable.single_profile, name, size, chatWindow.getColor());
			imageViewer.setImageDrawable(drawable);
		}
	}
	
	private void switchScreenMode() {
		// Starting windowed, with fullScreen false, the first tap calls hideSystemUI and sets it
		// true; the second tap calls showSystemUI and sets it false.
		if (fullScreen) {
			showSystemUI();
		} else {
			hideSystemUI();
		}
		fullScreen = !fullScreen;
		// No image adapter is set on this screen; a tap only toggles the bars.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void hideSystemUI() {
		// The layout flags keep content from resizing as the bars toggle. IMMERSIVE keeps the bars
		// hidden until the user swipes from an edge, which fires the listener set in initViews.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
		mDecorView.setSystemUiVisibility(uiOptions);
	}

	private void showSystemUI() {
		// Keeping only LAYOUT_STABLE clears the hide and fullscreen flags, so the bars return and
		// the listener shows the toolbars.
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		mDecorView.setSystemUiVisibility(uiOptions);
	}

	private void resetMedia(int position) {
		media = adapter.getItem(position);
	}

	@Override
	public void cancel(View button) {
	}

	@Override
	public void send(View button) {
	}

	@Override
	public void setActionBarTitle(String title) {
		// Also relabels the right toolbar button as edit; a tap on it goes to rightButtonEvent.
		actionBarTitle.setText(title);
		final Button button = ((Button) findViewById(R.id.rightButtonTextBar));
		button.setText(getString(R.string.toolbar_bottom_edit));
	}

	@Override
	public void delete(View view) {
		// Nothing is removed until the user confirms in DeleteOnClickListener.
		AlertDialogAndNotificationUtility.showConfirmationDialog(this,
				getText(R.string.PROFILE_PHOTO_DELETE_CONFIRMATION).toString(), new DeleteOnClickListener());
	}

	@Override
	public void rowClicked(int position, View view) {
		switchScreenMode();
	}

	@Override
	public void imageLoadFailed(int id, View view) {
	}

	@Override
	public void onSuccessResult(BaseResponse response, Object tag) {

	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object tag) {
		super.onFailureResult(errorCode, tag);
	}

	/**
	 * The view is always updated and the avatar always uploaded, while the profile's URL is
	 * changed and saved only when a profile exists.
	 */
	public void setEditedImage(Media image) {
		this.editedImage = image;
		if (profile != null) {
			profile.setDisplayPictureUrl(image.getRelativePath());
		}
		setAvatar(image.getRelativePath());
		if (profile != null) {
			updateProfile(profile);
		}
		updateAvatar(image.getRelativePath());
	}


	@Override
	public void rightButtonEvent(View view) {
			// Without permission, codes REQUEST_CODE_GALLERY and 114 are passed on. A RESULT_OK for
			// REQUEST_CODE_GALLERY then asks for permission 114 again.
			if(ImageUtility.checkSelfPermission((Activity) AvatarImageEditActivity.this)){
				openCamera();
			}else {
				RenvetoManager.showStoragePermissions((Activity) AvatarImageEditActivity.this, PermissionJustificationActivity.REQUEST_CODE_GALLERY, 114, settingsOnClickListener);
			}
	}
	private void openCamera()
	{
			// Whichever picture source the user picks returns through onActivityResult.
			AlertDialogAndNotificationUtility.openChoosePictureDialog(AvatarImageEditActivity.this, false);
			

	}

	private class DeleteOnClickListener implements DialogInterface.OnClickListener {


		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts: the local file is removed if present, the picture URL
			// is cleared and saved locally, and the view is reset. No server post or avatar upload
			// is made here.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (media.getRelativePath() != null) {
					File f = new File(media.getRelativePath());
					if (f.exists()) {
						f.delete();
					}
				}
				AvatarImageEditActivity.this.profile.setDisplayPictureUrl("");
				DBAdapter.getInstance().insertLocalProfile(profile);
				setAvatar("");
			}
		}
	}


	@Override
	public void more(View view) {
	}

	
	@Override
	public void edit(View view) {
		// The result comes back under the same request code and is applied through setEditedImage.
		ApplicationStateManagementUtility.launchActivityForResult(this,
				ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT, ImageEditingActivityNew.class, media);
	}

	@Override
	public void forward(View view) {
		// The source JID goes along to NewChatActivity; the picked contact returns under
		// REQUEST_CODE_FORWARDTO_CONTACT.
		Intent intent = new Intent(AvatarImageEditActivity.this, NewChatActivity.class);
		intent.putExtra("FORWARD_TO_JID", sourceJid);
		startActivityForResult(intent, ImageViewerActivity.REQUEST_CODE_FORWARDTO_CONTACT);
	}

	@Override
	public void download(View bar) {
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode){
		// Every request started from this activity also carries its request code as an extra named
		// requestCode, so the launched screen can read it.
		intent.putExtra("requestCode", requestCode);
		super.startActivityForResult(intent, requestCode);
	}
	
}
