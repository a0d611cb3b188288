/*
 * Collects a new user's name, about-me text and avatar during registration, saves the profile, and
 * can create a neighbors post before opening the main posting screen. Submitting runs a background
 * task that saves a vCard over XMPP and sends the profile to the server. The HandleServerResponse
 * callbacks then chain the later steps by response type: avatar upload, post-category sync, the
 * optional neighbor post, its media upload to S3 and the poster request. The flags profileUpdated
 * and avatarUpdated gate the category sync, and updatePending lets the first location fix resume
 * the post. Camera, gallery, crop and permission results feed the avatar or the post through
 * onActivityResult and onRequestPermissionsResult, and the chain ends in exit(), which marks
 * registration complete.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renveto.clientapi.bean.AvatarUploadResponse;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.util.Constants;
import com.renveto.posting.clientapi.beans.response.CategoryListResponse;
import com.renveto.posting.clientapi.beans.response.NewPostResponse;
import com.renveto.posting.clientapi.beans.response.UploadResponse;
import com.google.android.gms.maps.model.LatLng;
import com.synozo.android.R;
import com.synozo.android.bal.NewPostBAL;
import com.synozo.android.bal.ProfileBAL;
import com.synozo.android.bal.UploadPostersBAL;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.Profile;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.AwsUtil;
import com.synozo.android.utils.CroppingUtils;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.utils.ValidateFieldsUtil;
import com.synozo.android.views.quickaction.QuickAction;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.util.XmppStringUtils;

/**
 * Acts as its own HandleServerResponse, so each server reply started here arrives in
 * onSuccessResult or onFailureResult and is told apart there by its runtime type.
 */
public class ProfileInfoActivity extends PhotoEditingActionBarActivity implements HandleServerResponse {

    /**
     * Event name logged by exit() with a complete flag set to true.
     */
    private static final String ANALYTICS_PROFILE_INFO = "profile_info_complete";

    private EditText userName;
    private TextView errorText1;
    private EditText aboutMeText;
    private TextView errorText2;
    private EditText lastName;
    /**
     * Path of the chosen avatar file; the same file is uploaded later as the neighbor post's
     * media.
     */
    private String avatarPath;
    /**
     * Set by setAvatar or by the crop result; submit is refused while it is false, and it decides
     * whether an avatar upload must reply before categories sync.
     */
    private boolean avatarAdded;
    private ImageView avatarThumbnail;
    private ImageView usernameInfoIV;
    private QuickAction qAction;

    private XMPPTCPConnection connection;
    /**
     * Set when the profile reply succeeds; from then on a failure finishes registration instead of
     * showing an error.
     */
    private boolean profileUpdated;
    /**
     * Set on the first AvatarUploadResponse so that repeated upload replies are ignored.
     */
    private boolean avatarUpdated;
    private ViewGroup mainLayout;
    private Profile profile;
    private String jid;

    private AppCompatCheckBox postCheck;
    private Button submitBtn;

    private NetworkLocationListener locationListenerNetwork;
    private NetworkLocationListener locationListenerGps;
    private LocationManager locationManager;

    /**
     * Most recent fix from either provider; addNeighborPost waits for it before sending a post.
     */
    private Location lastLocation;
    /**
     * True while a location request made for a post is open, so that the first fix resumes
     * addNeighborPost only once.
     */
    private boolean updatePending;
    private boolean postCategoriesSynced;

    private String postId;
    /**
     * Public S3 link of the uploaded post media, set in the upload progress callback and read when
     * the media row is stored.
     */
    private String posterUrl;
    /**
     * Post rebuilt from the NewPostResponse; its id keys the media row and the poster request.
     */
    private MyPost myPost;
    private String categoryId;

    private ArrayList<String> images;

    /**
     * The fields from heading through update keep the values sent by addNeighborPost, so the
     * NewPostResponse handler can store the same post locally.
     */
    private String heading;
    private String description;
    private int amount;
    private double longitude;
    private double latitude;
    private String city;
    private String country;
    private String state;
    private String currency;
    private String keywords;
    private String parentCategoryId;
    private boolean showActualLocation;
    private boolean update;
    private LatLng randomLatLng;

