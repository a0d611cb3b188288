package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.adpaters.MediaGalleryAdapter;
import com.synozo.android.adpaters.PhoneListAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactData;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.LogUtility;

import java.util.HashMap;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;

/**
 * To view images and videos in the chat in a grid view.
 * To show Media viewing option on the images and videos, they can download and forward images to other contacts
 */
@SuppressWarnings("all")
public class MediaGalleryActivity extends QuickActionBarActivity {

    private String TAG = "ContactInfoActivity";
    private String contactId, jitid;
    private String name;
    private LinearLayout textToolbar;
    private LinearLayout bottomToolbar;
    private ImageButton bottomDeleteButton, bottomDownloadButton, bottomForwardButton;
    private GridView mediaGallery;
    private LinearLayout mainParent;
    private Handler handler;
    private Thread mediaThread;
    private MediaGalleryAdapter galleryAdapter;
    private List<ContactData> phoneList;
    private PhoneListAdapter adapter;
    private ChatWindow chatWindow;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        this.setContentView(R.layout.media_gallery_layout);
        initViews();
        Intent intent = getIntent();
        if (intent != null) {
            intent.getAction();
            // The "id" extra must be a HashMap. The chat id comes only from its GROUP_JID key.
            // Without that key, jitid stays null, no chat window is found and the grid stays
            // empty.
            HashMap hashMap = (HashMap) getIntent().getSerializableExtra("id");
            if (hashMap.containsKey("GROUP_JID"))
                jitid = (String) hashMap.get("GROUP_JID");
            LogUtility.debug(TAG, "jitid: " + jitid);
            if (jitid != null) {

                chatWindow = ApplicationStateData.getInstance().getChatWindow(jitid);
                if (chatWindow != null) {
                    name = chatWindow.getNickname();
                    // If there is no nickname, the name falls back to the local part of the chat's
                    // source JID.
                    if (name == null)
                        name = XmppStringUtils.parseLocalpart(chatWindow.getSourceJid());
                }
            }
            setActionBarTitle(getString(R.string.media));
            showMedia();
            galleryAdapter.setJitid(jitid);
        }
    }

    private void initViews() {
        textToolbar = (LinearLayout) findViewById(R.id.includeTextToolbar);
        bottomToolbar = (LinearLayout) findViewById(R.id.bottomToolbar);
        bottomDeleteButton = (ImageButton) findViewById(R.id.bottomDeleteButton);
        bottomDownloadButton = (ImageButton) findViewById(R.id.bottomDownloadButton);
        bottomForwardButton = (ImageButton) findViewById(R.id.bottomForwardButton);
        mediaGallery = (GridView) findViewById(R.id.mediaGallery);
        galleryAdapter = new MediaGalleryAdapter(this, ImageLoaderUtils.getImageLoader(this));
        galleryAdapter.setFlag("actionforwardImage");
        mediaGallery.setAdapter(galleryAdapter);
        mainParent = (LinearLayout) findViewById(R.id.mainParent);
        // Created on the main thread, so work posted to it runs there.
        handler = new Handler();
        mediaGallery.setOnScrollListener(ImageLoaderUtils.getPauseOnScrollListener(this));
        // Toolbar actions start disabled until enableBottomToolBar is called.
        disableBottomToolBar();
    }

    @Override
    public void setActionBarTitle(String title) {
        // The parent gets the class name, and the text visible to the user goes into the custom
        // text toolbar instead.
        super.setActionBarTitle(getClass().getSimpleName());
        textToolbar.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.titleTextBar)).setText(title);
        ((Button) findViewById(R.id.leftButtonTextBar)).setBackgroundResource(R.drawable.nav_backbtn);
        ((Button) findViewById(R.id.rightButtonTextBar)).setText(R.string.toolbar_bottom_edit);
    }

    @Override
    public void leftButtonEvent(View view) {
        ApplicationStateManagementUtility.finishActivity(this);
    }

    /**
     * The edit screen receives the chat id under JITID_VALUE, so it can be null when the intent
     * had no GROUP_JID.
     */
    @Override
    public void rightButtonEvent(View view) {
        HashMap<String, Object> map = new HashMap<>();
        map.put("JITID_VALUE", jitid);
        ApplicationStateManagementUtility.launchActivity(this, ImageGalleryEditActivity.class, map);
    }


    @Override
    protected void onNewReceiver(Context context, Intent intent) {
    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_info, menu);
        return true;
    }

    private void showMedia() {
        mainParent.setVisibility(View.GONE);
        mediaGallery.setVisibility(View.VISIBLE);
        // The thread only posts to handler, so getAllMedia and addAll run on the main thread.
        // The looper is quit before Looper.loop, so this thread ends after the post. If chatWindow
        // is null, nothing is added.
        mediaThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                handler.post(new Runnable() {
                    @Override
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

    public void disableBottomToolBar() {
        bottomDeleteButton.setEnabled(false);
        bottomDownloadButton.setEnabled(false);
        bottomForwardButton.setEnabled(false);
    }

    public void enableBottomToolBar() {
        bottomDeleteButton.setEnabled(true);
        bottomDownloadButton.setEnabled(true);
        bottomForwardButton.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The thread is interrupted only if showMedia started it.
        if (mediaThread != null)
            mediaThread.interrupt();
    }
}
