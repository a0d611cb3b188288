/*
 * Pages through every media item of one chat window that shares the file type of the item passed
 * in, and offers delete, forward and a jump to the grid editor. initViews loads the list from
 * DBAdapter, re-roots each item's paths in local folders, sets up the ViewPager and starts on the
 * passed item. Page changes go through onPageSelected to resetMedia, which keeps media, the
 * position title and the previous and next buttons in step. Tapping a photo toggles immersive full
 * screen, and a decor-view listener shows or hides both toolbars as the system bars change.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.Media;
import com.synozo.android.customimageviews.ExtendedViewPager;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.ImageViewerBottomBar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class ImageViewerActivity extends QuickActionBarActivity implements ImageViewerBottomBar, ImageViewerAdapter.ImageViewerAdapterCallback {

    /**
     * Extra keys and action names shared with the gallery, adding and editing screens.
     */
    public static final String MEDIA_RECEIVED_KEY = "returnedMedia";
    public static final String SELECTED_MEDIA_RECEIVED_KEY = "returnedMediaList";
    public static final String MEDIA_TO_SEND_KEY = "mediaToSend";
    public static final String MEDIA_SENT_BACK_KEY = "sendBackMedia";
    public static final String MEDIA_USER_NAME = "mediaUserName";
    public static final String ACTION_FORWARD_IMAGE = "actionforwardImage";
    public static final String ACTION_FORWARD_TO_CONTACT = "actionforwardToContact";
    public static final String ACTION_VIEW_IMAGE = "actionViewImage";

    /**
     * REQUEST_CODE_FORWARDTO_CONTACT is the code that onActivityResult here and in
     * ImageGalleryEditActivity acts on.
     */
    public static final int REQUEST_CODE_FORWARDTO_CONTACT = 38000;

    public static final int REQUEST_CODE_ADD_FROM_GALLERY = 36000;
    public static final int REQUEST_CODE_RECEIVE_FROM_GALLERY = 37000;
    public static final int REQUEST_CODE_IMAGE_VIEW = 39000;

    private TextView actionBarTitle;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private ExtendedViewPager mPager;
    private ImageViewerAdapter adapter;
    /**
     * All media of the current chat window and type; the pager, the title count and the
     * next-button limit all read this list.
     */
    private ArrayList<Media> selectedMediaList = new ArrayList<Media>();
    private Map<String, Serializable> dataToSendToAddMoreIntent = new HashMap<String, Serializable>();
    /**
     * The item on screen: set from the intent, replaced by resetMedia on each page change, and
     * used by delete, forward and imageLoadFailed.
     */
    private Media media;
    private Media selecteMedia;

    private ImageButton bottomDeleteButton;
    private ImageButton bottomDownloadButton;
    private ImageButton bottomForwardButton;
    /**
     * The three buttons that disableOptions and enableOptions switch together.
     */
    private ImageButton[] bottomOptions;

    private View mDecorView;
    /**
     * True while hideSystemUI is in effect; flipped by switchScreenMode and cleared when the
     * system bars come back.
     */
    private boolean fullScreen;
    private String sourceJid;
    private View topToolbar;
    private View bottomToolbar;
    /**
     * Pixel heights read in setSystemBarsHeight; they stay 0 when the framework dimension is not
     * found.
     */
    private int navigationBarHeight;
    private int titleBarHeight;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        initViews();
    }

    private void initViews() {

        // read the status bar and navigation bar heights so the toolbars can be offset by them
        setSystemBarsHeight();

        topToolbar = findViewById(R.id.topToolbar);
        bottomToolbar = findViewById(R.id.bottomToolbar);

        bottomDeleteButton = (ImageButton) findViewById(R.id.bottomDeleteButton);
        bottomDownloadButton = (ImageButton) findViewById(R.id.bottomDownloadButton);
        bottomForwardButton = (ImageButton) findViewById(R.id.bottomForwardButton);

        bottomOptions = new ImageButton[] { bottomDeleteButton, bottomDownloadButton, bottomForwardButton };

        actionBarTitle = (TextView) findViewById(R.id.titleText);

        //set top margin of the height of the status bar
        RelativeLayout.LayoutParams relTopParam = (RelativeLayout.LayoutParams) topToolbar.getLayoutParams();
        // The toolbars are pushed in by the bar heights because the layout flags let content draw
        // behind the status and navigation bars.
        relTopParam.setMargins(0, titleBarHeight, 0, 0);
        topToolbar.setLayoutParams(relTopParam);

        //set bottom margin of the height of the navigation bar
        RelativeLayout.LayoutParams relBottomParam = (RelativeLayout.LayoutParams) bottomToolbar.getLayoutParams();
        relBottomParam.setMargins(0, 0, 0, navigationBarHeight);
        bottomToolbar.setLayoutParams(relBottomParam);

        mPager = (ExtendedViewPager) findViewById(R.id.pager);

        previousButton = (ImageButton) findViewById(R.id.btnPrevious);
        nextButton = (ImageButton) findViewById(R.id.btnNext);

        // These starting states fit the first page; resetMedia corrects them once a page is
        // selected.
        previousButton.setEnabled(false);
        nextButton.setEnabled(true);

        previousButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Changing the item makes the pager call onPageSelected, which updates title and
                // buttons; the buttons are disabled at the ends, which keeps the index in range.
                int index = mPager.getCurrentItem();
                mPager.setCurrentItem(index - 1);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int index = mPager.getCurrentItem();
                mPager.setCurrentItem(index + 1);
            }
        });

        // MEDIA_RECEIVED_KEY is required, since media is dereferenced right below.
        Bundle bundle = getIntent().getExtras();
        if (bundle.containsKey(MEDIA_RECEIVED_KEY)) {
            media = (Media) bundle.getSerializable(MEDIA_RECEIVED_KEY);
        }

        if (bundle.containsKey("FORWARD_TO_JID")) {
            sourceJid = bundle.getString("FORWARD_TO_JID");
        }
        media.setSelected(true);
        // Loads every media of the same chat window and the same file type, so a photo opens among
        // photos only.
        selectedMediaList = (ArrayList<Media>) DBAdapter.getInstance().getAllMedia(media.getChatWindowId(), media.getFileType());

        for (Media m : selectedMediaList) {
            m.setThumbnailPath(ImageUtility.getMediaThumbnailPath(m));
            // Stored paths are cut to their file name and re-rooted in the local image or video
            // folder by type; a PHOTO at a/b/pic.jpg becomes the image folder, a separator and
            // pic.jpg.
            m.setRelativePath(((m.getFileType().equals(Media.FileTypes.PHOTO)) ? ImageUtility.getImagePath() : ImageUtility.getVideoPath()) + File.separator
                    + FilenameUtils.getName(m.getRelativePath()));
        }

        adapter = new ImageViewerAdapter(this, selectedMediaList);
        adapter.setCallback(this);

        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {
                // A page whose status equals the MISSING ordinal gets an error dialog and dimmed
                // options; any other page re-enables them.
                if(adapter.getItem(arg0).getStatus() == Media.FileStatus.MISSING.ordinal()){
                    AlertDialogAndNotificationUtility.showOKDialog(ImageViewerActivity.this, ImageViewerActivity.this.getString(R.string.media_missing_error));
                    disableOptions();
                }else{
                    enableOptions();
                }
                resetMedia(arg0);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

        // indexOf relies on Media equality to find the passed item in the freshly loaded list.
        mPager.setCurrentItem(selectedMediaList.indexOf(media));

        mPager.getSystemUiVisibility();
        mDecorView = getWindow().getDecorView();

        // Reacts to system bar changes, including the user swiping the bars back in while in
        // immersive mode.
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Visibility bitfield of SYSTEM_UI_FLAG_* flags of currently displayed UI elements. Note that not all SystemUiMode flags
                // may be available on all versions of the OS
                // use bitwise AND to get the 3rd flag, and check if it isn't set - this means status bar is shown
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    // 3rd bit is not set - status bar is visible
                    if (fullScreen) {
                        // If the bars came back during full screen, showSystemUI drops the hide
                        // flags and fullScreen is reset, so the next tap hides them again.
                        showSystemUI();
                        fullScreen = false;
                    }
                    topToolbar.setVisibility(View.VISIBLE);
                    bottomToolbar.setVisibility(View.VISIBLE);
                } else {
                    // 3rd bit is present, meaning that status bar is hidden
                    topToolbar.setVisibility(View.GONE);
                    bottomToolbar.setVisibility(View.GONE);
                }
            }
        });

        setActionBarTitle(selectedMediaList.indexOf(media));
        fullScreen = false;
    }

    /**
     * Called on photo taps; applies the opposite system UI state, flips fullScreen and refreshes
     * the pages so they redraw for the new mode.
     */
    private void switchScreenMode() {
        if (fullScreen) {
            showSystemUI();
        } else {
            hideSystemUI();
        }
        fullScreen = !fullScreen;
        adapter.notifyDataSetChanged();
    }

    private void hideSystemUI() {
        // IMMERSIVE keeps the bars hidden until the user swipes from an edge, which clears
        // FULLSCREEN and reaches the visibility listener.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | // hide nav bar
                View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
                View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void showSystemUI() {
        // The layout flags stay set so content keeps drawing behind the bars and does not shift
        // when they reappear.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    /*
        reset the media to fit with position , it updates the actionbar data and the next and prev buttons.
     */
    private void resetMedia(int position) {
        media = adapter.getItem(position);

        setActionBarTitle(position);

        // With 3 items, position 0 disables previous, position 2 disables next, and position 1
        // enables both.
        if (position > 0)
            previousButton.setEnabled(true);
        else
            previousButton.setEnabled(false);
        if (position < (selectedMediaList.size() - 1))
            nextButton.setEnabled(true);
        else
            nextButton.setEnabled(false);
    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {

    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {

    }

    @Override public void send(View view) {

    }

    @Override public void setActionBarTitle(String title) {
        actionBarTitle.setText(title);
    }

    /**
     * Formats the title with the 1-based position and the list size; index 0 in a list of 4 passes
     * 1 and 4.
     */
    public void setActionBarTitle(int index) {
        setActionBarTitle(String.format(getString(R.string.title_activity_image_viewer), String.valueOf(index + 1),
                String.valueOf(selectedMediaList.size())));
    }

    @Override
    public void delete(View view) {
        AlertDialogAndNotificationUtility.showConfirmationDialog(this,
                getText(R.string.MEDIA_DELETE_CONFIRMATION).toString(), new DeleteOnClickListener());

    }

    /**
     * Same contact-picking flow as the gallery editor, but only the item on screen is forwarded.
     */
    @Override public void forward(View view) {
        final Intent responseIntent = new Intent(this, NewChatActivity.class);
        responseIntent.putExtra("FORWARD_TO_JID", sourceJid);

        startActivityForResult(responseIntent, REQUEST_CODE_FORWARDTO_CONTACT);
    }

    @Override protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // On a successful pick, the returned FORWARD_TO_JID and the current media, a single item
        // rather than a list, go to ImageAddingActivity under MEDIA_RECEIVED_KEY, and this screen
        // finishes.
        if(resultCode == RESULT_OK && requestCode == REQUEST_CODE_FORWARDTO_CONTACT){
            dataToSendToAddMoreIntent.put("FORWARD_TO_JID", data.getSerializableExtra("FORWARD_TO_JID"));
            dataToSendToAddMoreIntent.put(MEDIA_RECEIVED_KEY, media);

            ApplicationStateManagementUtility.launchActivity(this, ImageAddingActivity.class, dataToSendToAddMoreIntent, ACTION_FORWARD_TO_CONTACT);
            this.finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void download(View view) {

    }

    @Override public void more(View view) {

    }

    @Override public void cancel(View view) {

    }

    @Override public void edit(View view) {

    }

    /**
     * Videos open in the player from the local video folder plus the item's file name; photos
     * toggle full screen instead.
     */
    @Override
    public void rowClicked(int position, View v) {
        Media media = adapter.getItem(position);
        if (media.getFileType().equals(Media.FileTypes.VIDEO)) {
            ApplicationStateManagementUtility.openVideoPlay(this, ImageUtility.getVideoPath() + File.separator + FilenameUtils.getName(media.getRelativePath()));
        } else {
            switchScreenMode();
        }
    }

    /**
     * Only a failure of the item now on screen dims the options; pages loading off screen leave
     * them alone. Ids are compared with equals.
     */
    @Override public void imageLoadFailed(final int position, final View view) {

        Media mediaItem = adapter.getItem(position);
        if(media.getId().equals(mediaItem.getId())){
            disableOptions();
        }

    }

    /**
     * Opens the grid editor for this item's chat. A non-zero chatWindowId is read from the
     * database and its source JID replaces sourceJid; otherwise an existing sourceJid finds the
     * in-memory window. The editor is launched only when a window was found, with JITID_VALUE set
     * to sourceJid, the key ImageGalleryEditActivity reads; this viewer finishes either way.
     */
    @Override public void rightButtonEvent(final View view) {
        ChatWindow cw = null;
        if (0 != media.getChatWindowId()) {
            cw = DBAdapter.getInstance().getChatWindow(media.getChatWindowId());
            sourceJid = cw.getSourceJid();
        } else {
            if (null != sourceJid) {
                cw = ApplicationStateData.getInstance().getChatWindow(sourceJid);
            }
        }
        if (cw != null) {
            HashMap map = new HashMap<>();
            map.put("JITID_VALUE", sourceJid);

            ApplicationStateManagementUtility.launchActivity(this, ImageGalleryEditActivity.class, map);
        }
        finish();
    }

    private class DeleteOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // The message is removed before its media; both steps are skipped when media is null,
            // and a missing message skips only its own delete.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // delete the media also.
                RenvetoMessage msg = media != null ? DBAdapter.getInstance().getChat(media.getChatId()) : null;
                if (msg != null) {
                    DBAdapter.getInstance().delete(msg);
                }
                if (media != null) {
                    DBAdapter.getInstance().delete(media);
                }

                Intent result = new Intent();
                Intent i = new Intent("com.synozo.media.delete");
                i.putExtra("wivaMessage", msg);
                // No extras go back, so the caller sees only RESULT_OK.
                setResult(RESULT_OK, result);
                ApplicationStateManagementUtility.finishActivity(ImageViewerActivity.this);
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        // Adds the request code as the "requestCode" extra to each intent started for a result.
        intent.putExtra("requestCode", requestCode);
        super.startActivityForResult(intent, requestCode);
    }

    public void disableOptions() {
        for (ImageButton button : bottomOptions) {
            button.setEnabled(false);
            // Half alpha marks the buttons as unavailable alongside the disabled state.
            button.setAlpha(0.5f);
        }
    }

    public void enableOptions() {
        for (ImageButton button : bottomOptions) {
            button.setEnabled(true);
            button.setAlpha(1.0f);
        }
    }

    /**
     * Reads the framework status_bar_height and navigation_bar_height dimensions by name, each
     * only while the stored value is not yet positive; a lookup that returns 0 leaves the height
     * at 0, and the toolbar margin is then 0.
     */
    void setSystemBarsHeight() {
        int id;

        // get the height of the statusbar
        if (titleBarHeight <= 0) {
            id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                titleBarHeight = getResources().getDimensionPixelSize(id);
            }
        }

        // get the height of the navigationbar
        if (navigationBarHeight <= 0) {
            id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                navigationBarHeight = getResources().getDimensionPixelSize(id);
            }
        }
    }
}
