/*
 * Runs the registration step where the user picks or takes an avatar photo, crops it, uploads it
 * and then moves on to the name step. A tap on the thumbnail or on Next goes to openImageSelector,
 * which either opens the avatar editor for an existing picture or runs the permission checks in
 * openCamera before showing the picture chooser. Gallery and camera results come back through
 * onActivityResult, usually via a crop, and set avatarAdded, avatarPath and the profile's display
 * picture URL. Next then uploads the picture, and the server answer arrives in onSuccessResult or
 * onFailureResult. Skipping and a successful upload both leave through exit.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.ProfileInfo;
import com.synozo.android.R;
import com.synozo.android.beans.Login;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.Profile;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.CroppingUtils;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * This is the Activity for Registering the Photo of the Current user.
 * It continues to the next Registration Activity, where the Name is added.
 */
public class RegisterPhotoActivity extends PhotoEditingActionBarActivity implements HandleServerResponse {
    private final static String TAG = RegisterPhotoActivity.class.getCanonicalName();

    /**
     * Analytics event names: the complete event is sent from onSuccessResult and the skip event
     * from the skip button.
     */
    private static final String ANALYTICS_REGISTER_ADD_PHOTO_COMPLETE = "register_add_photo_complete";
    private static final String ANALYTICS_REGISTER_ADD_PHOTO_SKIP = "register_add_photo_skip";

    private ViewGroup mainLayout;

    private TextView skipBtn;
    private EditText password_et;
    private Button nextBtn;
    /**
     * Set true by setAvatar, and overwritten by the crop result; it decides whether Next uploads
     * or reopens the selector.
     */
    private boolean avatarAdded;
    private ProgressBar progressBar;
    /**
     * Path of the chosen picture; onSuccessResult builds the local thumbnail from it after the
     * upload.
     */
    private String avatarPath;
    private TextView errorText1;

    /**
     * Its display picture URL decides in openImageSelector whether the avatar editor or the camera
     * flow opens.
     */
    private ProfileInfo profile;

    private String jid;
    private RoundedImageView avatarThumbnail;

    private ProgressDialog progressDialog;

    private Login login;
    private Map registrationData;

