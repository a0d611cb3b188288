/*
 * Shows the media of one chat window in a grid and lets the user pick several items to delete or
 * forward. onCreateSub reads the chat-window key from the "id" extra, resolves the ChatWindow and
 * its source JID, and then showMedia fills the adapter. The right bar button switches to
 * multi-pick edit mode, and toggleMediaSelection turns the bottom toolbar on or off by selection
 * count. Back leaves edit mode first and closes the screen only from browse mode. Forwarding takes
 * two steps: NewChatActivity returns a contact, then the picked media go to ImageAddingActivity.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.adpaters.MediaGalleryAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.ImageViewerBottomBar;
import com.synozo.android.utils.LogUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageGalleryEditActivity extends QuickActionBarActivity implements ImageViewerBottomBar, MediaGalleryAdapter.MediaGalleryAdapterCallback {

    private ChatWindow chatWindow;

    private GridView mediaGallery;
    private TextView actionBarTitle;
    private Button leftButton;
    private Button rightButton;
    private ImageButton bottomDeleteButton;
    private ImageButton bottomDownloadButton;
    private ImageButton bottomForwardButton;
    private MediaGalleryAdapter galleryAdapter;
    /**
     * False while the grid is browse-only; true after the right button turns on multiple pick, and
     * back resets it to false before the screen can close.
     */
    private boolean editMode;
    private String jitid;
    private String name;
    private Handler handler;
    private Media media;
    private Thread mediaThread;
    /**
     * Source JID of the chat window, passed to NewChatActivity as FORWARD_TO_JID; it stays null
     * when no chat window is found.
     */
    private String sourceJid;
    /**
     * Extras for ImageAddingActivity, filled in onActivityResult; because it is a field, a later
     * fill overwrites the same two keys.
     */
    private Map<String, Serializable> dataToSendToAddMoreIntent = new HashMap<String, Serializable>();

    public ImageGalleryEditActivity () {
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.image_gallery_edit_layout);

        initViews();

        if (getIntent() != null) {
            // The "id" extra must hold a HashMap of strings; only its JITID_VALUE entry is read,
            // and without it jitid stays null for the chat-window lookup.
            HashMap<String, String> bundle = (HashMap) getIntent().getSerializableExtra("id");
            if (bundle.containsKey("JITID_VALUE")) {
                jitid = bundle.get("JITID_VALUE");
            }

            // Looks up the in-memory chat window for this key; when it is null the source JID
            // stays unset and showMedia adds nothing.
            this.chatWindow = ApplicationStateData.getInstance().getChatWindow(jitid);

            if (chatWindow != null) {
                sourceJid = this.chatWindow.getSourceJid();
            }
            setActionBarTitle(getString(R.string.media));
            showMedia();
        }

    }

    private void initViews() {
        bottomDeleteButton = (ImageButton) findViewById(R.id.bottomDeleteButton);
        bottomDownloadButton = (ImageButton) findViewById(R.id.bottomDownloadButton);
        bottomForwardButton = (ImageButton) findViewById(R.id.bottomForwardButton);

        mediaGallery = (GridView) findViewById(R.id.mediaGallery);
        // The adapter starts in single-pick mode with the forward-image flag; multiple pick is
        // switched on only by rightButtonEvent.
        galleryAdapter = new MediaGalleryAdapter(this, ImageLoaderUtils.getImageLoader(this));
        galleryAdapter.setFlag(ImageViewerActivity.ACTION_FORWARD_IMAGE);
        galleryAdapter.setCallback(this);
        galleryAdapter.setMultiplePick(false);
        mediaGallery.setDrawSelectorOnTop(true);
        mediaGallery.setChoiceMode(GridView.CHOICE_MODE_NONE);
        mediaGallery.setAdapter(galleryAdapter);

        // Handler bound to the thread running initViews; showMedia posts the adapter fill onto it
        // so the adapter is changed on that thread.
        handler = new Handler();

        mediaGallery.setOnScrollListener(ImageLoaderUtils.getPauseOnScrollListener(this));

        editMode = false;

        // The toolbar starts disabled because nothing is picked yet.
        disableBottomToolBar();
    }

    /**
     * Builds a list of device images from the MediaStore external files table, newest ID first.
     * Rows come sorted by _ID ascending and are then reversed, so IDs 3, 7, 9 return as 9, 7, 3.
     * Each Media gets the row ID and the DATA path as its relative path; with this selection every
     * row is an image and so gets PHOTO. If the query throws, the error is logged and the items
     * read so far are returned; no rows gives an empty list.
     */
    private ArrayList<Media> getGalleryItems() {

        ArrayList<Media> media = new ArrayList<Media>();

        String column_id = MediaStore.Files.FileColumns._ID;
        String column_file_path = MediaStore.Files.FileColumns.DATA;
        String column_media_type = MediaStore.Files.FileColumns.MEDIA_TYPE;

        // this query fetches images only; the file type is taken from the MEDIA_TYPE attribute.
        String query = MediaStore.Files.FileColumns.MEDIA_TYPE + "="
                + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

        try {
            Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), null, query, null,
                    column_id);

            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Media m = new Media();

                    int idx = cursor.getColumnIndex(column_file_path);
                    int idIndex = cursor.getColumnIndex(column_id);
                    int mediaType = cursor.getColumnIndex(column_media_type);

                    m.setId(cursor.getInt(idIndex));
                    m.setRelativePath(cursor.getString(idx));

                    if(cursor.getInt(mediaType) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO){
                        m.setFileType(Media.FileTypes.VIDEO);
                    }else {
                        m.setFileType(Media.FileTypes.PHOTO);
                    }

                    media.add(m);
                }

                cursor.close();
            }
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        }

        Collections.reverse(media);
        return (media);
    }

    /**
     * Besides setting the title it looks up the left and right bar buttons, so it must run before
     * rightButtonEvent or onBackNavigation use them; onCreateSub calls it only when an intent is
     * present.
     */
    @Override
    public void setActionBarTitle(String title) {
        actionBarTitle = (TextView) findViewById(R.id.titleTextBar);

        actionBarTitle.setText(title);

        leftButton = (Button) findViewById(R.id.leftButtonBar);
        rightButton = (Button) findViewById(R.id.rightButtonTextBar);

        rightButton.setText(getString(R.string.media_gallery_select));
    }

    @Override
    public void leftButtonEvent(View view) {
        onBackNavigation();
    }

    @Override
    public void rightButtonEvent(View view) {
        // Acts only from browse mode; in edit mode the right button is hidden and the cross icon
        // on the left button leads back out through onBackNavigation.
        if (!editMode) {
            leftButton.setBackgroundResource(R.drawable.cross_top_icon);
            rightButton.setVisibility(View.INVISIBLE);

            // Edit mode starts with nothing picked, so the toolbar stays disabled until a
            // selection count above zero arrives.
            disableBottomToolBar();

            mediaGallery.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            galleryAdapter.setMultiplePick(true);
            galleryAdapter.notifyDataSetChanged();

            editMode = true;
        }
    }

    @Override
    public void onBackPressed() {
        onBackNavigation();
    }

    /**
     * In edit mode, back restores browse mode: icons, single pick, cleared selection and a
     * disabled toolbar through a zero count. Only in browse mode does it close the activity.
     */
    private void onBackNavigation() {
        if (editMode) {
            leftButton.setBackgroundResource(R.drawable.nav_backbtn_white);
            rightButton.setVisibility(View.VISIBLE);

            mediaGallery.setChoiceMode(GridView.CHOICE_MODE_NONE);
            galleryAdapter.setMultiplePick(false);
            // Selection is cleared before the refresh so a later edit session starts empty and
            // getSelected holds no leftover items.
            galleryAdapter.selectAll(false);
            galleryAdapter.notifyDataSetChanged();

            toggleMediaSelection(0);
            editMode = false;
        } else {
            ApplicationStateManagementUtility.finishActivity(this);
        }
    }

    @Override protected void onNewReceiver(Context context, Intent intent) {
    }

    @Override protected void onUpdateReceiver(Context context, Intent intent) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_info, menu);
        return true;
    }

    /**
     * Starts a new thread that only posts a Runnable to handler, so getAllMedia and addAll run on
     * the handler's thread. With no chat window nothing is added and the grid stays empty.
     */
    private void showMedia() {
        mediaThread = new Thread() {
            public void run() {
                Looper.prepare();
                handler.post(new Runnable() {
                    public void run() {
                        if (chatWindow != null) {
                            galleryAdapter.addAll(RenvetoManager.getAllMedia(chatWindow.getChatWindowId()));
                        }
                    }
                });
                Looper.myLooper().quit();
                Looper.loop();
            }
        };
        mediaThread.start();
    }

    @Override
    public void delete(View view) {
        // Nothing is deleted until the user confirms in the dialog handled by
        // DeleteOnClickListener.
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, getText(R.string.MEDIA_DELETE_CONFIRMATION).toString(),new DeleteOnClickListener());
    }

    private class DeleteOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Only the positive button acts. For each picked item, the chat message is looked up
            // by the media's chatId and removed before the media row, and the screen then closes
            // with RESULT_OK.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // delete the media also.
                RenvetoMessage msg = null;
                for (Media media : galleryAdapter.getSelected()) {
                    // Each message is looked up by its media's chatId; a null result skips the
                    // message delete, but the media row is still removed.
                    msg = DBAdapter.getInstance().getChat(media.getChatId());
                    if (msg != null) {
                        DBAdapter.getInstance().delete(msg);
                    }
                    DBAdapter.getInstance().delete(media);
                }

                Intent result = new Intent();
                Intent i = new Intent("com.synozo.media.delete");
                i.putExtra("wivaMessage", msg);
                // The result Intent carries no extras, so the caller learns only RESULT_OK.
                setResult(RESULT_OK, result);
                ApplicationStateManagementUtility.finishActivity(ImageGalleryEditActivity.this);
            }
        }
    }

    /**
     * Any count above zero enables all three bottom buttons, and zero or less disables them; for
     * example 2 enables and 0 disables.
     */
    public void toggleMediaSelection(int noOfsliectedItems) {
        if (noOfsliectedItems > 0) {
            enableBottomToolBar();
        } else {
            disableBottomToolBar();
        }
    }

    /**
     * Delete, download and forward are switched together; no button keeps its own state.
     */
    public void disableBottomToolBar(){
        bottomDeleteButton.setEnabled(false);
        bottomDownloadButton.setEnabled(false);
        bottomForwardButton.setEnabled(false);
    }

    public void enableBottomToolBar(){
        bottomDeleteButton.setEnabled(true);
        bottomDownloadButton.setEnabled(true);
        bottomForwardButton.setEnabled(true);
    }

    @Override public void send(View view) {

    }

    /**
     * Opens NewChatActivity to choose a contact, passing this chat's source JID; the reply comes
     * back in onActivityResult under REQUEST_CODE_FORWARDTO_CONTACT.
     */
    @Override public void forward(View view) {
        final Intent responseIntent = new Intent(this, NewChatActivity.class);
        responseIntent.putExtra("FORWARD_TO_JID", sourceJid);

        startActivityForResult(responseIntent, ImageViewerActivity.REQUEST_CODE_FORWARDTO_CONTACT);
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful contact pick continues: the returned FORWARD_TO_JID and the current
        // adapter selection go to ImageAddingActivity with ACTION_FORWARD_TO_CONTACT, and this
        // screen finishes. Any other result is just passed to the superclass.
        if(resultCode == RESULT_OK && requestCode == ImageViewerActivity.REQUEST_CODE_FORWARDTO_CONTACT){
            dataToSendToAddMoreIntent.put("FORWARD_TO_JID", data.getSerializableExtra("FORWARD_TO_JID"));
            dataToSendToAddMoreIntent.put(ImageViewerActivity.SELECTED_MEDIA_RECEIVED_KEY, galleryAdapter.getSelected());

            ApplicationStateManagementUtility.launchActivity(this, ImageAddingActivity.class, dataToSendToAddMoreIntent, ImageViewerActivity.ACTION_FORWARD_TO_CONTACT);
            this.finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Download and more only show a short centred toast.
     */
    @Override public void download(View view) {
        AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, "download ...");
    }

    @Override public void more(View view) {
        AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, "more ...");
    }

    @Override public void cancel(View view) {

    }

    @Override public void edit(View view) {

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Every intent started for a result also carries its request code as the "requestCode"
        // extra, so the started activity can read which request it serves.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // The media thread is interrupted if it was started; onCreateSub without an intent leaves
        // it null.
        if (mediaThread != null) {
            mediaThread.interrupt();
        }
    }
}
