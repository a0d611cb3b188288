/*
 * Shows and edits the signed-in user's profile: name, gender, birth date, status and avatar. On
 * each resume, if no profile is held, a background task posts a profile request for this user's
 * JID. The reply arrives in onSuccessResult, which saves it to the local database, keeps it in the
 * profile field and fills the views. Edits to name, gender and birth date are saved locally,
 * posted to the server and written into the user's XMPP vCard on a background thread, while status
 * edits only reach the local database. Avatar changes go from picker or camera, usually through
 * the cropper, then upload and a presence update. The profile field is shared by all these paths,
 * and most handlers do nothing while it is null.
 */
package com.synozo.android.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.ProfileInfo;
import com.renveto.clientapi.bean.UserProfileResponse;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.synozo.android.R;
import com.synozo.android.bal.GetProfileBAL;
import com.synozo.android.bal.ProfileBAL;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.Profile;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.CroppingUtils;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

public class ProfileActivity extends PhotoEditingActionBarActivity implements HandleServerResponse {

    /**
     * Key under which the cropped or captured image URI is kept across activity recreation;
     * onSaveInstanceState writes it and initViews reads it back.
     */
    private static final String imageUriKey = "uriOfLastPhotoTaken";
    private static final String ANALYTICS_SETTINGS_PROFILE = "settings_profile";

    /**
     * Stored in selectionForSingleChoiceDialog when the gender dialog is cancelled; only the Save
     * handler uses the selection as an array index, so this value never indexes the gender arrays.
     */
    public static final int SINGLE_CHOICE_CANCELLED = 1000;
    
    private static final String TAG = ProfileActivity.class.getSimpleName();

    private View rootView;
    private TextView emailText;
    private TextView joinDate;
    /**
     * Loaded in onCreateSub in matching order: a title at index i is shown for the value at index
     * i, and only index 0 is matched by value, with every other value treated as index 1.
     */
    private CharSequence[] genderTitles;
    private CharSequence[] genderValues;
    /**
     * Holds the row ticked in the open gender dialog; Save copies it into
     * selectionForSingleChoiceDialog.
     */
    private int buffKeyForSingleChoiceDialog = 0;
    private String statusText;

    private TextView mood;
    private View genderParent;
    private View dobParent;

    //profile info
    private TextView firstName;
    private int genderChoice;
    private TextView birthDate;
    private ImageView avatarThumbnail;
    private TextView gender;
    private TextView renvetoIdText;
    /**
     * Null until onSuccessResult or syncUserProfile fills it, so click handlers and result cases
     * check it before editing.
     */
    private Profile profile;
    private String jid;
    /**
     * Created and dismissed only by SyncProfileTask, which sets it back to null once dismissed.
     */
    private ProgressDialog dialog;

    private ImageView editAvatar;
    private int selectionForSingleChoiceDialog = 0;
    private ImageButton editStatus;