    private XMPPTCPConnection connection;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // REQUEST_CODE_GALLERY is the code openCamera passes to showStoragePermissions; on
            // RESULT_OK the storage permission is requested under code 114.
            case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
                if (resultCode == RESULT_OK) {
                    RenvetoManager.requestPermissions(RegisterPhotoActivity.this, 114);
                }
                break;
            case CroppingUtils.REQUEST_CODE_CROP:
                // handling crop action
                avatarAdded = CroppingUtils.handleCrop(this, resultCode, data, avatarThumbnail);
                avatarThumbnail.setCornerRadius(R.dimen.avatar_photo_radius);
                nextBtn.setText(getString(R.string.next));
                // The cropped Uri is stored in avatarPath and in the profile, so a later tap on
                // the thumbnail opens viewImage instead of the picker.
                if (getUriOfOnActivityResult() != null) {
                    avatarPath = getUriOfOnActivityResult().getPath();
                    profile.setDisplayPictureUrl(getUriOfOnActivityResult().getPath());
                }
                break;
            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_STORAGE:
                if (resultCode == Activity.RESULT_OK) {
                    // A gallery Uri is resolved to a file path through the MediaStore DATA column
                    // and that file is cropped; when no row comes back, the Uri's own path is
                    // shown as the avatar without cropping.
                    Cursor cursor = ImageUtility.getMediaStoreCursor(this, data.getData());
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        // A null DATA value leaves the avatar unchanged; the cursor is still
                        // closed below.
                        if (filePath != null) {
                            CroppingUtils.beginCrop(this, Uri.fromFile(new File(filePath)), null);
                        }
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        setAvatar(data.getData().getPath());
                    }
                }
                break;
            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
                // The camera flag is cleared whatever the result code is.
                WivaMessageService.setCameraOpen(false);
                if (resultCode == Activity.RESULT_OK) {
                    // This reduces to data and its Uri both being non-null; that Uri is used
                    // directly only when the intent has no extras, otherwise nothing is set. With
                    // no data or no Uri, the last photo taken is cropped under the avatar file
                    // name.
                    if ((data != null) && ((data == null) || data.getData() != null)) {
                        if (data.getExtras() == null) {
                            setAvatar(data.getData().getPath());
                            profile.setDisplayPictureUrl(data.getData().getPath());
                        }
                    } else {
                        Uri lastUri = getUriOfLastPhotoTaken();
                        CroppingUtils.beginCrop(this, lastUri, ImageUtility.getUserAvatarFileName());
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 113 is the camera permission request from openCamera. An empty grantResults, as
            // from a cancelled request, counts as denied. Code 114, its storage request, is handled alike.
            case 114:
            case 113:
                // A grant calls openCamera again, which re-runs both checks; for example, after
                // the camera is granted under 113, the storage prompt under 114 follows before the
                // chooser opens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    RenvetoManager.ShowOnDenyMessage(RegisterPhotoActivity.this, mainLayout);
                }
                break;
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up views, and profile must exist first
        // because a restored photo calls setAvatar, which reads the profile's first name.
        super.onCreateSub(savedInstanceState);
        //init attributes
        setContentView(R.layout.register_photo_layout);

        //init profile
        profile = new Profile();

        //init views and listener
        initViews(savedInstanceState);

        //get JID
        jid = applicationStateData.getLogin().getUserJid();
        applicationStateData = ApplicationStateData.getInstance();
    }

    private void initViews(Bundle savedInstanceState) {
        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        password_et = (EditText) findViewById(R.id.etPassword);

        nextBtn = (Button) findViewById(R.id.btnNext);
        skipBtn = (TextView) findViewById(R.id.btnSkip);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorText1 = (TextView) findViewById(R.id.tvError1);

        avatarThumbnail = (RoundedImageView) findViewById(R.id.ivCamera);
        avatarThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageSelector();
            }
        });

        // Restores a photo Uri saved under this key and shows it again, which also sets
        // avatarAdded so Next will upload it.
        if (savedInstanceState != null && savedInstanceState.getParcelable("uriOfLastPhotoTaken") != null) {
            setUriOfOnActivityResult((Uri) savedInstanceState.getParcelable("uriOfLastPhotoTaken"));
            setAvatar(getUriOfOnActivityResult().getPath());
        }

        setListeners();
    }

    private void openImageSelector() {
        // An existing thumbnail for the current display picture URL opens the editor; otherwise
        // the permission and chooser flow starts.
        if (UIUtility.isPhotoThumbnailExist(RegisterPhotoActivity.this, profile.getDisplayPictureUrl())) {
            viewImage();
        } else {
            openCamera();
        }
    }

    private void setListeners() {
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenvetoManager.addEvent(RegisterPhotoActivity.this, ANALYTICS_REGISTER_ADD_PHOTO_SKIP);
                exit();
            }
        });

        // Next has two roles: with an avatar it starts the upload, without one it opens the
        // selector.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (avatarAdded) {
                    Next();
                } else {
                    openImageSelector();
                }
            }
        });
    }

    /**
     * Sends the picture to the avatar editor as an AVATAR Media, with the JID and request code
     * 39000 both as extras and as the request code.
     */
    public void viewImage() {
        if (profile != null) {
            Media m = new Media();
            m.setRelativePath(profile.getDisplayPictureUrl());
            m.setFileType(Media.FileTypes.AVATAR);

            Intent intent = new Intent(RegisterPhotoActivity.this, AvatarImageEditActivity.class);
            intent.putExtra("returnedMedia", m);
            intent.putExtra("FORWARD_TO_JID", jid);
            intent.putExtra("requestCode", 39000);
            startActivityForResult(intent, 39000);
        }
    }

    /**
     * Uploads the picture at the last result Uri with this activity as the response handler. The
     * request id returned by the upload is passed to the presence update. If there is no Uri,
     * nothing happens and the controls stay enabled.
     */
    public void updateAvatar() {
        if (getUriOfOnActivityResult() != null) {
            initializeServerProgress();
            String avatarPath = getUriOfOnActivityResult().getPath();
            LogUtility.error(TAG, "avatarPath: " + avatarPath);
            String requestId = ImageUtility.uploadAvatar(this, avatarPath, this);
            RenvetoManager.sendUpdatePresence(requestId);
        }
    }

    /**
     * Disables the thumbnail and Next while the upload runs, so a second upload cannot start.
     * completeServerProgress is called only on failure; success leaves the screen.
     */
    public void initializeServerProgress() {
        progressBar.setVisibility(View.VISIBLE);
        avatarThumbnail.setEnabled(false);
        nextBtn.setEnabled(false);
    }

    public void completeServerProgress() {
        progressBar.setVisibility(View.GONE);
        avatarThumbnail.setEnabled(true);
        nextBtn.setEnabled(true);
    }

    private void openCamera() {
        // Camera permission is checked before storage, and each prompt has its own pair of codes,
        // REQUEST_CODE_CAMERA/113 for camera and REQUEST_CODE_GALLERY/114 for storage.
        if (!ImageUtility.checkCameraPermission(RegisterPhotoActivity.this)) {
            RenvetoManager.showCameraPermissions(this, PermissionJustificationActivity.REQUEST_CODE_CAMERA, 113, settingsOnClickListener);
        } else if (!ImageUtility.checkSelfPermission(RegisterPhotoActivity.this)) {
            RenvetoManager.showStoragePermissions(this, PermissionJustificationActivity.REQUEST_CODE_GALLERY, 114, settingsOnClickListener);
        } else {
            AlertDialogAndNotificationUtility.openChoosePictureDialog(this, false);
        }
    }

    private void setAvatar(String avatarPath) {
        // Marks an avatar as chosen and relabels the button, so the next tap uploads instead of
        // reopening the selector.
        avatarAdded = true;
        nextBtn.setText(getString(R.string.next));
        this.avatarPath = avatarPath;

        int imageSize = RegisterPhotoActivity.this.getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
        // Builds the thumbnail for contact id 1L at the round thumbnail size, with single_profile
        // as the fallback drawable.
        Drawable drawable = UIUtility.loadContactPhotoThumbnail(RegisterPhotoActivity.this, 1L, avatarPath, R.drawable.single_profile, profile.getFirstName(), imageSize, null);

        avatarThumbnail.setCornerRadius(R.dimen.avatar_photo_radius);
        avatarThumbnail.setImageDrawable(drawable);
    }

    private void Next() {
        // Checks avatarAdded again, so a direct call without an avatar shows the add-profile error
        // toast instead of uploading.
        if (avatarAdded) {
            updateAvatar();
        } else {
            AlertDialogAndNotificationUtility.showToastMessage(this, getString(R.string.add_profile_error));
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object calledObject) {
        // After the failure dialog the controls are re-enabled, so the user can retry or pick
        // another picture.
        RenvetoManager.showFailureDialog(this, errorCode);

        completeServerProgress();
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object calledObject) {
        RenvetoManager.addEvent(this, ANALYTICS_REGISTER_ADD_PHOTO_COMPLETE);
        //after uploading the avatar create the thumbnail forcefully
        ImageUtility.createImageFile(1L, avatarPath);
        exit();
    }

    /**
     * Saves a vCard holding only the profile's first name over the XMPP connection from
     * xmppClient, off the main thread.
     */
    private class UpdateProfileTask extends AsyncTask<String, Void, Void> {

        /**
         * A weak reference, so the task does not hold the context alive on its own.
         */
        private WeakReference<Context> mContext;

        public UpdateProfileTask(Context context) {
            this.mContext = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the save, disabling Next and showing the
            // updating-profile dialog.
            nextBtn.setEnabled(false);
            showProgressDialog(false, getString(R.string.updating_profile));
        }

        @Override
        protected Void doInBackground(String... strings) {
            // An exception is caught and discarded, and the task always returns null.
            try {
                // Stores the connection in the activity field as well as using it here.
                connection = xmppClient.getXMPPConnection();
                VCard vCard = new VCard();
                vCard.setFirstName(profile.getFirstName());
                VCardManager vCardManager = VCardManager.getInstanceFor(connection);
                vCardManager.saveVCard(vCard);

            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    private void exit() {
        // Records registration state 7 and opens the name step, closing every activity above it;
        // both skip and a successful upload end here.
        applicationStateData.setLastRegistrationState(7);
        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(RegisterPhotoActivity.this, RegisterAddNameActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
    }
}
