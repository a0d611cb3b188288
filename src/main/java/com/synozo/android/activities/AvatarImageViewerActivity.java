/*
 * Shows the user's own profile picture full screen and lets the user replace, edit, delete or
 * forward it. initViews reads the opened Media and an optional forward JID from the launching
 * intent, then loads the profile from the local database. It shows either a generated contact
 * thumbnail or the image file. New pictures come back through onActivityResult from the camera,
 * gallery, crop and edit screens. Camera, successful crop and edit results end by saving the
 * profile locally, posting it to the server and uploading the avatar with a presence update. A
 * broadcast receiver, registered in onCreateSub and unregistered in onDestroy, redraws the picture
 * when a download for the same chat window finishes, and tapping the image toggles immersive
 * full-screen mode, which a system UI listener mirrors onto the toolbars.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Of the bottom-bar actions, only delete, forward and edit do work here; the server-response
 * callbacks and the remaining actions have empty bodies.
 */
public class AvatarImageViewerActivity extends PhotoEditingActionBarActivity implements HandleServerResponse,
        ImageViewerBottomBar, ImageViewerAdapter.ImageViewerAdapterCallback {
    private View topToolbar;
    private View bottomToolbar;
    private TouchImageView imageViewer;
    private ChatWindow chatWindow;
    private TextView actionBarTitle;
    private Profile profile;
    /**
     * True after switchScreenMode has hidden the system bars; the visibility listener resets it to
     * false when the bars come back.
     */
    private boolean fullScreen;
    /**
     * Adapter for view page.
     */
    private ImageViewerAdapter adapter;
    /**
     * Media opened by the user.
     */
    private Media media;

    /**
     * Edited media returned from the image editing screen.
     */
    private Media editedImage;

    /**
     * Extra key for the Media to show; it is also used to pass that media on to
     * ImageAddingActivity when forwarding.
     */
    public static final String MEDIA_RECEIVED_KEY = "returnedMedia";
    public static final String SELECTED_MEDIA_RECEIVED_KEY = "returnedMediaList";
    public static final String MEDIA_SENT_BACK_KEY = "sendBackMedia";
    public static final String MEDIA_USER_NAME = "mediaUserName";

    public static final String MEDIA_TO_SEND_KEY = "mediaToSend";

    public static final String ACTION_VIEW_IMAGE = "actionViewImage";
    public static final String ACTION_FORWARD_IMAGE = "actionforwardImage";
    /**
     * Action passed to ImageAddingActivity once a contact has been picked for forwarding.
     */
    public static final String ACTION_FORWARD_TO_CONTACT = "actionforwardToContact";

    public static final int REQUEST_CODE_ADD_FROM_GALLERY = 36000;
    public static final int REQUEST_CODE_RECEIVE_FROM_GALLERY = 37000;
    /**
     * Used by forward() and matched in onActivityResult to handle the picked contact.
     */
    public static final int REQUEST_CODE_FORWARDTO_CONTACT = 38000;
    public static final int REQUEST_CODE_IMAGE_VIEW = 39000;

    /**
     * Decor view whose system UI flags drive full-screen mode; initViews assigns it before any
     * toggle can happen.
     */
    private View mDecorView;

    /**
     * Selected media list maintained by user.
     */
    private ArrayList<Media> selectedMediaList = new ArrayList<Media>();
    /**
     * Selected media.
     */
    private Media selecteMedia;

    /**
     * JID of contact to open FORWARDTO contact screen.
     */
    private String sourceJid;
    /**
     * Map of paramters to send to ImageAddingActivity
     */
    private Map<String, Serializable> dataToSendToAddMoreIntent = new HashMap<String, Serializable>();

    /**
     * Listens for "ACTION_PIC_DOWNLOADED"; it is registered in onCreateSub and must be
     * unregistered in onDestroy.
     */
    private BroadcastReceiver picDownloadReceiver;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        // Only RESULT_OK results are handled here, but every result, canceled ones included, still
        // reaches the superclass call at the end.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // photo taken with the camera
                case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
                    // The camera is marked closed in the message service before the photo is
                    // handled.
                    WivaMessageService.setCameraOpen(false);
                    if (resultCode == Activity.RESULT_OK) {
                        // With no returned intent or no data URI, the last photo taken is sent to
                        // cropping. A data URI without extras is used directly as the avatar and
                        // uploaded without cropping. If both data and extras are present, nothing
                        // happens.
                        if (returnedIntent == null
                                || (returnedIntent != null && returnedIntent.getData() == null)) {
                            CroppingUtils.beginCrop(AvatarImageViewerActivity.this, getUriOfLastPhotoTaken(), null);
                        } else if (returnedIntent.getExtras() == null) {
                            setAvatar(returnedIntent.getData().getPath());
                            profile.setDisplayPictureUrl(returnedIntent.getData().getPath());
                            updateProfile(profile);
                            updateAvatar(returnedIntent.getData().getPath());
                        }
                    }
                    break;

                // result of the cropping screen
                case CroppingUtils.REQUEST_CODE_CROP:
                    // handleCrop receives the image viewer to update. The profile is saved and the
                    // avatar uploaded only if a result URI is available afterwards.
                    CroppingUtils.handleCrop(AvatarImageViewerActivity.this, resultCode, returnedIntent, imageViewer);
                    if(getUriOfOnActivityResult() !=null) {
                        profile.setDisplayPictureUrl(getUriOfOnActivityResult().getPath());
                        updateProfile(profile);
                        updateAvatar();
                    }
                    break;

                // photo picked from the gallery
                case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_STORAGE:
                    if (resultCode == Activity.RESULT_OK) {
                        // The content URI is resolved through the media store to a file path, and
                        // that file goes to cropping. If no row is found, the URI's own path is
                        // only displayed, with no profile save and no upload.
                        Cursor mediaStoreCursor = ImageUtility.getMediaStoreCursor(AvatarImageViewerActivity.this, returnedIntent.getData());
                        if (mediaStoreCursor != null && mediaStoreCursor.moveToFirst()) {
                            String path = mediaStoreCursor.getString(mediaStoreCursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            CroppingUtils.beginCrop(AvatarImageViewerActivity.this,
                                    Uri.fromFile(new File(path)), null);
                            // The cursor is closed on both branches, including when it exists but
                            // has no first row.
                            mediaStoreCursor.close();
                        } else {
                            if (mediaStoreCursor != null) {
                                mediaStoreCursor.close();
                            }
                            setAvatar(returnedIntent.getData().getPath());
                        }
                    }
                    break;

                case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
                    if (resultCode == Activity.RESULT_OK) {
                        // Permissions are requested again only after the user confirms the
                        // justification screen.
                        RenvetoManager.requestPermissions(this, 114);
                    }
                    break;

                case REQUEST_CODE_FORWARDTO_CONTACT:
                    // The JID picked on the contact screen is combined with the current media into
                    // the extras for ImageAddingActivity. That activity is launched with the
                    // forward-to-contact action, and this viewer then finishes.
                    dataToSendToAddMoreIntent.put("FORWARD_TO_JID", returnedIntent
                            .getSerializableExtra("FORWARD_TO_JID"));
                    dataToSendToAddMoreIntent.put(MEDIA_RECEIVED_KEY, media);
                    ApplicationStateManagementUtility.launchActivity(this, ImageAddingActivity.class,
                            dataToSendToAddMoreIntent, ACTION_FORWARD_TO_CONTACT);
                    finish();
                    break;
                // image returned from the editing screen
                case ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT:
                    // The request code matches the one used in edit().
                    setEditedImage((Media) returnedIntent.getSerializableExtra("editedMediaItem"));
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }

    /**
     * Saves the profile locally and posts it to the server.
     * @param profile
     */
    public void updateProfile(Profile profile){
        // The local insert happens before the server post. The post carries only the name, gender
        // and birth date; the picture itself goes up separately through updateAvatar.
        DBAdapter.getInstance().insertLocalProfile(profile);
        new ProfileBAL(this, this).postServerRequest(profile.getFirstName(),
                profile.getLastName(), profile.getGender(), profile.getDateOfBirth());
    }

    /**
     * Updates avatar with new changed avatar
     */
    public void updateAvatar(){
        // Uses the path of the crop result URI. The caller must make sure that URI is not null, as
        // the crop branch checks before calling.
        String avatarPath = getUriOfOnActivityResult().getPath();
        LogUtility.error(TAG,"avatarPath: " + avatarPath);
        // The result of uploadAvatar is passed straight into the presence update.
        RenvetoManager.sendUpdatePresence(ImageUtility.uploadAvatar(this,avatarPath, this));
    }

    public void updateAvatar(String avatarPath){
        // Same upload with an explicit path; the camera and edit paths use this overload.
        RenvetoManager.sendUpdatePresence(ImageUtility.uploadAvatar(this,avatarPath, this));
    }

    private void setAvatar(String filePath) {
        Drawable drawable;
        // Builds a round thumbnail sized by profile_thumb_round_size. This dereferences profile
        // and chatWindow, so both must be set.
        int profileImageSize = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
        String firstName = profile.getFirstName();
        long chatWindowId = chatWindow.getChatWindowId();
        // An empty path selects the overload without a file, which falls back to single_profile
        // and the first name; delete and the download receiver pass "" to get this.
        if (filePath.isEmpty()) {
            drawable = UIUtility.loadContactPhotoThumbnail(this, chatWindowId, R.drawable.single_profile,
                    firstName, profileImageSize, null);

        } else {
            drawable = UIUtility.loadContactPhotoThumbnail(this, chatWindowId,
                    filePath, R.drawable.single_profile,
                    firstName, profileImageSize, null);
        }
        imageViewer.setImageDrawable(drawable);
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up its views. The receiver is registered
        // first so a download finishing right after the request is still caught.
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.activity_avatar_image_viewer);
        picDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts only to broadcasts whose CHAT_WINDOW_ID equals this viewer's chat window;
                // hasExtra already rules out the -1 default.
                if(null!=intent && intent.hasExtra("CHAT_WINDOW_ID")
                        && chatWindow.getChatWindowId() == intent.getLongExtra("CHAT_WINDOW_ID",-1)){
                    setAvatar("");
                }
            }
        };
        registerReceiver(picDownloadReceiver, new IntentFilter("ACTION_PIC_DOWNLOADED"));
        initViews();
        // Refreshing from the server needs a chat window, which exists only when a FORWARD_TO_JID
        // extra was given, and is skipped for window id 1.
        if(chatWindow!=null && chatWindow.getChatWindowId()!=1L) {
            downloadPicFromServer();
        }
    }

    private void initViews() {
        topToolbar = findViewById(R.id.topToolbar);
        bottomToolbar = findViewById(R.id.bottomToolbar);
        actionBarTitle = (TextView) findViewById(R.id.titleText);
        imageViewer = (TouchImageView) findViewById(R.id.imageViewer);
        // Requires an extras bundle that contains MEDIA_RECEIVED_KEY, because media is
        // dereferenced just below.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey(MEDIA_RECEIVED_KEY)) {
            media = (Media) bundle.getSerializable(MEDIA_RECEIVED_KEY);
        }
        if(bundle.containsKey("FORWARD_TO_JID")) {
            sourceJid = bundle.getString("FORWARD_TO_JID");
            chatWindow =  ApplicationStateData.getInstance().getChatWindow(sourceJid);
        }
        media.setSelected(true);

        /**
         * Extra light interface methods for full screen and immersive mode
         */
        mDecorView = getWindow().getDecorView();
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // When the fullscreen flag is cleared, for example by the user swiping the bars
                // back, the stable layout is restored and the flag reset so the next tap hides the
                // bars again, and the toolbars are shown. When the flag is set, the toolbars are
                // hidden.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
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
        // The profile may be null, in which case the title stays "".
        profile = DBAdapter.getInstance().getProfile();
        String title = "";
        if(profile!=null){
            title = profile.getFirstName();
        }
        setActionBarTitle(title);

        fullScreen = false;
        if(media.getRelativePath() == null || media.getRelativePath().isEmpty()){
            int profileImageSize = getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
            Drawable drawable = UIUtility.loadContactPhotoThumbnail(this, chatWindow.getChatWindowId(), R.drawable
                    .single_profile, title, profileImageSize, chatWindow.getColor());
            imageViewer.setImageDrawable(drawable);
        }
        else {
            ImageLoaderUtils.getImageLoader(this).displayImage("file://" + media.getRelativePath(),
                    imageViewer, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    imageViewer.setImageResource(R.color.profile_black_color);
                    super.onLoadingStarted(imageUri, view);
                }
            });
        }
    }

    private void downloadPicFromServer(){
        // Passes the chat window's JID, the avatar server URL derived from that JID, and the
        // window id.
        ImageUtility.saveAvatarFromServerUrl(getApplicationContext(), chatWindow.getSourceJid(),
                ImageUtility.getAvatarServerUrl(chatWindow.getSourceJid()), chatWindow.getChatWindowId());
    }

    /**
     * Called on clicking of media.
     */
    private void switchScreenMode() {
        // The system UI is changed before the flag flips, so the test reads the old state; the
        // adapter is then notified of the change.
        if (fullScreen) {
            showSystemUI();
        } else {
            hideSystemUI();
        }
        fullScreen = !fullScreen;
        adapter.notifyDataSetChanged();
    }

    /**
     * Used to hide system ui
     */
    private void hideSystemUI() {
        // The immersive flag keeps the bars hidden until the user swipes from an edge, which
        // clears the fullscreen flag and triggers the visibility listener.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /**
     * Used to display system ui
     */
    private void showSystemUI() {
        // Keeping only LAYOUT_STABLE clears the hide flags, so the bars return without the layout
        // resizing.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    /**
     * Sets the current media to the adapter item at the given position.
     * 
     * @param position
     *            position of current media.
     */
    private void resetMedia(int position) {
        // Position indexes into the adapter's items.
        this.media = adapter.getItem(position);
    }

    @Override
    public void imageLoadFailed(int position, View view) {
    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {
    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object optionalData) {
    }

    @Override
    public void onSuccessResult(BaseResponse result, Object optionalData) {
    }

    @Override
    public void setActionBarTitle(String title) {
        // Each call also restyles the right button with the menu_black background.
        actionBarTitle.setText(title);
        Button rightButton = ((Button) findViewById(R.id.rightButton));
        rightButton.setBackgroundResource(R.drawable.menu_black);
    }

    @Override
    public void send(View view) {
    }

    @Override
    public void cancel(View view) {
    }

    @Override
    public void delete(View view) {
        // The actual deletion runs in DeleteOnClickListener after the user confirms.
        AlertDialogAndNotificationUtility.showConfirmationDialog(this,
                getText(R.string.PROFILE_PHOTO_DELETE_CONFIRMATION).toString(), new DeleteOnClickListener());
    }

    private class DeleteOnClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button acts. It deletes the file at the media path if it exists,
            // clears the picture URL, saves the profile locally only (no server post or upload),
            // and falls back to the default thumbnail.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (media.getRelativePath() != null) {
                    File file = new File(media.getRelativePath());
                    if(file.exists()){
                        file.delete();
                    }
                }
                profile.setDisplayPictureUrl("");
                DBAdapter.getInstance().insertLocalProfile(profile);
                setAvatar("");
            }
        }
    }

    @Override
    public void more(View view) {

    }

    @Override
    public void forward(View view) {
        // The contact picker returns under REQUEST_CODE_FORWARDTO_CONTACT. The overridden
        // startActivityForResult also adds the request code as an extra.
        Intent intent = new Intent(this, NewChatActivity.class);
        intent.putExtra("FORWARD_TO_JID", sourceJid);
        startActivityForResult(intent, REQUEST_CODE_FORWARDTO_CONTACT);
    }

    @Override
    public void rowClicked(int position, View view) {
        switchScreenMode();
    }

    @Override
    public void download(View view) {

    }

    public void setEditedImage(Media editedImage) {
        this.editedImage = editedImage;
        // Follows the same order as the camera path: set the URL, display, save and post the
        // profile, then upload the avatar.
        profile.setDisplayPictureUrl(editedImage.getRelativePath());
        setAvatar(editedImage.getRelativePath());
        updateProfile(profile);
        updateAvatar(editedImage.getRelativePath());
    }

    /**
     * This method called on right button event
     */
    @Override
    public void rightButtonEvent(View view) {
        super.rightButtonEvent(view);
    }


    private void openCamera() {
        // Opens the shared choose-picture dialog.
        AlertDialogAndNotificationUtility.openChoosePictureDialog(this, false);
    }

    @Override
    public void edit(View v) {
        // Sends the current media to the editor under REQUEST_CODE_MEDIA_TO_EDIT; the edited item
        // comes back in onActivityResult.
        ApplicationStateManagementUtility.launchActivityForResult(this, ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT,
                ImageEditingActivityNew.class, media);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Each launch made through this activity carries its own request code as the "requestCode"
        // extra.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is unregistered after super.onDestroy; the null check covers a destroy that
        // happens before onCreateSub registered it.
        if(picDownloadReceiver !=null){
            unregisterReceiver(picDownloadReceiver);
        }
    }
}