    /**
     * Routes each returning activity by request code; every case ends in return, so no case falls
     * into the next.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            //UPDATE STATUS
            case 4200:
                // A cancelled edit leaves the old status; otherwise the new text is shown and
                // saved as current status in the local database only, with no server or vCard
                // update.
                if (resultCode != RESULT_CANCELED) {
                    String strStatus = data.getStringExtra(InfoEditActivity.EDIT_FIELD_KEY);
                    //set the renveto status
                    mood.setText(strStatus);
                    DBAdapter.getInstance().setCurrentStatus(mood.getText().toString());
                }
                return;

            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_STORAGE:
                if (resultCode == RESULT_OK) {
                	
                	// Resolves the picked content URI to a MediaStore row to get a file path for
                	// cropping; when no row is found, the URI's own path is shown as the avatar
                	// without cropping or upload.
                	Cursor cursor = ImageUtility.getMediaStoreCursor(this, data.getData());

     	            if (cursor != null && cursor.moveToFirst()) {
     	                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
     	                // A row with no file path skips cropping, but the cursor is still closed
     	                // below.
     	                if (filePath != null) {
     	                    Uri outputUri = Uri.fromFile(new File(filePath));
     	                    CroppingUtils.beginCrop(this, outputUri, ImageUtility.getUserAvatarFileName());
     	                }
     	                cursor.close();
     	            } else {
     	                setAvatar(data.getData().getPath());
     	                if (cursor != null) {
     	                    cursor.close();
     	                }
     	            }                   
                }
                return;

            case PermissionJustificationActivity.REQUEST_CODE_GALLERY:

                // Returning from the justification screen with OK asks the system for the
                // permission under code 114, answered in onRequestPermissionsResult; otherwise
                // openCamera(false) rechecks quietly and opens the picker only if permissions are
                // now granted.
                if (resultCode == RESULT_OK) {
                    RenvetoManager.requestPermissions(ProfileActivity.this, 114);
                } else {
                    openCamera(false);
                }
                return;

            //camera pick
            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
            	// Cleared for every result, including cancel, before the result code is checked.
            	WivaMessageService.setCameraOpen(false);

                if (resultCode == RESULT_OK) {
                    // With no data URI the camera wrote to the file remembered by
                    // getUriOfLastPhotoTaken, so that file goes to the cropper and the crop case
                    // finishes the update.
                    if (data == null || (data != null && data.getData() == null)) {
                        CroppingUtils.beginCrop(this, getUriOfLastPhotoTaken(), ImageUtility.getUserAvatarFileName());
                    } else if (data.getExtras() == null && profile != null) {
                    	setAvatar(data.getData().getPath());
                    	profile.setDisplayPictureUrl(data.getData().getPath());
                    	updateProfile(profile);
                    	updateAvatar();
                    }
                }
                return;

            //crop result
            case CroppingUtils.REQUEST_CODE_CROP:
                // The cropped image is shown in the thumbnail first; if getUriOfOnActivityResult
                // then holds a URI and a profile is loaded, that path becomes the picture path, is
                // saved and posted, and the file is uploaded with a presence update.
                CroppingUtils.handleCrop(this, resultCode, data, avatarThumbnail);
                if (getUriOfOnActivityResult() != null && profile != null) {
                    //update profile with the new avatar path
                    profile.setDisplayPictureUrl(getUriOfOnActivityResult().getPath());
                    updateProfile(profile);
                    //update presence
                    updateAvatar();
                }
                return;

            //update name
            case 4300:
            	// Name edits need a loaded profile; the new name goes to the view, the profile and
            	// the app-wide user name, then to the database, server and vCard through
            	// updateProfileVcard.
            	if (resultCode != RESULT_CANCELED && profile != null) {
                    String newName = data.getStringExtra(InfoEditActivity.EDIT_FIELD_KEY);
                    //set the name and profile first name
                    firstName.setText(newName);
                    profile.setFirstName(firstName.getText().toString());
                    applicationStateData.setUserName(profile.getFirstName());
                    updateProfileVcard(profile);
                    // The bar shows the fixed my_profile string, not the new name.
                    setActionBarTitle(this.profile);
            	}
                return;
        }
    }

    private void setAvatar(String url) {
        // For a server URL, a local avatar file already on disk is preferred: the profile is
        // pointed at it, saved, and this method runs again with that file path. Without the file,
        // the server copy is saved in the background when storage permission is granted, and the
        // URL is loaded straight into the thumbnail meanwhile.
        if (url != null && RenvetoManager.isServerUrl(url)) {
            File avatar = new File(ImageUtility.getUserAvatarPath());
            if (avatar.exists()) {
                profile.setDisplayPictureUrl(avatar.getPath());
                DBAdapter.getInstance().insertLocalProfile(profile);
                setAvatar(avatar.getPath());
            } else {
                if (ImageUtility.checkSelfPermission(this)) {
                    ImageUtility.saveUserAvatarFromServerUrl(getApplicationContext(), jid, 1L);
                }
                ImageLoaderUtils
                        .getImageLoader(getApplicationContext())
                        .displayImage(url,
                                avatarThumbnail,

                                new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                super.onLoadingComplete(imageUri, view, loadedImage);
                            }
                        });
            }
        } else {
            // A local path or null builds a round thumbnail at the profile_thumb_round_size
            // dimension, falling back to the single_profile drawable and the first name.
            int thumbnailSize = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
            Drawable avatarFromPhoto =
                    UIUtility.loadContactPhotoThumbnail(this, 1L, url, R.drawable.single_profile,
                            profile != null ? profile.getFirstName() : null,
                            thumbnailSize, null);
            avatarThumbnail.setImageDrawable(avatarFromPhoto);
        }

    }

    /**
     * Method for action bar title, where we can add tweaks, and setting of the
     * custom action bar view
     */
    private void setActionBarTitle(Profile profile) {
    	
    	// The base class gets the class name first; the title text is then always the my_profile
    	// string and the icon always person_selected, whatever profile is passed.
    	super.setActionBarTitle(this.getClass().getSimpleName());

        String title = this.getString(R.string.my_profile);

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(title);
        
        RoundedImageView avatarImg = (RoundedImageView)findViewById(R.id.ivIcon);
        avatarImg.setImageResource(R.drawable.person_selected);
    }