    /**
     * Routes camera, gallery, crop and settings-screen results into the avatar flow or back into
     * the neighbor post.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {

            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
                // Cleared on every camera return, whether or not a photo was taken.
                WivaMessageService.setCameraOpen(false);

                if (resultCode == RESULT_OK) {

                    // This test passes only when data and its uri are both present. A uri with no
                    // extras becomes the avatar directly, and a uri with extras is not used; with
                    // no uri, the photo stored at the last-taken uri goes to cropping under the
                    // avatar file name.
                    if (data != null && (data == null || data.getData() != null) ) {

                        if (data.getExtras() == null) {

                            setAvatar(data.getData().getPath());
                            profile.setDisplayPictureUrl(data.getData().getPath());

                        }

                    } else {
                        // crop the photo just taken
                        CroppingUtils.beginCrop(this, getUriOfLastPhotoTaken(), ImageUtility.getUserAvatarFileName());

                    }

                }

                break;

            case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_STORAGE:
                if (resultCode == RESULT_OK) {

                    // The picked uri is resolved to a file path through MediaStore. A found path
                    // is cropped with no output name given, while a missing cursor or empty row
                    // falls back to the uri path as an uncropped avatar.
                    Cursor cursor = ImageUtility.getMediaStoreCursor(this, data.getData());

                    if (cursor != null && cursor.moveToFirst()) {
                        String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                        if(filePath != null) {
                            CroppingUtils.beginCrop(this, Uri.fromFile(new File(filePath)), null);
                        }

                        // Closed in both branches so that the cursor is released.
                        cursor.close();
                    } else {
                        if (cursor != null) {
                            cursor.close();
                        }
                        setAvatar(data.getData().getPath());
                    }

                }
                break;

            case CroppingUtils.REQUEST_CODE_CROP:
                // crop result
                avatarAdded = CroppingUtils.handleCrop(this, resultCode, data, avatarThumbnail);

                // The crop output uri becomes both the upload path and the profile picture; it is
                // also the uri that onSaveInstanceState keeps.
                if (getUriOfOnActivityResult() != null) {
                    avatarPath = getUriOfOnActivityResult().getPath();
                    profile.setDisplayPictureUrl(getUriOfOnActivityResult().getPath());
                }

                break;

            // REQUEST_CODE_GALLERY is the code given to showStoragePermissions. On success, storage
            // permission is requested again under code 114.
            case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
                if (resultCode == RESULT_OK) {
                    RenvetoManager.requestPermissions(ProfileInfoActivity.this, 114);
                }

                break;

            // Returns from the app settings screen opened by SettingsOnClickListener.
            // Whatever the result, the post is retried, and that re-checks providers and
            // permission.
            case PermissionJustificationActivity.REQUEST_CODE_APPLICATION_DETAILS_SETTINGS:
                addNeighborPost();
                break;

        }
    }

    /**
     * The empty Profile is created before initViews so the submit handler and avatar setters have
     * an object to fill; the user jid comes from the stored login.
     */
    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);

        setAllowed(false);
        setContentView(R.layout.profile_info);

        profile = new Profile();
        initViews(savedInstanceState);
        jid = applicationStateData.getLogin().getUserJid();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // Keeps the crop result across recreation; initViews reads the same key back and
        // redisplays it.
        if (getUriOfOnActivityResult() != null) {
            outState.putParcelable("uriOfLastPhotoTaken", getUriOfOnActivityResult());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        //noinspection SwitchStatementWithoutDefaultBranch
        switch (requestCode) {

            // Location permission asked for by addNeighborPost. A grant goes straight to
            // requesting a fix, which resumes the post, and a denial offers retry or skip.
            case 115:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    updateProgressDialog(getString(R.string.creating_neighbor_post));
                    getLastLocation();
                } else {
                    hideProgressDialog();
                    showLocationRetryDialog();
                }

                break;

            // A camera or storage grant reruns openCamera(), which then checks the other permission.
            case 113:
            case 114:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    openCamera();

                } else {
                    RenvetoManager.ShowOnDenyMessage(this, mainLayout);
                }
                break;
        }
    }

    /**
     * Positive reruns addNeighborPost; any other choice skips the post and finishes registration.
     */
    private void showLocationRetryDialog() {
        NewPostOnClickListener newPostListener = new NewPostOnClickListener();
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, getString(R.string.profile_location_access_error), getString(R.string.permission_retry), getString(R.string.permission_skip), newPostListener, newPostListener, "", false);
    }


    /**
     * Wires the form and restores a saved crop uri; postCategoriesSynced is reset to false on each
     * call.
     */
    public void initViews(Bundle savedInstanceState) {

        postCategoriesSynced = false;

        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);

        userName = (EditText) findViewById(R.id.userName);
        lastName = (EditText) findViewById(R.id.lastName);
        aboutMeText = (EditText) findViewById(R.id.etAboutMe);

        errorText1 = (TextView) findViewById(R.id.tvError1);
        errorText2 = (TextView) findViewById(R.id.tvError2);

        postCheck = (AppCompatCheckBox) findViewById(R.id.cbPost);

        // Submit button
        submitBtn = (Button) findViewById(R.id.verifyBtn);
        submitBtn.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Example: first name "A" and last name " B " give "A B", and an empty last name
                // leaves "A". Only this combined name is put on the profile.
                if (isFieldsValid(ProfileInfoActivity.this)) {
                    String firstName = userName.getText().toString().trim();
                    if (!lastName.getText().toString().trim().isEmpty()) {
                        firstName += " " + lastName.getText().toString().trim();
                    }
                    profile.setFirstName(firstName);

                    // The task disables the button, and only a server callback enables it again.
                    new UpdateProfileTask(ProfileInfoActivity.this).execute();
                }

            }
        });

        avatarThumbnail = (ImageView) findViewById(R.id.avatarPic);
        avatarThumbnail.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openCamera();
            }

        });

        // A saved uri is restored both as the crop result and as the displayed avatar, so
        // setAvatar makes avatarAdded true again and submit still passes.
        if (savedInstanceState != null) {

            Uri uri = savedInstanceState.getParcelable("uriOfLastPhotoTaken");

            if (uri != null) {
                setUriOfOnActivityResult((Uri) savedInstanceState.getParcelable("uriOfLastPhotoTaken"));

                String path = getUriOfOnActivityResult().getPath();
                setAvatar(path);
            }
        }
    }

    /**
     * Creates the optional neighbors post. Each early return has a way back in, since the settings
     * screen result, the permission result and the location fix all call this method again.
     */
    private void addNeighborPost() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Both providers must be on here, while getLastLocation accepts either one. If one is off,
        // the user is offered the settings screen, and declining ends registration.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || !locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

            hideProgressDialog();

            SettingsOnClickListener settingsOnClickListener = new SettingsOnClickListener();
            AlertDialogAndNotificationUtility.showDialogSettings(this, getString(R.string.open_location_settings_post), settingsOnClickListener, settingsOnClickListener);
            return;
        }

        if (!LocationUtility.checkSelfPermission(this)) {
            SettingsOnClickListener settingsOnClickListener = new SettingsOnClickListener();
            RenvetoManager.showLocationPermissions(this, 115, settingsOnClickListener, getString(R.string.open_location_settings_post));
            return;
        }
        else if (lastLocation == null) {
            LogUtility.error(TAG,"addNeighborPost call getLastLocation");
            updateProgressDialog(getString(R.string.creating_neighbor_post));
            getLastLocation();
            return;
        }

        // get currency
        Currency systemCurrency = Currency.getInstance(DeviceInfoUtil.getCurrentLocale(this));

        // search for the parent category of the neighbors posts
        PostCategory category = DBAdapter.getInstance().getPostParentCategoryByTitle(getString(R.string.neighbors));
        if (category != null) {
            categoryId = category.getCategoryId();

            images = new ArrayList<>();

            longitude = lastLocation.getLongitude();
            latitude = lastLocation.getLatitude();
            // A random point near the fix is sent as the approximate location, and
            // showActualLocation is false.
            LatLng randomLatLng = LocationUtility.getRandomLatLng(new LatLng(latitude, longitude));

            // Unlike the profile name, these texts are not trimmed. First name "A" with an empty
            // last name gives the heading "A ".
            heading = userName.getText().toString() + " " + lastName.getText().toString();
            description = aboutMeText.getText().toString();

            // Values for a post with no price and no address; they stay in fields so
            // onSuccessResult can copy them into MyPost.
            amount = -1;
            city = "";
            country = "";
            state = "";
            currency = systemCurrency.getCurrencyCode();
            keywords = "";
            postId = null;
            parentCategoryId = categoryId;
            showActualLocation = false;
            update = false;

            NewPostTask newPostTask = new NewPostTask(this, categoryId, images, heading, description, amount, longitude, latitude, randomLatLng.latitude, randomLatLng.longitude, city,
                    country, state, currency, keywords, postId, parentCategoryId, showActualLocation, update, ProfileInfoActivity.this);

            newPostTask.execute();

            LogUtility.error(TAG,"addNeighborPost call NewPostTask");
        }
    }

    /**
     * Registers both providers for updates. The NetworkLocationListener instances pass the first
     * fix to lastLocationFound and then unregister themselves.
     */
    public void getLastLocation() {
        updatePending = true;
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        boolean isNetworkEnabled = false;
        boolean isGPSEnabled = false;

        // A provider whose state cannot be read counts as disabled.
        try {
            isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // With both providers off, no request is made and no fix will arrive.
        if (!isGPSEnabled && !isNetworkEnabled) {
            return;
        }

        locationListenerNetwork = new NetworkLocationListener();
        locationListenerGps = new NetworkLocationListener();

        if (LocationUtility.checkSelfPermission(this)) {

            if (isGPSEnabled) {
                // Zero time and zero distance ask for updates as often as the provider gives them;
                // the listeners are removed after the first fix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
            }
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
            }
        }
    }

    /**
     * Always stores the fix, but only resumes a pending post. The flag is cleared before the call
     * so later fixes do not post again.
     */
    private void lastLocationFound(Location location) {

        lastLocation = location;

        LogUtility.error(TAG,"lastLocationFound updatePending");

        if (updatePending) {
            updatePending = false;
            LogUtility.error(TAG,"lastLocationFound updatePending true");
            addNeighborPost();
        }
    }

    /**
     * Runs on the UpdateProfileTask background thread. The local copy is written first, then the
     * server request, whose reply reaches this activity's onSuccessResult or onFailureResult.
     */
    public void updateProfile(Profile p) {

        DBAdapter.getInstance().insertLocalProfile(p);

        new ProfileBAL(this, this).postServerRequest(p.getFirstName(), p.getLastName(), p.getGender(), p.getDateOfBirth());
    }

    public void updateAvatar() {

        // The uploaded path comes from the crop result uri, not from the avatarPath field; the
        // upload reply arrives later as an AvatarUploadResponse.
        if (getUriOfOnActivityResult() != null) {

            String avatarPath = getUriOfOnActivityResult().getPath();
            LogUtility.error(TAG, "avatarPath: " + avatarPath);

            // uploading avatar, getting back its URL
            String url = ImageUtility.uploadAvatar(this, avatarPath, this);

            // updating presence
            RenvetoManager.sendUpdatePresence(url);
        }
    }

    /**
     * Asks for camera permission first, then storage. Each grant returns as 113 or 114 and reruns
     * this method, so the picture chooser opens only when both are held, and it opens without a
     * remove option.
     */
    private void openCamera() {

        // Requesting camera
        if (!ImageUtility.checkCameraPermission(this)) {
            RenvetoManager.showCameraPermissions(this, PermissionJustificationActivity.REQUEST_CODE_CAMERA, 113, settingsOnClickListener);

            return;
        }

        // Requesting storage
        if (!ImageUtility.checkSelfPermission(this)) {
            RenvetoManager.showStoragePermissions(this, PermissionJustificationActivity.REQUEST_CODE_GALLERY, 114, settingsOnClickListener);

            return;
        }

        boolean showRemoveButton = false;

        AlertDialogAndNotificationUtility.openChoosePictureDialog(this, showRemoveButton);
    }

    /**
     * Marks the avatar as chosen and shows it as a round thumbnail of profile_thumb_round_size,
     * using the single_profile drawable as the fallback.
     */
    private void setAvatar(String path) {
        avatarAdded = true;

        avatarPath = path;

        int size = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);

        Drawable avatarDr = UIUtility.loadContactPhotoThumbnail(this, 1, path, R.drawable.single_profile, profile.getFirstName(), size, null);
        avatarThumbnail.setImageDrawable(avatarDr);
    }

    /**
     * Returns true only when the layout check passes, the trimmed first name is non-empty and an
     * avatar is set; a missing avatar is reported as a toast.
     */
    public boolean isFieldsValid(Context mContext) {
        boolean fieldsFilledOut;

        // Reset errors
        errorText1.setVisibility(View.GONE);
        errorText2.setVisibility(View.GONE);

        fieldsFilledOut = ValidateFieldsUtil.isLyaoutFieldsFilled(mContext, mainLayout, null);
        if (fieldsFilledOut) {

            if (userName.getText().toString().trim().isEmpty()) {
                errorText1.setVisibility(View.VISIBLE);
            } else if (userName.getText().toString().trim().isEmpty()) {
                errorText2.setVisibility(View.VISIBLE);
            } else if (!avatarAdded) {

                AlertDialogAndNotificationUtility.showToastMessage(mContext, getString(R.string.add_profile_error));
            } else {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object requestObject) {

        submitBtn.setEnabled(true);

        if (baseResponse instanceof CategoryListResponse) {

            // Categories are now in the database, and the neighbors lookup in addNeighborPost
            // depends on them.
            postCategoriesSynced = true;
            LogUtility.error(TAG,"onSuccessResult call CategoryListResponse");
            if (postCheck.isChecked()) {
                addNeighborPost();
            } else {
                exit();
            }
            return;

        } else if (baseResponse instanceof AvatarUploadResponse) {

            if (avatarUpdated) {
                return;
            }

            avatarUpdated = true;

            // saving locally, once the upload has read the file
            ImageUtility.createImageFile(1, avatarPath);

            updateProgressDialog(getString(R.string.profile_saved));

        } else if (baseResponse instanceof NewPostResponse) {

            // The server's post id is combined with the values that addNeighborPost kept in
            // fields, and the result is stored locally.
            NewPostResponse response = (NewPostResponse)baseResponse;

            myPost = new MyPost();

            myPost.setPostId(response.getPostId());
            myPost.setCategoryId(categoryId);
            myPost.setParentCategoryId(categoryId);
            myPost.setHeading(heading);
            myPost.setDescription(description);
            myPost.setAmount(amount);
            myPost.setLatitude(latitude);
            myPost.setLongitude(longitude);
            myPost.setCity(city);
            myPost.setState(state);
            myPost.setCountry(country);
            myPost.setCurrency(currency);
            myPost.setKeywords(keywords);
            myPost.setShowActualLocation(showActualLocation);
            myPost.setPostDate(System.currentTimeMillis());
            myPost.setPosterId(applicationStateData.getLogin().getUserName());

            DBAdapter.getInstance().insert(myPost);

            LogUtility.error(TAG,"onSuccessResult call uploadPostMedia");
            // The avatar file is reused as the post's media. The upload runs on its own thread,
            // and the chain continues in uploadPostMedia(boolean).
            uploadPostMedia(avatarPath);

            updateProgressDialog(getString(R.string.neighbor_post_created));
            return;

        } else if (baseResponse instanceof UploadResponse) {
            exit();
            return;

        } else {

            LogUtility.error(TAG,"profile Updated");

            // Any response type not matched above is treated as the profile reply.
            profileUpdated = true;

            if (avatarAdded) {
                LogUtility.error(TAG,"adding avatar");
                updateAvatar();
            }

        }

        // Categories sync once the profile is saved and either no avatar was chosen or its upload
        // has replied. Example: with an avatar, the profile reply sets profileUpdated while
        // avatarUpdated is still false, so nothing syncs; the later AvatarUploadResponse sets
        // avatarUpdated and falls through to here.
        if (profileUpdated && (avatarUpdated || !avatarAdded)) {
            LogUtility.error(TAG,"onSuccessResult call SyncPostCategories");
            RenvetoManager.SyncPostCategories(this, this);
        }

    }

    /**
     * Ends registration. It starts the XMPP service, initializes the app, records
     * REGISTER_COMPLETE, logs the analytics event, and opens LocalPostingActivity with
     * ACTION_I_AM_HERE, closing activities above it before finishing this one.
     */
    private void exit() {

        hideProgressDialog();

        RenvetoManager.startXmppService(getApplicationContext());

        RenvetoManager.initializeApp(this);

        applicationStateData.setLastRegistrationState(Constants.REGISTER_COMPLETE);

        HashMap<String,Serializable> extras = new HashMap<>();
        extras.put("ACTION_I_AM_HERE", true);

        Bundle analyticsData = new Bundle();
        analyticsData.putBoolean("complete", true);
        RenvetoManager.addEvent(this, ANALYTICS_PROFILE_INFO, analyticsData);

        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, LocalPostingActivity.class, extras, "ACTION_INITIALIZE_APP", ApplicationStateManagementUtility.DEFAULT_ANIMATION);
        finish();
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object requestObject) {

        // After the profile is saved, a failure in any later step still finishes registration.
        // Before that, the user sees the error and can submit again.
        if (profileUpdated) {
            exit();
        } else {

            hideProgressDialog();
            submitBtn.setEnabled(true);

            RenvetoManager.showFailureDialog(this, errorCode);
        }

    }

    /**
     * Runs off the main thread. Uploads the file to the post-files bucket as public-read under a
     * key built from the user's localpart and the current time, then uploads a thumbnail; the
     * progress listener reports the outcome through uploadPostMedia(boolean).
     */
    private void uploadPostMedia(String filePath, String jid) {
        String BUCKET_NAME = AwsUtil.getBucketPostFiles();

        File file = new File(filePath);

        // A missing file skips the media step and ends registration.
        if (!file.exists()) {
            uploadPostMedia(false);
            return;
        }

        try {
            String extension = "." + FilenameUtils.getExtension(file.getName());
            // Example: localpart user42, time 12345 and file crop.jpg give the key
            // user42_12345.jpg and the thumbnail key user42_12345_thumb.jpg.
            final String KEY = XmppStringUtils.parseLocalpart(jid) + "_" + System.currentTimeMillis() + extension;
            final String THUMB_KEY = KEY.replace(extension, "_thumb" + extension);

            final String bucketName = BUCKET_NAME;

            ProgressListener progressListener = new ProgressListener() {
                public void progressChanged(ProgressEvent progressEvent) {

                    // Failure or cancel ends registration. Completion records the public link and
                    // goes on to the media row and the poster request.
                    switch (progressEvent.getEventCode()) {
                        case ProgressEvent.FAILED_EVENT_CODE:
                        case ProgressEvent.CANCELED_EVENT_CODE:
                            uploadPostMedia(false);
                            break;
                        case ProgressEvent.COMPLETED_EVENT_CODE:

                            String link = AwsUtil.getLink(KEY, bucketName);

                            posterUrl = link;

                            uploadPostMedia(true);

                            break;
                    }
                }
            };

            PutObjectRequest putOR = new PutObjectRequest(BUCKET_NAME, KEY, file);

            AwsUtil.getS3Client(this).putObject(putOR.withCannedAcl(CannedAccessControlList.PublicRead).withGeneralProgressListener(progressListener));

            // generating a thumbnail and saving it in the image folder with the key name,
            // then uploading it as well

            String thumbName = ImageUtility.getImagePath() + "/" + THUMB_KEY;

            BitmapFactory.Options bitmap_options = new BitmapFactory.Options();
            // The thumbnail is a 180 by 180 image written to the image folder under the thumbnail
            // key. It is uploaded without a listener, so it does not affect the chain.
            ImageUtility.createThumbnail(BitmapFactory.decodeFile(file.getAbsolutePath(), bitmap_options), 180, 180, thumbName);

            File thumbFile = new File(thumbName);
            if (thumbFile.exists()) {

                putOR = new PutObjectRequest(AwsUtil.getBucketPostFiles(), THUMB_KEY, thumbFile);
                AwsUtil.getS3Client(this).putObject(putOR.withCannedAcl(CannedAccessControlList.PublicRead));
            }

        } catch (Exception ex) {
        }

    }

    /**
     * Starts the blocking S3 upload on a new thread; a null path does nothing.
     */
    private void uploadPostMedia(final String uploadFile) {
        if (uploadFile != null) {
            Runnable runnable = new Runnable() {
                public void run() {

                    // Actual upload call
                    String jid = applicationStateData.getLogin().getUserJid();
                    uploadPostMedia(uploadFile, jid);
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }

    /**
     * True stores a media row whose id is the post id and sends the poster URL to the server,
     * whose UploadResponse then calls exit(). False calls exit() directly.
     */
    private void uploadPostMedia(boolean result) {
        if(result) {
            MyPostMedia media = new MyPostMedia();
            media.setPostMediaId(myPost.getPostId());
            media.setPostMediaUrl(posterUrl);
            DBAdapter.getInstance().insert(media);

            List<String> names = new ArrayList<>();
            names.add(posterUrl);
            new UploadPostersBAL(this, this).postServerRequest(myPost.getPostId(), new String[1], new ArrayList<String>(), names, 0);
        } else {
            exit();
        }

    }

    @Override
    public void leftButtonEvent(View v) {
        // Not used
    }

    @Override
    public void rightButtonEvent(View v) {
        // Not used
    }

    // Helper class to perform an asynchronous task of updating user profile
    private class UpdateProfileTask extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> mContext;

        public UpdateProfileTask(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        /**
         * Disables submit and shows the progress dialog that later steps update and exit() hides.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            submitBtn.setEnabled(false);
            showProgressDialog(false, getString(R.string.updating_profile));
        }

        @Override
        protected Void doInBackground(String... params) {

            // A vCard holding only the first name is saved over the current XMPP connection. Any
            // error is ignored, so the server profile request below still runs.
            try {
                // Establish connection
                connection = xmppClient.getXMPPConnection();

                final VCard vCard = new VCard();
                vCard.setFirstName(profile.getFirstName());

                final VCardManager vCardManager = VCardManager.getInstanceFor(connection);
                vCardManager.saveVCard(vCard);
            } catch (Exception e) {
                // Ignored
            }

            updateProfile(profile);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }

    /**
     * Handles the location retry dialog: positive retries the post, and other choices finish
     * registration.
     */
    private class NewPostOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            if (which == DialogInterface.BUTTON_POSITIVE) {
                addNeighborPost();
            } else {
                exit();
            }
        }
    }


    /**
     * Static, so it holds no implicit reference to the activity. The response handler is kept
     * weakly, while the context passed in is kept strongly.
     */
    private static class NewPostTask extends AsyncTask<Void, Void, Void> {

        private String categoryId;
        private List<String> images;
        private final String heading;
        private final String description;
        private final double amount;
        private final double longitude;
        private final double latitude;
        private final double approxLatitude;
        private final double approxLongitude;
        private final String city;
        private final String country;
        private final String state;
        private final String currency;
        private final String keywords;
        private final String postId;
        private final String parentCategoryId;
        private final boolean showActualLocation;
        private final boolean update;
        private final Context context;
        private final WeakReference<HandleServerResponse> wHandleServerresponse;

        NewPostTask(final Context context, final String categoryId, final List<String> images,
                    final String heading, final String description,
                    final double amount, final double longitude, final double latitude,
                    final double approxLatitude, final double approxLongitude,
                    final String city, final String country,
                    final String state, final String currency,
                    final String keywords, final String postId,
                    final String parentCategoryId,
                    final boolean showActualLocation, final boolean update, final HandleServerResponse wHandleServerresponse) {
            this.context = context;
            this.categoryId = categoryId;
            this.images = images;
            this.heading = heading;
            this.description = description;
            this.amount = amount;
            this.longitude = longitude;
            this.latitude = latitude;
            this.approxLatitude = approxLatitude;
            this.approxLongitude = approxLongitude;
            this.city = city;
            this.country = country;
            this.state = state;
            this.currency = currency;
            this.keywords = keywords;
            this.postId = postId;
            this.parentCategoryId = parentCategoryId;
            this.showActualLocation = showActualLocation;
            this.update = update;
            this.wHandleServerresponse = new WeakReference<>(wHandleServerresponse);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Void doInBackground(final Void... params) {

            // May be null if the handler has been released; it is passed on as it is.
            HandleServerResponse handleServerResponse = wHandleServerresponse.get();
            new NewPostBAL(context, handleServerResponse).postServerRequest(
                    categoryId, images,
                    heading, description,
                    amount, longitude, latitude,
                    approxLongitude, approxLatitude,
                    city, country, state,
                    currency, keywords, postId,
                    parentCategoryId, showActualLocation, update);

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Used for both the GPS and network requests. The first fix from either one is handled, and
     * then both listeners are removed.
     */
    private class NetworkLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {

            lastLocationFound(loc);

            if (LocationUtility.checkSelfPermission()) {
                locationManager.removeUpdates(locationListenerNetwork);
                locationManager.removeUpdates(locationListenerGps);
            }
        }

        @Override
        public void onProviderDisabled(String arg0) {

        }

        @Override
        public void onProviderEnabled(String arg0) {

        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {

        }
    }

    /**
     * Positive opens the app details settings for a result, which retries the post on
     * return. Any other choice finishes registration.
     */
    private class SettingsOnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            if( which==DialogInterface.BUTTON_POSITIVE )  {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, PermissionJustificationActivity.REQUEST_CODE_APPLICATION_DETAILS_SETTINGS);

            } else {
                exit();
            }
        }
    }
}
