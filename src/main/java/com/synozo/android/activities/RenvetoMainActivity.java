/*
 * Lists chat contacts, newest last message first, with a swipe menu, a context menu, a search
 * filter and a bottom toolbar to switch between chats and favourites. onCreateSub reads the
 * optional post, then initViews builds the adapter and the list, and only after that are the post
 * header views filled. onResumeSub and onNewReceiver reload either the favourites or the chat
 * list, depending on which toolbar button is selected. Other code can post REFRESH_LIST or
 * SET_LIST through the static handler; these messages act on the static adapter, list and post,
 * which onResumeSub points back at this instance each time it resumes. Row actions call
 * RenvetoManager and then redraw the adapter.
 */
package com.synozo.android.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentManager;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.synozo.android.R;
import com.synozo.android.adpaters.ChatsAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ChatsBottomBar;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.DescendLastMessageForContactBeans;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.RenvetoButton;
import com.synozo.android.widget.indexedlist.CustomListIndex;
import com.synozo.android.widget.swipelistview.BaseSwipeListViewListener;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.chatstates.ChatState;
import org.jxmpp.util.XmppStringUtils;

/**
 * Chat list screen with two modes: every chat, or only the chats about one post when a "POST"
 * extra is passed in. Several fields are static so that the static handler and setChatList can
 * reach the instance that resumed last.
 */