    /**
     * The layout must be set before the view lookups, and the gender arrays must load before
     * initViews because getGenderText reads them. setListeners runs last because editAvatar is
     * found in initViews. The profile field is still null here.
     */
    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.activity_profile);
        
        // Read once; used as the key for the server profile request and its reply, and passed to
        // the avatar viewer.
        jid = ApplicationStateData.getInstance().getLogin().getUserJid();
        setActionBarTitle(profile);

        RenvetoManager.addEvent(this, ANALYTICS_SETTINGS_PROFILE);
        
        genderTitles = getResources().getTextArray(R.array.genderSelectionOptionsTitles);
        genderValues = getResources().getTextArray(R.array.genderSelectionOptionsValues);

        initViews(savedInstanceState);

        setListeners();
    }

    /**
     * Keeps the result URI so a recreated activity can restore and show the same image.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (getUriOfOnActivityResult() != null) {
            outState.putParcelable(imageUriKey, getUriOfOnActivityResult());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Fills the views from the local database snapshot so something shows before the server
     * profile arrives, then wires the click listeners.
     */
    private void initViews(Bundle savedInstanceState) {
    	
        rootView = findViewById(R.id.mainLayout);

        mood = (TextView) findViewById(R.id.tvStatus);

        emailText = (TextView) findViewById(R.id.tvEmail);
        renvetoIdText = (TextView) findViewById(R.id.tvId);
        firstName = (TextView) findViewById(R.id.firstName);
        gender = (TextView) findViewById(R.id.genderValue);
        birthDate = (TextView) findViewById(R.id.dobValue);
        joinDate = (TextView) findViewById(R.id.tvJoinDate);
        
        Profile profileDb = DBAdapter.getInstance().getProfile();
        if (profileDb != null) {
            if (profileDb.getJoinDate() != null) {
                joinDate.setText(DateTimeUtility.formatCustomDate(profileDb.getJoinDate()));
            }
            emailText.setText(profileDb.getEmail());
            // Gender shows only when both the login and the stored profile have one; the birth
            // date is gated on the login's date but formats the stored profile's date.
            if (applicationStateData.getLogin().getGender() != null && profileDb.getGender() != null) {
                gender.setText(getGenderText(profileDb.getGender()));
            }
            if (applicationStateData.getLogin().getDateOfBirth() != null) {
            	birthDate.setText(DateTimeUtility.formatUserFriendlyDate(profileDb.getDateOfBirth()));
            }
        }

        // Shows only the local part of the JID, the text before the @.
        renvetoIdText.setText(XmppStringUtils.parseLocalpart(ApplicationStateData.getInstance().getLogin().getUserJid()));
        avatarThumbnail = (ImageView) findViewById(R.id.avatarPic);
        avatarThumbnail.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	// Taps do nothing until a profile is loaded; an existing thumbnail opens the
            	// viewer, otherwise the picker flow starts with permission popups.
            	if (profile == null) {
            		return;
            	}
            	String profileImageUrl = profile.getDisplayPictureUrl();
            	if(UIUtility.isPhotoThumbnailExist(ProfileActivity.this, profileImageUrl)) {
            		viewImage();
            	} else {            		
            		openCamera();
            	}
            }
        });
        // Restores the saved result URI and shows its image; nothing is posted or uploaded on
        // restore.
        if (savedInstanceState != null && savedInstanceState.getParcelable(imageUriKey) != null) {
            setUriOfOnActivityResult((Uri) savedInstanceState.getParcelable(imageUriKey));
            setAvatar(getUriOfOnActivityResult().getPath());

        }
        editAvatar = (ImageView) findViewById(R.id.editPic);

        firstName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current name is passed to the editor, and the reply returns under 4300 to
                // onActivityResult.
                Intent intent = new Intent(ProfileActivity.this, InfoEditActivity.class);
                intent.putExtra("EDIT_STATUS", firstName.getText().toString());
                intent.putExtra("EDIT_TITILE", getString(R.string.title_activity_profile));
                intent.putExtra("EDIT_FIELD_NAME", getString(R.string.name));
                startActivityForResult(intent, 4300);
            }
        });

        genderParent = findViewById(R.id.genderParent);
        genderParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profile == null) {
                    return;
                }
                // Row 0 is preselected only when the profile's gender equals genderValues[0]; any
                // other value, including null, preselects row 1.
                int index = 0;
                if (!genderValues[0].equals(profile.getGender())) {
                    index = 1;
                }
                showSingleChoice(ProfileActivity.this, getResources().getString(R.string.gender_dialog_title),
                        genderTitles, index);
            }
        });

        dobParent = findViewById(R.id.dobParent);
        dobParent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (profile == null) {
                    return;
                }
                Calendar cal = Calendar.getInstance();
                // A birth date of 0 means unset, so the picker opens on today's date.
                if (0 != profile.getBirthdate()) {
                    cal.setTimeInMillis(profile.getBirthdate());
                }
                DatePickerDialog datePickerDialog =
                        new DatePickerDialog(ProfileActivity.this, new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                Calendar cal = Calendar.getInstance();
                                // set changes only year, month and day, so the stored milliseconds
                                // keep the current time of day; picking 3 March 1990 at 14:25
                                // stores 3 March 1990 at 14:25.
                                cal.set(year, monthOfYear, dayOfMonth);

                                birthDate.setText(DateTimeUtility.formatUserFriendlyDate(new Date(cal
                                        .getTimeInMillis())));
                                // Stored as epoch milliseconds; LoadVcardAsyncTask writes this
                                // number into the vCard as decimal text.
                                profile.setBirthdate(cal.getTimeInMillis());
                                updateProfileVcard(profile);
                            }
                        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setCancelable(true);
                datePickerDialog.setCanceledOnTouchOutside(true);
                datePickerDialog.show();
            }
        });

        // The default_status string is shown when no status is stored locally.
        statusText = DBAdapter.getInstance().getCurrentStatus();
        
        if(statusText == null) {
            statusText = this.getString(R.string.default_status);
        }
        // set the status
        mood.setText(statusText);
    }

    private void setListeners() {
        // The edit icon always starts the picker flow, even when a photo exists, unlike the
        // thumbnail tap.
        editAvatar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	openCamera();
            }
        });
    }

    private void openCamera() {
    	openCamera(true);
    }

    /**
     * Returns early when offline. Storage permission is checked before camera permission, and each
     * missing one shows its justification screen only when showPopup is true; once both are
     * granted the choose-picture dialog opens. A grant then returns through
     * onRequestPermissionsResult, which calls openCamera again to check the next permission.
     */
    private void openCamera(boolean showPopup) {

        if(!RenvetoManager.isConnectedNotification(this)) {
            return;
        }
        
        if (!ImageUtility.checkSelfPermission(this)) {
            if (showPopup) {
                RenvetoManager.showStoragePermissions(this, PermissionJustificationActivity.REQUEST_CODE_GALLERY, 114, settingsOnClickListener);
            }
        } else if (!ImageUtility.checkCameraPermission(this)) {
            if (showPopup) {
                RenvetoManager.showCameraPermissions(this, PermissionJustificationActivity.REQUEST_CODE_CAMERA, 113, settingsOnClickListener);
            }
        } else {         
            AlertDialogAndNotificationUtility.openChoosePictureDialog(this, false);
        }
    }
    
    public void viewImage() {
		// Sends the current picture path as an AVATAR Media item with this user's JID; no
		// onActivityResult case matches 39000, so returning from the viewer changes nothing here.
		if(this.profile != null) {
	        Media media = new Media();
	        media.setRelativePath(profile.getDisplayPictureUrl());
	        media.setFileType(Media.FileTypes.AVATAR);

	        Intent intent = new Intent(this, AvatarImageEditActivity.class);
	        intent.putExtra("returnedMedia", media);
	        intent.putExtra("FORWARD_TO_JID", jid);
	        intent.putExtra("requestCode", 39000);
	        startActivityForResult(intent, 39000);
		}
	}
    
    /**
     * show single choice list dialog
     *
     * @param context
     *            - actual context
     * @param title
     *            - title of dialog
     * @param items
     *            - items of dialog
     * @param selectedItem
     *            - initially checked item
     */
    private void showSingleChoice(Context context, String title, CharSequence[] items, int selectedItem) {
        // Save indexes both genderTitles and genderValues with the chosen row, so items must be
        // genderTitles in the same order; choosing row 1 shows genderTitles[1] and stores
        // genderValues[1] in the profile.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Start from the preselected item so saving without a change keeps it
        buffKeyForSingleChoiceDialog = selectedItem;

        // Not cancelable, so back or an outside tap cannot close it; only Save or Cancel can.
        builder.setTitle(title).setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int item) {
                // Save selection key
                buffKeyForSingleChoiceDialog = item;
            }
        }).setCancelable(false).setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // End Dialog and get value
                selectionForSingleChoiceDialog = buffKeyForSingleChoiceDialog;
                gender.setText(genderTitles[selectionForSingleChoiceDialog]);
                profile.setGender(genderValues[selectionForSingleChoiceDialog].toString());
                updateProfileVcard(profile);
            }
        }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // Cancel leaves the view and the profile unchanged.
                selectionForSingleChoiceDialog = SINGLE_CHOICE_CANCELLED;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Starts the vCard write on a background thread, then saves locally and posts to the server on
     * the calling thread; the two paths do not wait for each other and share the same Profile
     * object.
     */
    public void updateProfileVcard(Profile profile) {
        new LoadVcardAsyncTask(this, profile).execute();
        updateProfile(profile);
    }

    public void updateProfile(Profile profile) {
        // Saved locally before the request is posted; this activity is passed as both arguments,
        // so the reply comes back through onSuccessResult or onFailureResult.
        DBAdapter.getInstance().insertLocalProfile(profile);
        ProfileBAL profileChange = new ProfileBAL(this, this);
        profileChange.postServerRequest(profile.getFirstName(), profile.getLastName(), profile.getGender(),
        		profile.getDateOfBirth());
    }

    public void updateAvatar() {

    	// Precondition: the activity result URI must be set, as in the crop and camera branches. A
    	// null URI throws here.
    	String avatarPath = getUriOfOnActivityResult().getPath();
    	LogUtility.error(TAG, "avatarPath: " + avatarPath);
    	// upload the file to server
		String serverUrl = ImageUtility.uploadAvatar(this, avatarPath, this);
        RenvetoManager.sendUpdatePresence(serverUrl);
    }

    /**
     * if profile is present on Smack then setProfileData on UI
     */
    private void setProfileView(Profile profile) {
        // A null profile does nothing. Only non-null fields overwrite the views, so values from
        // initViews stay; the email must also be non-empty and the birth date non-zero. The avatar
        // is always set, and a null path falls back to the placeholder thumbnail.
        if (profile != null) {
            final String firstNameStr = profile.getFirstName();
            final String genderStr = profile.getGender();
            final String emailStr = profile.getEmail();
            final String profilePicStr = profile.getDisplayPictureUrl();
            final Date joinDateTime = profile.getJoinDate();
            final long dob = profile.getBirthdate();

            if (firstNameStr != null) {
                firstName.setText(firstNameStr);
            }

            if (genderStr != null) {
                gender.setText(getGenderText(genderStr));
            }
            if (emailStr != null && !emailStr.isEmpty()) {
                emailText.setText(emailStr);
            }
            if (0 != dob) {
                birthDate.setText(DateTimeUtility.formatUserFriendlyDate(new Date(dob)));
            }
            if (joinDateTime != null) {
                joinDate.setText(DateTimeUtility.formatCustomDate(joinDateTime));
            }
            setAvatar(profilePicStr);
        }
    }

    private String getGenderText(String gender) {
        //gender is Male or female
        if (gender.toLowerCase().equals(genderValues[0].toString().toLowerCase())) {
            return genderTitles[0].toString();
        } else {
            return genderTitles[1].toString();
        }
    }

    /**
     * Shows a progress dialog, runs syncUserProfile off the UI thread, refreshes the title back on
     * the UI thread, then dismisses the dialog; the context is held weakly.
     */
    private class SyncProfileTask extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> mContext;

        public SyncProfileTask(Context context) {
            this.mContext = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(mContext.get());
            dialog.setMessage(getString(R.string.syncing_user_profile));
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            syncUserProfile();
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setActionBarTitle(profile);

                }
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
        }
    }

    /**
     * Runs only while no profile is held; the reply arrives later in onSuccessResult, so the
     * setProfileView call that follows in onResumeSub still sees the old value.
     */
    private void checkUserProfile() {
    	if(profile == null) {
    		new GetProfileTask(this).execute();
    	}
    }

    /**
     * Loads the user's own vCard over the XMPP connection, writes its avatar bytes to a file,
     * builds a Profile from its fields and saves it locally.
     */
    private void syncUserProfile() {
        if (this.profile == null) {
        	String avatarPath = null;
        	// Set before loading, so a missing connection or a failed load leaves an empty but
        	// non-null profile, and checkUserProfile will not request it again.
        	this.profile = new Profile();
	
	        try {
	            //get vcard
	            XMPPTCPConnection xmppTransport = XmppClient.getInstance().getXMPPConnection();
	        	if (xmppTransport == null) {
	        		return;
	        	}
	        	VCard vcard = VCardManager.getInstanceFor(xmppTransport).loadVCard();
	
	            byte[] avatar = vcard.getAvatar();
	            if (avatar != null) {
	            	avatarPath = ImageUtility.createImageFile(0, vcard.getAvatarMimeType(), avatar);
	            }
	
	            //save to db
	            Profile profile = new Profile();
	            profile.setFirstName(vcard.getFirstName());
	            profile.setLastName(vcard.getLastName());
	            profile.setGender(vcard.getField("VCARD_GENDER"));
	            if (vcard.getField("VCARD_DATE_OF_BIRTH") != null) {
	            	// Parsed as a decimal long, the form LoadVcardAsyncTask writes; non-numeric
	            	// text throws and is caught below, leaving the empty profile in place.
	            	profile.setBirthdate(Long.valueOf(vcard.getField("VCARD_DATE_OF_BIRTH")));
	            }
	            profile.setDisplayPictureUrl(avatarPath);
	            applicationStateData.setUserName(profile.getFirstName());
	            DBAdapter.getInstance().insertLocalProfile(profile);
	            this.profile = profile;
	
	        } catch (Exception e) {
	            LogUtility.error_crash(TAG, e.toString());
	        }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The camera request code 113 and the storage code 114 are handled here.
        if (requestCode != 113 && requestCode != 114) {
            return;
        }
        // An empty result array, as from an interrupted request, counts as denial. A grant calls
        // openCamera again, which checks the next permission or opens the picker.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            RenvetoManager.ShowOnDenyMessage(this, rootView);
        }
    }

    @Override
    public void onResumeSub() {
        // Runs on each resume, so a profile that failed to load is requested again next time.
        super.onResumeSub();
        checkUserProfile();
        setProfileView(profile);
    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {

    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {

    }

	@Override
	public void onSuccessResult(BaseResponse response, Object tag) {
		// Only a UserProfileResponse with an entry for this user's JID is used; any other reply is
		// ignored.
		if (response instanceof UserProfileResponse)
		{
			UserProfileResponse getResponse = (UserProfileResponse) response;
			if(getResponse.getProfiles().containsKey(jid)) {
				ProfileInfo value = getResponse.getProfiles().get(jid);

				Profile profile = new Profile();
				profile.setFirstName(value.getFirstName());
				profile.setLastName(value.getLastName());
				profile.setGender(value.getGender());
				if (value.getDateOfBirth() != null) {
					profile.setBirthdate(value.getDateOfBirth().getTime());
				}
				profile.setJoinDate(value.getJoinDate());
				// The picture path is this user's server avatar URL, so setProfileView sends
				// setAvatar down its server branch, which prefers a local copy when present.
				profile.setDisplayPictureUrl(ImageUtility.getAvatarServerUrl(jid));
				applicationStateData.setUserName(profile.getFirstName());
				DBAdapter.getInstance().insertLocalProfile(profile);
				this.profile = profile;
				setProfileView(profile);
			}
		}	
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object tag) {
		// Failures are only logged; the profile stays as it was, and a null profile is requested
		// again on the next resume.
		LogUtility.debug(TAG, String.valueOf(errorCode));
	}
    /**
     * Shows a progress dialog on the UI thread, posts the profile request for a list holding only
     * this user's JID in the background, and hides the dialog once postServerRequest returns.
     */
    private class GetProfileTask extends AsyncTask<Void, Void, Void> {
        HandleServerResponse handleServerResponse;
        
        GetProfileTask(HandleServerResponse handleServerResponse) {
            this.handleServerResponse = handleServerResponse;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(false, getString(R.string.syncing_user_profile));
        }

        @Override
        protected Void doInBackground(Void... params) {
        	
        	GetProfileBAL getProfileBAL = new GetProfileBAL(ProfileActivity.this, handleServerResponse);
        	ArrayList<String> values = new ArrayList<String>();
        	values.add(jid);
        	getProfileBAL.postServerRequest(values);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            hideProgressDialog();
        }
    }   
    
    /**
     * Loads the existing vCard when one is available, so fields not set here are kept; otherwise
     * it starts a new one. It then overwrites name, gender and birth date, adds the join date as a
     * Unix timestamp under JD when known, and saves it. Any failure is only logged.
     */
    private static class LoadVcardAsyncTask extends AsyncTask<Void, Void, Void> {

    	private final Profile profile;
		private final Context context;
	   
       public LoadVcardAsyncTask(Context mContext, Profile profile) {
    	   this.profile = profile;
    	   this.context = mContext;
       }

       @Override
       protected void onPreExecute() {
       }

       @Override
       protected Void doInBackground(Void... arg0) {
    	   VCard vcard = null;
       
		   try {
			   XMPPTCPConnection xmppTransport = XmppClient.getInstance().getXMPPConnection();
			   if (ImageUtility.isVcardAvailable(xmppTransport, null)) {
				   vcard = VCardManager.getInstanceFor(xmppTransport).loadVCard();
			   } else {
				   vcard = new VCard();
			   }
			   vcard.setFirstName(profile.getFirstName());
			   vcard.setLastName(profile.getLastName());
			   vcard.setField("VCARD_GENDER", profile.getGender());
			   //retain the original Date of Birth
			   vcard.setField("VCARD_DATE_OF_BIRTH", String.valueOf(profile.getBirthdate()));
			   if(profile.getJoinDate()!=null) {
				   //retain the Joining Time stamp
				   vcard.setField("JD",DateTimeUtility.getUnixTimestampFromDate(profile.getJoinDate()));
			   }
			   
			   VCardManager.getInstanceFor(xmppTransport).saveVCard(vcard);	
			} catch (Exception e) {
				LogUtility.error(TAG, e);
		   }
           return null;
       }
   }
}