public class RenvetoMainActivity extends CustomListIndex implements ChatsBottomBar, ChatsAdapter.ChatsAdapterCallback,
        BottomToolbarFragment.BottomToolbarListener {

    private ImageButton chatsBtn;
    private Button newChat;
    private ImageButton favouritesBtn;
    private String TAG = RenvetoMainActivity.class.getSimpleName();
    /**
     * The static adapter is the one the handler and the static setChatList fill. When more than
     * one instance exists it holds the adapter of whichever instance last resumed.
     */
    private static ChatsAdapter adapter;
    /**
     * This instance's own adapter, kept so that onResumeSub can put it back into the static field.
     */
    private ChatsAdapter ownAdapter;
    private ChatWindow sChatWindow;
    private static SwipeListView friendList;
    /**
     * A non-null post switches setChatList to listing only the chats about that post.
     */
    private static MyPost post;
    /**
     * This instance's own post, restored into the static field on resume.
     */
    private MyPost ownPost;
    private TextView postTitle;
    private TextView postPrice;
    private TextView postDescription;
    private ImageView postIcon;
    private static View noRecordParent;
    private RenvetoButton btnInvite;
    private View postParent;
    /**
     * Static so that the static setChatList can reach it; setChatList creates it from the
     * application context if it is still null.
     */
    private static AdUtility adUtility;
    /**
     * The row index saved by delete() for DeleteOnClickListener, which reads it after the user
     * confirms.
     */
    private int position;
    private View searhWidgetParent;
    private View toolbarBottomInclude;

    /**
     * The toolbar buttons that setOptionSelected deselects before it selects one.
     */
    private ImageButton[] bottomOptions;

    private BottomToolbarFragment bottomToolbarFragment;
    private View activityRootView;

    /**
     * Message codes for sendMessage: REFRESH_LIST only redraws the rows, while SET_LIST rebuilds
     * the list and then redraws.
     */
    public static final int REFRESH_LIST = 0;
    public static final int SET_LIST = 1;

    /**
     * Holds the source JID of the row that was last tapped.
     */
    public String jistid;

    private static final String ANALYTICS_CHATS_SCREEN_OPENED = "chats_screen_opened";

    /**
     * Bound to the main looper, so a message sent from any thread is handled on the UI thread,
     * where it is safe to change the adapter and views.
     */
    @SuppressLint("HandlerLeak")
    private static final Handler renvetoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_LIST:
                    notifyDataSetChanged();
                    break;
                case SET_LIST:
                    setChatList();
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * The order matters: post must be set before initViews, which uses it to choose the title and
     * hide the search box, and the header is filled after initViews has looked up its views.
     */
    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);

        setContentView(R.layout.main);

        Intent intent = getIntent();
        adUtility = AdUtility.getInstance(this);
        adUtility.setAdUnitId(AdUtility.AD_UNIT_ID_CHATS);
        // Cleared first so that a post left in the static field by an earlier instance does not
        // put this screen into post mode.
        post = null;
        if (intent != null) {
            // The "id" extra is a serialized map; a post is used only when the map has a "POST"
            // key.
            HashMap<String, ?> id = (HashMap<String, ?>) intent.getSerializableExtra("id");
            if (id != null && id.containsKey("POST")) {
                post = (MyPost) id.get("POST");
            }
        }
        ownPost = post;

        RenvetoManager.addEvent(this, ANALYTICS_CHATS_SCREEN_OPENED);

        initViews();

        if (post != null) {
            // The "POST" suffix marks the current screen as the post chat list, not the general
            // chat list.
            ApplicationStateData.getInstance().setCurrentActivity(getClass().getSimpleName() + "POST");
            postParent.setVisibility(View.VISIBLE);
            postTitle.setText(post.getHeading());
            if (postTitle.getText().toString().isEmpty()) {
                postTitle.setVisibility(View.GONE);
            }
            // The price is shown only for a positive amount; zero or a negative amount hides the
            // price view.
            if (post.getAmount() > 0.0) {
                postPrice.setText(RenvetoManager.getCurrencyString(post.getAmount(), post.getCurrency()));
            } else {
                postPrice.setVisibility(View.GONE);
            }
            postDescription.setText(DateTimeUtility.formatPostDate(new Date(post.getPostDate()), this));
            DBAdapter dbAdapter = DBAdapter.getInstance();
            List<MyPostMedia> listMedia = dbAdapter.getAllPostMedia(post.getPostId());
            if ((listMedia != null) && (listMedia.size() > 0)) {
                String imageUrl = listMedia.get(0).getPostMediaUrl();
                if (!imageUrl.contains("http")) {
                    imageUrl = "file://" + imageUrl;
                }
                // Only the first media item is shown, resized to the avatar dimensions; the load
                // result is only logged.
                Picasso.get()
                        .load(imageUrl)
                        .resizeDimen(R.dimen.contact_avatar_width, R.dimen.contact_avatar_height)
                        .into(postIcon, new Callback() {
                            @Override
                            public void onSuccess() {
                                LogUtility.error("rcv imgage", "image load successfull");
                            }

                            @Override
                            public void onError(Exception e) {
                                LogUtility.error("rcv imgage", "image load failed");
                            }
                        });
            }
        } else {
            postParent.setVisibility(View.GONE);
        }

        // Registering the list lets a long press, and the more() callback, open the chat context
        // menu.
        registerForContextMenu(friendList);
    }

    /**
     * The base class receives the class name, and then the title view is overwritten with the
     * given text. The left button is hidden, but it still takes up its space.
     */
    @Override
    public void setActionBarTitle(String screenTitle) {
        super.setActionBarTitle(RenvetoMainActivity.class.getSimpleName());
        TextView titleView = findViewById(R.id.titleText);
        titleView.setText(screenTitle);
        View leftButtonParent = findViewById(R.id.leftButtonParent);
        leftButtonParent.setVisibility(View.INVISIBLE);
    }

    private void initViews() {
        String title = post != null ? getString(R.string.post_chats) : getString(R.string.chats);
        setActionBarTitle(title);
        activityRootView = findViewById(R.id.mainLayout);
        searhWidgetParent = findViewById(R.id.searhWidgetParent);
        toolbarBottomInclude = findViewById(R.id.toolbarBottomInclude);
        friendList = findViewById(R.id.friend_list);
        noRecordParent = findViewById(R.id.noRecordParent);
        btnInvite = findViewById(R.id.btnInvite);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenvetoManager.ShareInvite(RenvetoMainActivity.this);
            }
        });
        postParent = findViewById(R.id.postParent);
        postParent.setVisibility(View.GONE);
        postIcon = findViewById(R.id.ivPostIcon);
        postTitle = findViewById(R.id.tvTitle);
        postPrice = findViewById(R.id.tvPrice);
        postDescription = findViewById(R.id.tvDescription);

        // The adapter starts out empty and is filled by setChatList or setFavouriteList when the
        // screen resumes.
        adapter = new ChatsAdapter(this, R.layout.chats_slideable_row, new ArrayList<ContactBean>());
        adapter.setCallback(this);
        ownAdapter = adapter;

        favouritesBtn = findViewById(R.id.favouritesRadioBtn);
        chatsBtn = findViewById(R.id.chatsRadioBtn);

        bottomOptions = new ImageButton[] { favouritesBtn, chatsBtn };

        FragmentManager fm = getSupportFragmentManager();
        bottomToolbarFragment = (BottomToolbarFragment) fm.findFragmentById(R.id.bottomToolbarFragment);
        bottomToolbarFragment.setChatsBtn();

        newChat = findViewById(R.id.new_chat);

        newChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationStateManagementUtility.launchActivity(RenvetoMainActivity.this, NewChatActivity.class);
            }
        });

        // In post mode the search box and the bottom toolbar are hidden, so the list shows only
        // that post's chats.
        if (post != null) {
            searhWidgetParent.setVisibility(View.GONE);
            toolbarBottomInclude.setVisibility(View.GONE);
        }

        // The swipe offset is the screen width minus two button widths, so a swiped row stops with
        // two buttons showing. For example, a 1080px screen with 180px buttons gives 720. The
        // offset is set only when the result is positive.
        int buttonWidthPx = getResources().getDimensionPixelSize(R.dimen.swipe_menu_button_width);
        Point point = ImageUtility.getDeviceDisplaySize();
        int rightOffest = point.x - (buttonWidthPx * 2);
        if (rightOffest > 0) {
            friendList.setOffsetLeft(rightOffest);
        }
        friendList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                super.onClickFrontView(position);

                // A row whose chat has TEMP status only shows a toast. Any other row opens
                // ChatActivity with its JID and a CHAT_LIST marker.
                ContactBean contactBean = adapter.getItem(position);
                if (contactBean != null) {
                    jistid = contactBean.getChatWindow().getSourceJid();
                    if (contactBean.getChatWindow().getChatStatus().equals(ChatWindow.ChatStatus.TEMP)) {
                        AlertDialogAndNotificationUtility.showToastMessageShortCentre(RenvetoMainActivity.this, getText(R.string.creating_group)
                                .toString());
                    } else {
                        Map<String, String> id = new HashMap<>();
                        id.put("JITID_VALUE", contactBean.getChatWindow().getSourceJid());
                        id.put("CHAT_LIST", "CHAT_LIST");
                        ApplicationStateManagementUtility.launchActivity(RenvetoMainActivity.this, ChatActivity.class, (java.io.Serializable) id);
                    }
                }
            }

            @Override
            public int onChangeSwipeMode(int position) {
                // 0 disables swiping for the row, -1 keeps the list's default mode
                return isNonSwipeRow(position) ? 0 : -1;
            }
        });
        friendList.setAdapter(adapter);

        // The filter runs on every change and on submit. Returning false lets SearchView carry on
        // with its default handling.
        final SearchView searchBox = findViewById(R.id.searchBox);
        searchBox.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                LogUtility.debug("SearchView -> onQueryTextSubmit", "Called");
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LogUtility.debug("SearchView -> onQueryTextChange", "Called");
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        // Hides the bottom toolbar while the soft keyboard is open. The keyboard counts as open
        // when the root view is taller than the activity layout by more than 200dp, for example
        // more than 600px at a density of 3.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();

                int contentViewTop = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();

                // A height difference above 200dp means the soft keyboard is shown
                if (heightDiff > UIUtility.dpToPx(RenvetoMainActivity.this, 200)) {
                    RenvetoMainActivity.this.bottomToolbarFragment.getView().setVisibility(View.GONE);
                } else {
                    RenvetoMainActivity.this.bottomToolbarFragment.getView().setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Rows whose chat type is BOT cannot be swiped. A row with a null bean or a null chat window
     * stays swipeable.
     */
    private boolean isNonSwipeRow(int position) {
        boolean nonSwipe = false;
        ContactBean contactBean = adapter.getItem(position);
        if (contactBean != null && contactBean.getChatWindow() != null && contactBean.getChatWindow().getChatType().equals(
                ChatWindow.ChatType.BOT)) {
            nonSwipe = true;
        }
        return nonSwipe;
    }

    /**
     * The same menu items serve both ways of a toggle: only the favourite and mute titles change
     * to show the current state, and onContextItemSelected then flips it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ContactBean contactBean = adapter.getItem(info.position);
        if (v.getId() == R.id.friend_list) {
            super.onCreateContextMenu(menu, v, menuInfo);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.chat_list_ctx_menu, menu);
            if (contactBean != null) {
                if (contactBean.getChatWindow().isFavourite()) {
                    MenuItem item = menu.findItem(R.id.favorite);
                    item.setTitle(getString(R.string.remove_favorites));
                }
                if (contactBean.getChatWindow().isMute()) {
                    MenuItem item = menu.findItem(R.id.mute);
                    item.setTitle(getString(R.string.unmute));
                }
            }
        }
    }

    /**
     * The chat window is stored in sChatWindow because the clear dialog's listener reads it later,
     * after the user confirms. Cancel consumes the event, and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ContactBean selectedContact = adapter.getItem(info.position);
        if (selectedContact != null) {
            sChatWindow = selectedContact.getChatWindow();
            switch (item.getItemId()) {
                case R.id.favorite:
                    setFavorite(sChatWindow);
                    return true;
                case R.id.clearConversation:
                    clearConversation();
                    return true;
                case R.id.mute:
                    muteConversation(sChatWindow);
                    return true;
                case R.id.cancel:
                    return true;
                case R.id.info:
                    openContactInfo(sChatWindow);
                    return true;
            }
        }
        return (super.onContextItemSelected(item));
    }

    /**
     * RenvetoManager changes the chat window, and the redraw shows the new state.
     */
    private void muteConversation(ChatWindow chatWindow) {
        RenvetoManager.muteConversation(chatWindow);
        notifyDataSetChanged();
    }

    /**
     * Nothing is cleared until the user confirms in ClearConversationOnClickListener.
     */
    private void clearConversation() {
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, getString(R.string.CLEAR_CONFIRMATION),
                new ClearConversationOnClickListener());
    }

    private void setFavorite(ChatWindow chatWindow) {
        RenvetoManager.setFavorite(chatWindow);
        notifyDataSetChanged();
    }

    private void openContactInfo(ChatWindow chatWindow) {
        RenvetoManager.openContactInfo(this, chatWindow);
    }

    /**
     * Clears only on the positive button. It works on the sChatWindow that was stored when the
     * menu item was picked.
     */
    private class ClearConversationOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                RenvetoManager.clearConversation(RenvetoMainActivity.this, sChatWindow);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void selectOption() {
        bottomToolbarFragment.setChatsBtn();
    }

    @Override
    protected void onPauseSub() {
        super.onPauseSub();
    }

    /**
     * Puts this instance's adapter and post back into the static fields and looks up the views
     * again, so the handler and setChatList work on this screen. It then reloads whichever tab is
     * selected, with chats as the default.
     */
    @Override
    public void onResumeSub() {
        super.onResumeSub();
        adapter = ownAdapter;
        post = ownPost;
        friendList = findViewById(R.id.friend_list);
        noRecordParent = findViewById(R.id.noRecordParent);
        if (favouritesBtn.isSelected()) {
            openFavourites(favouritesBtn);
        } else {
            setChatList();
            setOptionSelected(chatsBtn);
        }
    }

    /**
     * Clearing the static post makes any later setChatList fall back to listing every chat.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        post = null;
    }

    /**
     * Queues a message for the main-thread handler; codes other than REFRESH_LIST and SET_LIST go
     * to the default Handler handling.
     */
    public static void sendMessage(int msg) {
        renvetoHandler.sendEmptyMessage(msg);
    }

    /**
     * Does nothing until an adapter has been created.
     */
    public static void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {
    }

    /**
     * Reloads the list in the same way onResumeSub does, keeping the selected tab.
     */
    @Override
    protected void onNewReceiver(Context context, Intent intent) {
        if (favouritesBtn.isSelected()) {
            openFavourites(favouritesBtn);
        } else {
            setChatList();
            setOptionSelected(chatsBtn);
        }
    }

    @Override
    protected void onCallStateEvent(Boolean isCallActive) {
        isCallActive.booleanValue();
    }

    /**
     * Sets the chat state carried in the extras on the chat window that applicationStateData
     * returns for the forwarded JID, then redraws the rows.
     */
    @Override
    protected void onChatStateReciever(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            ChatState chatState = (ChatState) extras.getSerializable("chatState");
            String jid = (String) extras.getSerializable("FORWARD_TO_JID");
            ChatWindow chatWindow = applicationStateData.getAddChatWindow(jid);
            chatWindow.setChatState(chatState);
            notifyDataSetChanged();
        }
    }

    @Override
    protected void onPresenceChangedReciever(Context context, Intent intent) {
    }

    /**
     * Deletes the row at the position that delete() saved. If only one row is left and that row is
     * an ad, the ad is removed as well, so the empty view with the invite button appears.
     */
    private class DeleteOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int i) {
            ContactBean selectedContact = adapter.getItem(position);
            if (selectedContact != null) {
                sChatWindow = selectedContact.getChatWindow();
                if (sChatWindow != null) {
                    RenvetoManager.deleteConversation(RenvetoMainActivity.this, sChatWindow);
                    adapter.removeItem(position);
                    if (adapter.getCount() == 1) {
                        IBaseObject baseObject = (IBaseObject) adapter.getItem(0);
                        if (baseObject.getObjectType().equals(IBaseObject.OBJECT_TYPE.AD_OBJECT)) {
                            adapter.removeItem(0);
                            showHideInviteButton();
                        }
                    }
                    notifyDataSetChanged();
                    showHideInviteButton();
                }
            }
        }
    }

    /**
     * Sorts the favourites list held by the application state in place, newest first, and shows it
     * without ads.
     */
    private void setFavouriteList() {
        ApplicationStateData stateData = ApplicationStateData.getInstance();
        ArrayList<ContactBean> favouriteContacts = stateData.getFavouriteFriendArrayList();
        Collections.sort(favouriteContacts, new DescendLastMessageForContactBeans());
        adapter.setItemList(favouriteContacts);
        notifyDataSetChanged();
        showHideInviteButton();
    }

    /**
     * Static so that the handler can call it; it returns early if no adapter exists yet. In post
     * mode it keeps only the contacts whose chat source JID matches the bare sender JID of a
     * message about the post; for example "a@host/phone" becomes "a@host".
     */
    private static void setChatList() {
        if (adapter == null) {
            return;
        }
        ArrayList<ContactBean> listContacts;
        if (post != null) {
            ApplicationStateData stateData = ApplicationStateData.getInstance();
            ArrayList<ContactBean> allContacts = stateData.getFriendArrayList();
            listContacts = new ArrayList<>();
            DBAdapter dbAdapter = DBAdapter.getInstance();
            List<RenvetoMessage> postChatList = dbAdapter.getPostAllChatList(post.getPostId());
            List<String> postChatListJid = new ArrayList<>();
            for (RenvetoMessage message : postChatList) {
                String bareJid = XmppStringUtils.parseBareJid(message.getFrom());
                postChatListJid.add(bareJid);
            }
            for (ContactBean contactBean : allContacts) {
                if (postChatListJid.contains(contactBean.getChatWindow().getSourceJid())) {
                    listContacts.add(contactBean);
                }
            }
            Collections.sort(listContacts, new DescendLastMessageForContactBeans());
        } else {
            ApplicationStateData stateData = ApplicationStateData.getInstance();
            // The friend list held by the application state is sorted in place here and is not
            // copied.
            listContacts = stateData.getFriendArrayList();
            Collections.sort(listContacts, new DescendLastMessageForContactBeans());
        }
        // Ads are mixed in only when there is at least one contact, so an empty list stays empty
        // and the empty view shows.
        if (listContacts.size() > 0) {
            if (adUtility == null) {
                adUtility = AdUtility.getInstance(ApplicationStateData.getInstance().getAppContext());
            }
            adUtility.setAdType(AdUtility.AD_TYPE.LIST_SIZE);
            adapter.setItemList(AdUtility.addNativeExpressAds(listContacts, ContactBean.class));
        } else {
            adapter.setItemList(listContacts);
        }
        notifyDataSetChanged();
        showHideInviteButton();
    }

    @Override
    public void openFavourites(View view) {
        setOptionSelected(view);
        setFavouriteList();
    }

    @Override
    public void openChats(View view) {
        setOptionSelected(view);
        setChatList();
    }

    @Override
    public void rowClicked(int position, View v) {

    }

    /**
     * Deselects every toolbar button and then selects the given view, so only one stays selected.
     */
    public void setOptionSelected(View v) {
        for (ImageButton opt : bottomOptions) {
            opt.setSelected(false);
        }
        v.setSelected(true);
    }

    /**
     * Saves the position for DeleteOnClickListener, then asks the user to confirm before anything
     * is deleted.
     */
    @Override
    public void delete(int position, View v) {
        this.position = position;
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, getString(R.string.DELETE_CHAT_CONFIRMATION),
                new DeleteOnClickListener());
    }

    @Override
    public void more(int position, View v) {
        openContextMenu(v);
    }

    @Override
    public void displayAd(int position, ViewGroup view) {
        adUtility.displayAd(view);
    }

    /**
     * Shows the list when the adapter has any rows, ad rows included; otherwise it shows the empty
     * view with the invite button.
     */
    private static void showHideInviteButton() {
        if (adapter.getCount() > 0) {
            friendList.setVisibility(View.VISIBLE);
            noRecordParent.setVisibility(View.GONE);
        } else {
            friendList.setVisibility(View.GONE);
            noRecordParent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In post mode this closes the screen and goes back. Otherwise it opens LocalPostingActivity
     * and closes every screen above it.
     */
    public void onBackNavigation() {
        if (post != null) {
            finish();
        } else {
            ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, LocalPostingActivity.class, ApplicationStateManagementUtility.FINISH_ANIMATION);
        }
    }

    @Override
    public void leftButtonEvent(View view) {
        onBackNavigation();
    }

    @Override
    public void onBackPressed() {
        onBackNavigation();
    }
}
