/*
 * Shows the detail screen for one post. The post arrives in the launching intent, and unless it is
 * a demo post it is refreshed from the server through PostDetailBAL. The screen is one ListView:
 * its header holds the images, price, text and action buttons, its footer holds the poster, map
 * and ad, and its rows are answers. Server results reach onSuccessResult or onFailureResult, where
 * the response type or a tag ("like", "delist", "repost", "flag") decides how myPost, the local
 * database and the buttons change. The map arrives asynchronously: setViews asks for it, and
 * onMapReady stores it before calling handleNewLocation. Edit, forward and answer screens report
 * back through onActivityResult by request code. Most methods share state through the fields
 * myPost, posterJid, chatWindow and askANeighbourPost.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.posting.clientapi.beans.request.NewPostRequest;
import com.renveto.posting.clientapi.beans.response.PostAnswer;
import com.renveto.posting.clientapi.beans.response.PostDetailResponse;
import com.renveto.posting.clientapi.beans.response.PostFound;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.synozo.android.R;
import com.synozo.android.adpaters.PostAnswerListAdapter;
import com.synozo.android.adpaters.PostsAdapter;
import com.synozo.android.bal.PostDetailBAL;
import com.synozo.android.bal.PostReactBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoLocation;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.Profile;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.services.MessageSendingIService;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.DateTimeUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.MapWrapperLayout;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;

/**
 * Receives four kinds of callbacks. HandleServerResponse delivers server results. The image viewer
 * adapter callback sends pager taps to rowClicked. OnMapReadyCallback delivers the map to
 * onMapReady. The answer adapter callback sends a tap on an answer's author to messageCommentor.
 */
public class PostViewActivity extends QuickActionBarActivity implements HandleServerResponse,
        PostImageViewerAdapter.ImageViewerAdapterCallback, OnMapReadyCallback, PostAnswerListAdapter.PostAnswerAdapterCallback {
    /**
     * Analytics event logged by onSuccessResult when the post detail response arrives.
     */
    private static final String ANALYTICS_HOME_OPEN_SUCCESSFUL = "post_open_successful";

    /**
     * Analytics event logged by onFailureResult for any error code it has no special branch for,
     * together with the code and the post id.
     */
    private static final String ANALYTICS_HOME_OPEN_FAILED = "post_open_failed";
    /**
     * Action passed to NewLocalPostActivity by EditPost. Its result comes back under
     * REQUEST_CODE_EDIT_POST.
     */
    public static final String EDIT_POST_ACTION = "EDIT_POST_ACTION";
    /**
     * Extra key under which the answer screen returns the answer text that onActivityResult reads.
     */
    public static final String ANSWER_ADDED = "ANSWER_ADDED";

    /**
     * Action passed to NewLocalPostActivity by RepostPost. That launch is not for a result.
     */
    public static final String REPOST_POST_ACTION = "REPOST_POST_ACTION";
    public static final String NEW_POST_ACTION = "NEW_POST_ACTION";

    /**
     * Extra key for the answer's date, read back in onActivityResult as a serialized Date.
     */
    public static final String ANSWER_DATE = "ANSWER_DATE";
    /**
     * Request codes dispatched by onActivityResult. They are acted on only when the result is
     * RESULT_OK.
     */
    private static final int REQUEST_CODE_POST_FORWARD = 51;
    private static final int REQUEST_CODE_EDIT_POST = 52;
    private static final int REQUEST_CODE_ANSWER = 53;
    /**
     * The map view found in setUpMapIfNeeded, with its drawing cache turned on there.
     */
    private View view;
    /**
     * Circle radius in metres for sample posts and DEMO-type posts. handleNewLocation pairs it
     * with ZOOM_LEVEL_DEMO instead of the default zoom of 14.
     */
    public static final double CIRCLE_RADIUS_DEMO = 8046.7;
    public static final int ZOOM_LEVEL_DEMO = 10;
    /**
     * Circle radius in metres around the approximate location of every other post that hides its
     * exact position.
     */
    public static final double CIRCLE_RADIUS = 500;
    private Toolbar mToolbar;
    /**
     * Tapping this header text opens a chat with posterJid through MessagePoster.
     */
    private TextView messagePoster;
    private ViewPager mPager;
    /**
     * JPEG copy of the first post image, kept in the public Pictures directory and attached to the
     * share dialog. When a file with that name already exists, it is reused without downloading
     * again.
     */
    private File shareThumbnail;
    /** The share image's load target, kept here because Picasso holds targets weakly. */
    private Target target;
    /**
     * Formatted price. setViews resets it to empty and fills it only when the amount is zero or
     * more. SharePost adds a price line only when it is not empty.
     */
    private String price;
    private TextView priceText;
    private TextView headingText;
    private TextView categoryText;
    private TextView postTimeText;
    private TextView descriptionText;
    private TextView seenCountText;
    private TextView likeCountText;
    private ImageButton likeButton, forwardButton, shareButton, reportFlagButton;
    private View optionsView, reportWarning, footerOptionsView;
    private View forwardOption, shareOption, reportOption, forwardOptionIcon, shareOptionIcon, reportOptionIcon;
    private Button editButton, delistButton, repostButton, chatsButton, answerButton;
    /**
     * The post being shown. It starts as the intent's copy and is replaced after an edit or a
     * server refresh, and every render and action reads it.
     */
    private MyPost myPost;
    /**
     * Media shown in the pager. It is also handed to the full-screen image viewer, and its first
     * entry gives the icon path in MessagePoster.
     */
    private ArrayList<MyPostMedia> selectedMediaList;
    private PostImageViewerAdapter mediaAdapter;
    private TextView noRecordText;
    private View pageView, footerPageView;
    private TextView imageCountText;
    private View viewSpacing;
    private String imageTitle;
    private LinearLayout cardView;
    private SwipeListView postsList;
    private PostsAdapter adapter;
    private TextView posterNameText;
    /**
     * Poster label built by setViews: the user name, plus the vCard name for someone else's post.
     * SharePost puts it into the share text.
     */
    private String posterName;
    private RoundedImageView avatar;
    private View mapContainer;
    private TextView mapNoteText;
    private View ivDivider, ivMapDivider;
    //Google Map
    private GoogleMap googleMap;
    private Circle googleMapCircle;
    private Marker googleMapMarker;
    private MarkerOptions randomMarker;
    /**
     * Position the camera centres on, also sent as LAT_LANG on a map tap. It holds the exact
     * location, or the approximate one when the exact location is hidden.
     */
    private LatLng randomLatLng;
    private ListView answerList;
    private PostAnswerListAdapter answerAdapter;
    /**
     * Full JID of the poster: the poster id followed by the JID suffix. setViews sets it for
     * someone else's post and setAvatar sets it to the current user for an own post.
     */
    private String posterJid;
    /**
     * Registered in onCreateSub and unregistered in onDestroy. It redraws the avatar when a
     * picture download finishes for this screen's chat window.
     */
    private BroadcastReceiver picDownloadReceiver;
    /**
     * Chat window with the poster. It is only looked up or created for someone else's post, so it
     * can be null.
     */
    private ChatWindow chatWindow;
    private String postId;
    /**
     * True when the post's category title equals the ask_a_neighbor string, ignoring case. It
     * switches setViews to the neighbour header and the answer button, and switches setAvatar to
     * the larger avatar size.
     */
    private boolean askANeighbourPost;
    private View posterNeighbourParent;
    private TextView postTimeTextNeighbour;
    private RoundedImageView avatarNeighbour;
    private FloatingActionButton newPostingButton;
    private TextView posterNameTextNeighbour;
    /**
     * Map container that onMapReady initializes with the marker bottom offset.
     */
    private MapWrapperLayout mapWrapperLayout;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled edit, forward or answer falls to the else branch. That branch only reacts to
        // the location permission code, so nothing else happens.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_EDIT_POST:
                    // Reads the edited post back from the database by id and redraws the text, map
                    // and images. If the post is no longer stored, the screen stays as it was.
                    // handleNewLocation draws on googleMap, which only onMapReady sets.
                    MyPost tPost = DBAdapter.getInstance().getMyPost(myPost.getPostId());
                    if (tPost != null) {
                        myPost = tPost;
                        setViews();
                        handleNewLocation();
                        setImages();
                    }
                    break;
                case REQUEST_CODE_POST_FORWARD:
                    sharePost(data);
                    break;
                case REQUEST_CODE_ANSWER:
                    // Builds the new answer locally so it shows at once, without reloading the
                    // post. A null or empty answer adds nothing.
                    String answer = data.getStringExtra(ANSWER_ADDED);
                    final Date answerDate = (Date) data.getSerializableExtra(ANSWER_DATE);
                    if (answer != null && !answer.isEmpty()) {
                        final PostAnswer postAnswer = new PostAnswer();
                        postAnswer.setContent(answer);
                        postAnswer.setAnswerDate(answerDate);
                        // The commenter is the local part of the current user's JID. For example,
                        // "alice@host/res" gives "alice", matching the form of the commenter ids
                        // that messageCommentor turns back into JIDs.
                        postAnswer.setCommenter(XmppStringUtils.parseLocalpart(applicationStateData.getLogin().getUserJid()));

                        answerAdapter.addItem(postAnswer);
                        answerAdapter.notifyDataSetChanged();
                    }
                    break;


            }
        } else {
            // location permission request
            if (requestCode == PermissionJustificationActivity.REQUEST_CODE_LOCATION) {
                // After the permission screen returns, checks the permission again. If it is now
                // granted, this finishes the map setup that onMapReady skipped. The click listener
                // mirrors the one in onMapReady, except that it adds no CIRCLE_RADIUS entry.
                if (googleMap != null) {
                    if (LocationUtility.checkSelfPermission(this)) {
                        // Keeps the map's my-location layer off, even once the permission is
                        // granted.
                        googleMap.setMyLocationEnabled(false);
                        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                RenvetoLocation renvetoLocation = new RenvetoLocation();
                                renvetoLocation.setLatitude(latLng.latitude);
                                renvetoLocation.setLongitude(latLng.longitude);
                                renvetoLocation.setOutgoing(true);
                                // The location is stamped with the post's date, not the time of
                                // the tap.
                                renvetoLocation.setTime(myPost.getPostDate());

                                HashMap<String, Object> param = new HashMap<>();
                                param.put("returnedMedia", renvetoLocation);
                                if (chatWindow != null) {
                                    param.put("FORWARD_TO_JID", chatWindow.getSourceJid());
                                }
                                param.put("LAT_LANG", randomLatLng);
                                param.put("ACTUAL_LOCATION", myPost.isShowActualLocation());

                                // Opens the full location viewer with the tapped point, the
                                // poster's JID when a chat window exists, the centre position and
                                // the exact-location flag.
                                ApplicationStateManagementUtility.launchActivity(PostViewActivity.this, PostLocationMapViewerActivity.class, (Serializable) param, "FORWARD_MESSAGE_ACTION");

                            }
                        });
                        handleNewLocation();
                    }
                }
            }
        }

    }

    /**
     * Forwards the post as a chat message to the JID that NewChatActivity returned. Without a
     * FORWARD_TO_JID extra, or with no post, nothing happens.
     */
    private void sharePost(Intent data) {
        if (data.hasExtra("FORWARD_TO_JID")) {
            if (myPost != null) {
                // Stores the post and, for someone else's post, its media before building the
                // message. The icon path can then come from the first stored media row.
                DBAdapter.getInstance().replace(myPost);
                savePostMedia();
                List<MyPostMedia> myPostMediaList = DBAdapter.getInstance().getAllPostMedia(myPost.getPostId());
                if (myPostMediaList != null && myPostMediaList.size() > 0) {
                    String path = myPostMediaList.get(0).getPostMediaUrl();
                    myPost.setIconPath(path);
                }

                String userJid = applicationStateData.getLogin().getUserJid();

                String forwardTo = data.getStringExtra("FORWARD_TO_JID");
                String postMessage = myPost.getHeading();
                // The target's chat window comes from shared application state. It is updated
                // below as if a message had just been sent, so the chat list shows this post as
                // the latest message.
                ChatWindow localChatWindow = applicationStateData.getChatWindow(forwardTo);
                RenvetoMessage msg = new RenvetoMessage();
                msg.setBody(postMessage);
                msg.setFrom(userJid);
                msg.setTo(forwardTo);
                msg.setTimeStamp(RenvetoManager.getCurrentTime());
                msg.setChatWindow(localChatWindow);
                msg.setOutGoing(true);
                // The body carries only the heading. The full post travels both as JSON in
                // postContent and as the object itself. messageType is set to "message" before
                // serializing so the JSON carries that value.
                msg.setReceiptId("");
                msg.setPostId(myPost.getPostId());
                msg.setMessageType(16);
                myPost.setMessageType("message");
                msg.setPostContent(MyPost.toJson(myPost));
                msg.setPost(myPost);

                // The message is written to the local chat store first, then handed to
                // MessageSendingIService through an intent extra. Sending happens in that service,
                // so the success dialog shows before delivery.
                DBAdapter.getInstance().insertLocalChat(applicationStateData.getLogin(), msg);
                localChatWindow.setLastAccess(RenvetoManager.getCurrentTime());
                localChatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());
                localChatWindow.setStarted(true);
                localChatWindow.setLastMessage(msg.getBody());
                localChatWindow.setLastMessageSender("");
                ApplicationStateData.getInstance().setChatWindow(localChatWindow);

                Intent chatService = new Intent(this, MessageSendingIService.class);
                chatService.putExtra("MESSAGE", msg);
                startService(chatService);

                // show success message to user
                AlertDialogAndNotificationUtility.showOKDialog(this, getString(R.string.post_share_message));

            }
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        this.setContentView(R.layout.post_view_layout);
        // Reacts only when a chat window exists and the broadcast's CHAT_WINDOW_ID equals its id.
        // A missing id reads as -1.
        picDownloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != intent && null != chatWindow) {
                    if (intent.hasExtra("CHAT_WINDOW_ID") && chatWindow.getChatWindowId() == intent.getLongExtra("CHAT_WINDOW_ID", -1)) {
                        // Reloads the avatar through Picasso, now that the downloaded picture may
                        // be available.
                        setAvatar("");
                    }
                }
            }
        };
        registerReceiver(picDownloadReceiver, new IntentFilter("ACTION_PIC_DOWNLOADED"));

        Intent intent = getIntent();
        if (intent != null) {
            // The post is passed as a Serializable under the "id" extra.
            myPost = (MyPost) intent.getSerializableExtra("id");
        }
        // askANeighbourPost must be set here, before setViews and setAvatar run, because both
        // branch on it.
        PostCategory pCat = DBAdapter.getInstance().getPostCategory(myPost.getCategoryId());
        if (pCat != null) {
            askANeighbourPost = pCat.getTitle().equalsIgnoreCase(getString(R.string.ask_a_neighbor));
        }

        initViews();

        // Configures the shared AdUtility for this screen's ad unit and list-size ads. The ad view
        // is added to the footer card only after it loads.
        AdUtility adUtility = AdUtility.getInstance(this);
        adUtility.setAdUnitId(AdUtility.AD_UNIT_ID_POST_VIEW);
        adUtility.setAdType(AdUtility.AD_TYPE.LIST_SIZE);
        cardView.setVisibility(View.VISIBLE);
        final NativeExpressAdView adView = adUtility.getAddView();
        adUtility.loadAd(adView, new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // the ad view may still be attached to a previous parent
                if (adView.getParent() != null) {
                    ((ViewGroup) adView.getParent()).removeView(adView);
                }
                cardView.addView(adView);
            }
        });

        // For a real post, the offer flag is true when the poster differs from the current user's
        // local part. The favorite flag comes from the locally stored copy when one exists, and
        // onSuccessResult carries both flags onto the refreshed post.
        if (!myPost.isDemoPost()) {
            MyPost dbMyPost = DBAdapter.getInstance().getMyPost(myPost.getPostId());
            myPost.setOffer(!myPost.getPosterId().equals(XmppStringUtils.parseLocalpart(applicationStateData.getLogin().getUserJid())));
            if (dbMyPost != null) {
                myPost.setFavorite(dbMyPost.isFavorite());
            }
        }

        // Demo posts render from the intent data alone. Other posts show a progress dialog until
        // onSuccessResult or onFailureResult hides it.
        if (myPost != null && myPost.isDemoPost()) {
            setViews();
            setImages();

        } else if (myPost != null) {
            showProgressDialog(false, getString(R.string.MESSAGE_PLEASE_WAIT));
            PostDetailBAL gPostsBAL = new PostDetailBAL(this, this);
            gPostsBAL.postServerRequest(myPost.getPostId());
        } else {
            noRecordText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Inflates the header and footer separately and attaches them to the answer list, so the whole
     * screen scrolls as one list. Header and footer widgets are found on those inflated views,
     * while tvNoRecord, lvAnswers and the bottom buttons come from the activity layout.
     */
    private void initViews() {
        View header = View.inflate(this, R.layout.post_view_header_layout, null);
        View footer = View.inflate(this, R.layout.post_view_footer_layout, null);
        pageView = header.findViewById(R.id.page);
        footerPageView = footer.findViewById(R.id.footerPageView);
        noRecordText = findViewById(R.id.tvNoRecord);

        ivDivider = footer.findViewById(R.id.ivDivider);

        mapContainer = footer.findViewById(R.id.mapContainer);
        cardView = footer.findViewById(R.id.ad_card_view);
        mapWrapperLayout = footer.findViewById(R.id.mapParent);

        mPager = header.findViewById(R.id.pager);
        imageCountText = header.findViewById(R.id.tvCount);

        viewSpacing = header.findViewById(R.id.viewSpacing);
        priceText = header.findViewById(R.id.tvPrice);

        headingText = header.findViewById(R.id.tvHeading);
        categoryText = header.findViewById(R.id.tvCategory);
        postTimeText = header.findViewById(R.id.tvPostTime);
        descriptionText = header.findViewById(R.id.tvDescription);
        seenCountText = header.findViewById(R.id.tvSeenCount);
        likeCountText = header.findViewById(R.id.tvLikeCount);

        ivMapDivider = footer.findViewById(R.id.ivMapDivider);

        avatar = footer.findViewById(R.id.avatarPic);
        posterNameText = footer.findViewById(R.id.tvPosterName);
        mapNoteText = footer.findViewById(R.id.tvMapNote);

        posterNeighbourParent = header.findViewById(R.id.posterNeighbourParent);
        avatarNeighbour = header.findViewById(R.id.avatarPicNeighbour);
        posterNameTextNeighbour = header.findViewById(R.id.tvPosterNameNeighbour);
        postTimeTextNeighbour = header.findViewById(R.id.tvPostTimeNeighbour);

        messagePoster = header.findViewById(R.id.tvMessage);
        messagePoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessagePoster(posterJid);
            }
        });

        answerList = findViewById(R.id.lvAnswers);
        // Header and footer are added before setAdapter, which ListView requires on platform
        // versions before API 19.
        answerList.addHeaderView(header);
        answerList.addFooterView(footer);
        // The list starts empty. onSuccessResult swaps in a new adapter for neighbour posts that
        // have answers, and onActivityResult appends answers the user adds.
        answerAdapter = new PostAnswerListAdapter(this, R.layout.post_answer_list_item, new ArrayList<PostAnswer>());
        answerList.setAdapter(answerAdapter);
        answerList.setFooterDividersEnabled(false);
        answerAdapter.setFromJid(applicationStateData.getLogin().getUserJid());
        answerAdapter.setItemList(new ArrayList<PostAnswer>());
        answerAdapter.notifyDataSetChanged();

        likeButton = header.findViewById(R.id.btnLike);
        forwardButton = header.findViewById(R.id.btnForward);
        shareButton = header.findViewById(R.id.btnShare);
        reportFlagButton = header.findViewById(R.id.btnReport);
        optionsView = header.findViewById(R.id.optionsParent);
        reportWarning = header.findViewById(R.id.prohibitedParent);

        footerOptionsView = footer.findViewById(R.id.footerContainer);
        shareOption = footer.findViewById(R.id.shareParent);
        forwardOption = footer.findViewById(R.id.forwardParent);
        reportOption = footer.findViewById(R.id.reportParent);
        shareOptionIcon = footer.findViewById(R.id.imgShare);
        forwardOptionIcon = footer.findViewById(R.id.imgForward);
        reportOptionIcon = footer.findViewById(R.id.imgReport);

        editButton = findViewById(R.id.btnEdit);
        delistButton = findViewById(R.id.btnDelist);
        repostButton = findViewById(R.id.btnRepost);
        chatsButton = findViewById(R.id.btnChats);
        answerButton = findViewById(R.id.btnAnswer);

        LikeOnClickListener likeOnClickListener = new LikeOnClickListener();
        ForwardOnClickListener forwardOnClickListener = new ForwardOnClickListener();
        ShareOnClickListener shareOnClickListener = new ShareOnClickListener();
        ReportOnClickListener reportOnClickListener = new ReportOnClickListener();
        EditOnClickListener editOnClickListener = new EditOnClickListener();
        DelistOnClickListener delistOnClickListener = new DelistOnClickListener();
        RepostOnClickListener repostOnClickListener = new RepostOnClickListener();
        ChatsOnClickListener chatsOnClickListener = new ChatsOnClickListener();
        // Captures the post id and heading as they are now. Later replacements of myPost do not
        // change what this listener sends.
        AnswerOnClickListener answerOnClickListener = new AnswerOnClickListener(this, myPost.getPostId(), myPost.getHeading());

        likeButton.setOnClickListener(likeOnClickListener);
        forwardButton.setOnClickListener(forwardOnClickListener);
        shareButton.setOnClickListener(shareOnClickListener);
        reportFlagButton.setOnClickListener(reportOnClickListener);
        // Footer options reuse the header buttons' listener instances, so sharing, forwarding and
        // reporting behave the same from either place.
        shareOption.setOnClickListener(shareOnClickListener);
        forwardOption.setOnClickListener(forwardOnClickListener);
        reportOption.setOnClickListener(reportOnClickListener);
        editButton.setOnClickListener(editOnClickListener);
        delistButton.setOnClickListener(delistOnClickListener);
        repostButton.setOnClickListener(repostOnClickListener);
        chatsButton.setOnClickListener(chatsOnClickListener);
        answerButton.setOnClickListener(answerOnClickListener);
        ProfileOnClickListener contactInfoOnClickListener = new ProfileOnClickListener();
        avatar.setOnClickListener(contactInfoOnClickListener);
        posterNameText.setOnClickListener(contactInfoOnClickListener);
        // Header and footer content stay hidden until setViews has data to show.
        pageView.setVisibility(View.GONE);
        footerPageView.setVisibility(View.GONE);

        noRecordText.setVisibility(View.GONE);

    }

    /**
     * Renders myPost into the header, footer and bottom buttons. The post falls into one of these
     * states: someone else's post (offer), the user's own post, a disabled post, a delisted post,
     * a neighbour-question post, a sample post or a demo post. Later blocks override visibility
     * set by earlier ones.
     */
    private void setViews() {
        if (myPost != null) {
            // Resets the price so that SharePost never uses a value from an earlier render when
            // the current amount is negative.
            price = "";

            pageView.setVisibility(View.VISIBLE);
            footerPageView.setVisibility(View.VISIBLE);

            noRecordText.setVisibility(View.GONE);

            // Posts that show their exact location hide the map note. INVISIBLE keeps the note's
            // space in the layout.
            if (myPost.isShowActualLocation()) {
                mapNoteText.setVisibility(View.INVISIBLE);
            }

            // For someone else's post, builds posterJid from the poster id and the JID suffix.
            // DEMO-type posts get a DCHAT window, created if needed. Other posts look up an
            // existing window, which may be null. Own posts leave posterJid to setAvatar.
            if (myPost.getPosterId() != null && !myPost.getPosterId().isEmpty() && !myPost.getPosterId().equals(XmppStringUtils.parseLocalpart(applicationStateData.getLogin().getUserJid()))) {
                myPost.setOffer(true);
                posterJid = myPost.getPosterId() + RenvetoManager.getJidPart();
                if (myPost.getPostType() != null && myPost.getPostType().equals(NewPostRequest.PostType.DEMO.name())) {
                    chatWindow = applicationStateData.getAddChatWindow(posterJid, ChatWindow.ChatType.DCHAT);
                } else {
                    chatWindow = applicationStateData.getChatWindow(posterJid);
                }

            }
            PostCategory pCat = DBAdapter.getInstance().getPostCategory(myPost.getCategoryId());
            PostCategory pParentCat = DBAdapter.getInstance().getPostCategory(myPost.getParentCategoryId());

            // When the category has a parent, the label combines both titles, each resolved as a
            // string resource name, through the post_category_button_text format. Otherwise the
            // stored title is shown as it is.
            if (pCat != null && pCat.getTitle() != null) {
                String title = pCat.getTitle();
                if (pCat.getParentCategoryId() != null && !pCat.getParentCategoryId().isEmpty()) {
                    PostCategory parent = DBAdapter.getInstance().getPostCategory(pCat.getParentCategoryId());
                    title = String.format(getString(R.string.post_category_button_text), RenvetoManager.getStringResourceByName(this, parent.getTitle()), RenvetoManager.getStringResourceByName(this, pCat.getTitle()));
                }
                categoryText.setText(title);
            }

            // Post time text is built once here and placed into either the normal header or the
            // neighbour header.
            String postTime = DateTimeUtility.formatPostDate("", new Date(myPost.getPostDate()), this);

            // An amount of exactly 0.0 still passes and shows a formatted price. Only a negative
            // amount hides the price view.
            if (myPost.getAmount() >= 0.0) {
                price = RenvetoManager.getCurrencyString(myPost.getAmount(), myPost.getCurrency());
            } else {
                priceText.setVisibility(View.GONE);
            }
            priceText.setText(price);

            if (myPost.getHeading() != null) {
                headingText.setText(myPost.getHeading());
            } else {
                headingText.setText("");
            }

            descriptionText.setText(myPost.getDescription());

            // An empty description hides its view. This call expects getDescription to return a
            // non-null value.
            if (myPost.getDescription().isEmpty()) {
                descriptionText.setVisibility(View.GONE);
            }

            seenCountText.setText(String.valueOf(myPost.getSeenCount()));
            likeCountText.setText(String.valueOf(myPost.getLikeCount()));

            // Asks for the map only while googleMap is still null, so rendering again does not
            // request a second callback.
            setUpMapIfNeeded();

            // Viewer of someone else's post: like, report and the repost button are shown, and
            // edit, delist and chats are hidden. In this mode the repost button opens a chat with
            // the poster (see RepostOnClickListener).
            if (myPost.isOffer()) {
                forwardOption.setVisibility(View.VISIBLE);
                reportOption.setVisibility(View.VISIBLE);
                likeButton.setVisibility(View.VISIBLE);
                reportFlagButton.setVisibility(View.VISIBLE);
                editButton.setVisibility(View.GONE);
                delistButton.setVisibility(View.GONE);
                repostButton.setVisibility(View.VISIBLE);
                chatsButton.setVisibility(View.GONE);

                posterName = "";
                String fullName = null;
                // Looks up the poster's vCard over the XMPP connection when one exists. Any
                // exception leaves fullName null. For example, local part "bob" with first name
                // "Bob" and last name "Lee" gives "bob (Bob Lee)", a first name alone gives "bob
                // (Bob)", and no vCard gives "bob".
                XMPPTCPConnection tcpConnection = XmppClient.getInstance().getXMPPConnection();
                if (tcpConnection != null) {

                    try {
                        VCardManager vCardManager = VCardManager.getInstanceFor(tcpConnection);
                        final VCard vCard = vCardManager.loadVCard(JidCreate.entityBareFrom(posterJid));
                        if (vCard.getFirstName() != null) {
                            fullName = vCard.getFirstName();
                        }
                        if (vCard.getLastName() != null) {
                            if (fullName != null) {
                                fullName += " " + vCard.getLastName();
                            } else {
                                fullName = vCard.getLastName();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                String userName = XmppStringUtils.parseLocalpart(posterJid);
                posterName = userName;
                if (fullName != null) {
                    posterName += " (" + fullName + ")";
                }
                // Someone else's delisted post shows the warning, hides the option row and the
                // action buttons, and disables the footer options and their icons. A live post
                // shows both option rows.
                if (myPost.isDelist()) {
                    reportWarning.setVisibility(View.VISIBLE);
                    optionsView.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                    delistButton.setVisibility(View.GONE);
                    repostButton.setVisibility(View.GONE);
                    forwardOption.setEnabled(false);
                    reportOption.setEnabled(false);
                    shareOption.setEnabled(false);
                    reportOptionIcon.setEnabled(false);
                    forwardOptionIcon.setEnabled(false);
                    shareOptionIcon.setEnabled(false);

                } else {
                    reportWarning.setVisibility(View.GONE);
                    optionsView.setVisibility(View.VISIBLE);
                    footerOptionsView.setVisibility(View.VISIBLE);
                }
                // Neighbour questions move the poster name and time into the neighbour header and
                // replace messaging with the answer button. Otherwise the repost button is
                // relabelled as "message" followed by the poster's user name.
                if (askANeighbourPost) {
                    posterNeighbourParent.setVisibility(View.VISIBLE);
                    categoryText.setVisibility(View.GONE);
                    postTimeText.setVisibility(View.GONE);
                    posterNameTextNeighbour.setText(userName);
                    postTimeTextNeighbour.setText(postTime);
                    repostButton.setVisibility(View.GONE);
                    answerButton.setVisibility(View.VISIBLE);
                } else {
                    postTimeText.setText(postTime);
                    repostButton.setText(getString(R.string.message) + " " + userName);
                }
                posterNameText.setText(posterName);

            } else {
                // Own post: liking and reporting are hidden or disabled, and the chats button is
                // shown. Disabled is checked before delisted, so a post that is both shows the
                // disabled state.
                likeButton.setVisibility(View.GONE);
                reportFlagButton.setVisibility(View.GONE);
                chatsButton.setVisibility(View.VISIBLE);
                reportOptionIcon.setEnabled(false);
                reportOption.setEnabled(false);
                if (myPost.isDisabled()) {
                    reportWarning.setVisibility(View.VISIBLE);
                    delistButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);
                    optionsView.setVisibility(View.GONE);
                    forwardOption.setEnabled(false);
                    reportOption.setVisibility(View.GONE);
                    shareOption.setEnabled(false);
                    reportOptionIcon.setVisibility(View.GONE);
                    forwardOptionIcon.setEnabled(false);
                    shareOptionIcon.setEnabled(false);

                } else if (myPost.isDelist()) {
                    repostButton.setVisibility(View.VISIBLE);
                    delistButton.setVisibility(View.GONE);
                    editButton.setVisibility(View.GONE);

                } else {
                    editButton.setVisibility(View.VISIBLE);
                    delistButton.setVisibility(View.VISIBLE);
                    repostButton.setVisibility(View.GONE);
                }
                // Own neighbour question: the header shows the user's own name, and messaging the
                // poster is disabled because the poster is the user.
                if (askANeighbourPost) {
                    posterNeighbourParent.setVisibility(View.VISIBLE);
                    categoryText.setVisibility(View.GONE);
                    postTimeText.setVisibility(View.GONE);
                    ivMapDivider.setVisibility(View.GONE);
                    posterNameTextNeighbour.setText(applicationStateData.getLogin().getUserName());
                    postTimeTextNeighbour.setText(postTime);
                    repostButton.setVisibility(View.GONE);
                    answerButton.setVisibility(View.VISIBLE);
                    messagePoster.setEnabled(false);
                } else {
                    postTimeText.setText(postTime);
                }
                posterName = applicationStateData.getLogin().getUserName();
                posterNameText.setText(posterName);
            }

            if (myPost != null) {
                // Sample posts hide forwarding and sharing in both the header and the footer.
                // ShareOnClickListener and ForwardOnClickListener ignore sample posts too.
                if (myPost.isSamplePost()) {
                    forwardButton.setVisibility(View.GONE);
                    shareButton.setVisibility(View.GONE);

                    forwardOption.setVisibility(View.GONE);
                    shareOption.setVisibility(View.GONE);
                }
            }

            // Syncs the like button with the favorite flag and draws the avatar. The poster's
            // picture is downloaded only when a chat window exists; the receiver from onCreateSub
            // redraws the avatar when a download broadcast for that window arrives.
            resetButtons();
            setAvatar("");
            if (chatWindow != null) {
                downloadPicFromServer();
            }

            // A parent category of type 1 or 2 hides the price. Any other type, or no parent
            // category, keeps the visibility chosen above.
            if (pParentCat != null && pParentCat.getType() == 2) {
                priceText.setVisibility(View.GONE);
            } else if (pParentCat != null && pParentCat.getType() == 1) {
                priceText.setVisibility(View.GONE);
            }
            // Demo posts other than the sample type turn every action off. This block runs last,
            // so it overrides all visibility chosen above.
            if (myPost.isDemoPost() && !myPost.getDemoPost().equals(MyPost.DemoPostType.SamplePost)) {
                shareOption.setEnabled(false);
                forwardOption.setEnabled(false);
                reportOption.setEnabled(false);
                shareOptionIcon.setEnabled(false);
                forwardOptionIcon.setEnabled(false);
                reportOptionIcon.setEnabled(false);
                editButton.setVisibility(View.GONE);
                delistButton.setVisibility(View.GONE);
                repostButton.setVisibility(View.GONE);
                chatsButton.setVisibility(View.GONE);
                likeButton.setEnabled(false);
                forwardButton.setEnabled(false);
                shareButton.setEnabled(false);
                reportFlagButton.setEnabled(false);
            }
        } else {
            noRecordText.setText(getString(R.string.post_not_found));
            noRecordText.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fills the image pager from one source, then falls back to the post's image URLs when that
     * source is empty. For example, a post with no stored media and three image URLs gets three
     * pager pages.
     */
    private void setImages() {
        if (myPost != null) {
            // SamplePost starts with an empty list, so it uses only the fallback URLs. Other demo
            // posts get one entry carrying the demo drawable. Real posts read their stored media
            // by post id.
            if (myPost.getDemoPost().equals(MyPost.DemoPostType.SamplePost)) {
                selectedMediaList = new ArrayList<>();
            } else if (myPost.isDemoPost()) {
                MyPostMedia media = new MyPostMedia();
                media.setDemoPost(true);
                media.setDemoDrawable(myPost.getDemoDrawable());
                selectedMediaList = new ArrayList<>();
                selectedMediaList.add(media);
            } else {
                selectedMediaList = (ArrayList<MyPostMedia>) DBAdapter.getInstance().getAllPostMedia(myPost.getPostId());
            }

            if (selectedMediaList == null) {
                selectedMediaList = new ArrayList<>();
            }

            if (selectedMediaList.size() == 0) {
                if (myPost.getImages() != null && myPost.getImages().size() > 0) {
                    selectedMediaList = new ArrayList<>();
                    for (String imageUrl : myPost.getImages()) {
                        MyPostMedia myPostMedia = new MyPostMedia();
                        myPostMedia.setPostMediaUrl(imageUrl);
                        selectedMediaList.add(myPostMedia);
                    }
                }
            }

            // The pager is set to half the display height, for example 960 pixels on a
            // 1920-pixel-tall screen. The count text starts at the first page.
            if (selectedMediaList.size() > 0) {
                setImageCountText(0);
                mediaAdapter = new PostImageViewerAdapter(this, selectedMediaList, R.layout.post_image_viewer_detail, R.color.renveto_window_background_color);
                mediaAdapter.setCallback(this);
                mPager.setAdapter(mediaAdapter);

                ViewGroup.LayoutParams layoutParams = mPager.getLayoutParams();
                layoutParams.height = ImageUtility.getDeviceDisplaySize().y / 2;
                mPager.setLayoutParams(layoutParams);
                mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {
                    }

                    @Override
                    public void onPageSelected(int i) {

                        setImageCountText(i);
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });

            } else {
                // With no images, the pager and the count are hidden and a spacer keeps the header
                // layout apart.
                mPager.setVisibility(View.GONE);
                imageCountText.setVisibility(View.GONE);
                viewSpacing.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Formats the one-based page number and the total. For example, page index 0 of 4 passes "1"
     * and "4" to post_image_count_title_text.
     */
    private void setImageCountText(int i) {

        imageCountText.setText(String.format(getString(R.string.post_image_count_title_text), String.valueOf(i + 1), String.valueOf(selectedMediaList.size())));

    }

    @Override
    public void onResumeSub() {
        super.onResumeSub();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (picDownloadReceiver != null) {
            unregisterReceiver(picDownloadReceiver);
        }
    }

    @Override
    public void setActionBarTitle(String title) {
        super.setActionBarTitle(PostViewActivity.class.getSimpleName());
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object tag) {
        if (response instanceof PostDetailResponse) {
            hideProgressDialog();
            RenvetoManager.addEvent(this, ANALYTICS_HOME_OPEN_SUCCESSFUL);
            final PostFound postFound = ((PostDetailResponse) response).getPost();
            // Builds the refreshed post from server data, then copies over the local favorite,
            // delist and offer flags. For someone else's post, the disabled flag follows the
            // server's prohibited flag. The result is stored and becomes myPost.
            MyPost myPostTemp = new MyPost(postFound);
            myPostTemp.setFavorite(myPost.isFavorite());
            myPostTemp.setDelist(myPost.isDelist());
            myPostTemp.setOffer(myPost.isOffer());
            if (myPost.isOffer()) {
                myPostTemp.setDisabled(postFound.isProhibited());
            }
            DBAdapter.getInstance().update(myPostTemp);
            myPost = myPostTemp;
            // Neighbour questions with answers get a fresh adapter that has the callback set,
            // which the one from initViews lacks. Answers without a date get the current time, and
            // then all answers are sorted oldest first. For example, 10:05, none and 09:00 become
            // 09:00, 10:05, now.
            if (askANeighbourPost && postFound.getPostAnswers().size() > 0) {
                answerAdapter = new PostAnswerListAdapter(this, R.layout.post_answer_list_item, new ArrayList<PostAnswer>());
                answerAdapter.setFromJid(applicationStateData.getLogin().getUserJid());
                answerAdapter.setCallback(this);
                answerList.setAdapter(answerAdapter);
                final List<PostAnswer> postAnswers = postFound.getPostAnswers();
                for (PostAnswer postAnswer : postAnswers) {
                    if (postAnswer.getAnswerDate() == null) {
                        postAnswer.setAnswerDate(new Date());
                    }
                }
                Collections.sort(postAnswers, new Comparator<PostAnswer>() {
                    @Override
                    public int compare(PostAnswer postAnswer, PostAnswer t1) {

                        return postAnswer.getAnswerDate().compareTo(t1.getAnswerDate());
                    }
                });
                answerAdapter.setItemList(postAnswers);
                answerAdapter.notifyDataSetChanged();
            }

            // Someone else's real post that is disabled or delisted shows only a message, with
            // disabled taking precedence. The page stays hidden as initViews left it. Every other
            // post gets its images and views rendered.
            if (!myPost.isDemoPost() && myPost.isOffer() && (myPost.isDelist() || myPost.isDisabled())) {
                if (myPost.isDisabled()) {
                    noRecordText.setText(getString(R.string.report_message));
                    noRecordText.setVisibility(View.VISIBLE);
                } else {
                    if (myPost.isDelist()) {
                        noRecordText.setText(getString(R.string.delist_message));
                        noRecordText.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                setImages();
                setViews();
            }
        } else if (tag.equals("like")) {
            myPost.setFavorite(true);
            myPost.setLikeCount(myPost.getLikeCount() + 1);
            likeCountText.setText(String.valueOf(myPost.getLikeCount()));
            DBAdapter.getInstance().update(myPost);
        } else if (tag.equals("flag")) {
            // nothing to update after a report
        } else if (tag.equals("delist")) {
            // Delist success records the current time in milliseconds and swaps the edit and
            // delist buttons for repost.
            myPost.setDelist(true);
            myPost.setDelistDate(System.currentTimeMillis());
            DBAdapter.getInstance().update(myPost);
            editButton.setVisibility(View.GONE);
            delistButton.setVisibility(View.GONE);
            repostButton.setVisibility(View.VISIBLE);


        } else if (tag.equals("repost")) {
            // Repost success clears the delist flag and shows the delist button again.
            myPost.setDelist(false);
            DBAdapter.getInstance().update(myPost);
            repostButton.setVisibility(View.GONE);
            delistButton.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object tag) {
        // Results can arrive after the activity is gone. Returning early keeps the code from
        // touching destroyed views and dialogs.
        if (isDestroyed()) {
            return;
        }
        hideProgressDialog();
        // "805" only shows a dialog. "808" marks the post disabled and "807" marks it delisted;
        // both save the post and show the matching message. Every other code is logged with the
        // post id and shown through the error message lookup.
        if (errorCode.getErrorCode().equals("805")) {
            AlertDialogAndNotificationUtility.showOKDialog(this, getString(R.string.poster_reported_error_message));
        } else if (errorCode.getErrorCode().equals("808")) {
            if (myPost != null) {
                myPost.setDisabled(true);
                DBAdapter.getInstance().update(myPost);
            }
            noRecordText.setText(getString(R.string.report_message));
            noRecordText.setVisibility(View.VISIBLE);
        } else if (errorCode.getErrorCode().equals("807")) {

            if (myPost != null) {
                myPost.setDelist(true);
                DBAdapter.getInstance().update(myPost);
            }
            noRecordText.setText(getString(R.string.delist_message));
            noRecordText.setVisibility(View.VISIBLE);

        } else {
            Bundle events = new Bundle();
            events.putString("error_code", errorCode.getErrorCode());
            if (myPost != null) {
                events.putString("post_id", myPost.getPostId());
            }
            RenvetoManager.addEvent(this, ANALYTICS_HOME_OPEN_FAILED, events);
            noRecordText.setText(RenvetoManager.getErrorMessage(this, errorCode));
            noRecordText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests the map asynchronously while none is held. onMapReady receives it. If the fragment
     * is missing, no map is set up.
     */
    private void setUpMapIfNeeded() {
        if (googleMap == null) {
            view = findViewById(R.id.map);
            view.setDrawingCacheEnabled(true);
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
        }
    }

    /**
     * Draws the post's location on the map and centres the camera on it. A marker shows an exact
     * location, and a circle shows an approximate one.
     */
    private void handleNewLocation() {
        LatLng latLng = new LatLng(myPost.getLatitude(), myPost.getLongitude());
        double radius;
        int zoomLevel = 14;
        // A position of exactly (0, 0) counts as no location. The method returns before drawing
        // anything or moving the camera.
        if (latLng.latitude == 0 && latLng.longitude == 0) {
            return;
        }
        // Exact location: clears any earlier circle and marker, puts a marker at the real position
        // and centres on it.
        if (myPost.isShowActualLocation()) {
            randomLatLng = latLng;
            MarkerOptions options = new MarkerOptions().position(latLng);
            if (googleMapCircle != null) {
                googleMapCircle.remove();
            }
            if (googleMapMarker != null) {
                googleMapMarker.remove();
            }
            googleMapMarker = googleMap.addMarker(options);

        } else {
            // The circle is drawn only while randomMarker is null. Sample posts copy their exact
            // coordinates into the approximate ones first.
            if (randomMarker == null) {
                if (myPost.isSamplePost()) {
                    myPost.setApproxLatitude(myPost.getLatitude());
                    myPost.setApproxLongitude(myPost.getLongitude());
                }
                randomLatLng = new LatLng(myPost.getApproxLatitude(), myPost.getApproxLongitude());
                // Sample posts and DEMO-type posts get an 8046.7 m circle at zoom 10. Others get a
                // 500 m circle at zoom 14.
                if (myPost.getDemoPost().equals(MyPost.DemoPostType.SamplePost) || (myPost.getPostType()!=null && myPost.getPostType().equals(NewPostRequest.PostType.DEMO.toString()))) {
                    radius = CIRCLE_RADIUS_DEMO;
                    zoomLevel = ZOOM_LEVEL_DEMO;
                } else {
                    radius = CIRCLE_RADIUS;
                }
                CircleOptions circleOptions = new CircleOptions()
                        .center(randomLatLng)
                        .radius(radius).strokeWidth(3)
                        .strokeColor(ContextCompat.getColor(this, R.color.post_circle_color_border))
                        .fillColor(ContextCompat.getColor(this, R.color.post_circle_color));

                if (googleMapCircle != null) {
                    googleMapCircle.remove();
                }
                if (googleMapMarker != null) {
                    googleMapMarker.remove();
                }
                googleMapCircle = googleMap.addCircle(circleOptions);
            }

        }
        // Moves the camera without animation, to the exact or approximate centre chosen above.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(randomLatLng, zoomLevel));
    }

    /**
     * Loads the poster's avatar from the server. If that fails, a generated thumbnail built from a
     * name and a color is used instead.
     */
    private void setAvatar(String filePath) {

        int photoRoundSize = getResources().getDimensionPixelSize(R.dimen.post_profile_thumb_round_size);
        int size = getResources().getDimensionPixelSize(R.dimen.contact_avatar_width);
        String name, color = null;
        // Neighbour questions use the contact avatar width. Every other post uses the post's round
        // thumbnail size.
        size = askANeighbourPost ? size : photoRoundSize;
        // Someone else's post takes the fallback name and color from the chat window, or the local
        // part of posterJid when there is none. An own post uses the profile's first name when the
        // profile has a display picture URL that is not a server URL, and the login user name
        // otherwise.
        if (myPost.isOffer() && myPost.getPosterId() != null) {

            if (chatWindow != null) {
                name = chatWindow.getNickname();
                color = chatWindow.getColor();

            } else {
                name = XmppStringUtils.parseLocalpart(posterJid);
            }
        } else {
            Profile profile = DBAdapter.getInstance().getProfile();
            if (profile != null && profile.getDisplayPictureUrl() != null && !RenvetoManager.isServerUrl(profile.getDisplayPictureUrl())) {
                name = profile.getFirstName();

            } else {
                name = applicationStateData.getLogin().getUserName();
            }


            // Own posts point posterJid at the current user. MessagePoster and the avatar URL then
            // use that JID.
            posterJid = applicationStateData.getLogin().getUserName() + RenvetoManager.getJidPart();
        }
        final String finalUserName = name;
        final String finalColor = color;
        final int finalSize = size;
        // The picture is a square of finalSize pixels. On error, the fallback drawable is built
        // from the final name and color; the color stays null for own posts and when no chat
        // window exists.
        Picasso.get().load(ImageUtility.getAvatarThumbServerUrl(posterJid)).resize(size, size).into(avatar, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {

                Drawable drawable = UIUtility.loadContactPhotoThumbnail(PostViewActivity.this, -1, null, R.drawable.single_profile, finalUserName, finalSize, finalColor);
                avatar.setImageDrawable(drawable);
            }
        });
    }

    /**
     * Saves the poster's avatar from the server and ties it to the chat window id. The receiver
     * registered in onCreateSub matches on that same id.
     */
    private void downloadPicFromServer() {
        ImageUtility.saveAvatarFromServerUrl(getApplicationContext(), chatWindow.getSourceJid(), ImageUtility.getAvatarThumbServerUrl(chatWindow.getSourceJid()), chatWindow.getChatWindowId());
    }

    /**
     * Builds the share texts and opens the share dialog, attaching a thumbnail of the first image
     * when the post has images.
     */
    public void SharePost() {
        // The subject is share_post_title with the heading. The body joins the poster line, an
        // optional price line, an optional description and a closing line, separated by blank
        // lines. The SMS text is the subject, a blank line, then the body.
        final String sharingText = String.format(getString(R.string.post_share_title), myPost.getHeading());
        String smsAndEmailText = String.format(getString(R.string.poster), posterName);
        if (price != null && !price.isEmpty()) {
            smsAndEmailText += "\n\n" + String.format(getString(R.string.price), price);
        }
        if (myPost.getDescription() != null && !myPost.getDescription().isEmpty()) {
            smsAndEmailText += "\n\n" + myPost.getDescription();
        }
        smsAndEmailText += "\n\n" + String.format(getString(R.string.post_share_email_text));
        final String finalEmailText = smsAndEmailText;
        final String smsText = sharingText + "\n\n" + smsAndEmailText;

        final String title = getString(R.string.share_this_post);

        // The thumbnail is named after the base name of the first image URL. For example,
        // ".../photos/abc123.png" becomes "abc123.jpg" in public Pictures. An existing file opens
        // the dialog at once. Otherwise Picasso downloads the image, and the target saves it and
        // then opens the dialog.
        if (myPost.getImages() != null && myPost.getImages().size() > 0) {
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // shareThumbnail is assigned before the load starts, so it is set inside this
                    // callback. The bitmap is written as JPEG at quality 50.
                    if (!shareThumbnail.exists()) {
                        try {
                            FileOutputStream out = new FileOutputStream(shareThumbnail);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                            out.flush();
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                    openShareDialog(title, null, null, true, smsText, finalEmailText, sharingText, shareThumbnail);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }

            };

            String actualFullSizeUrl = myPost.getImages().get(0);
            imageTitle = FilenameUtils.getBaseName(actualFullSizeUrl) + ".jpg";

            shareThumbnail = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), imageTitle);
            if (shareThumbnail.exists()) {
                openShareDialog(title, null, null, true, smsText, finalEmailText, sharingText, shareThumbnail);
            } else {
                Picasso.get().load(actualFullSizeUrl).into(target);
            }
        } else {
            // Without images, shareThumbnail is passed as it stands. It is null unless an earlier
            // share on this screen set it.
            openShareDialog(title, null, null, true, smsText, finalEmailText, sharingText, shareThumbnail);
        }
    }

    /**
     * On Android N and later, the file goes out as a FileProvider content URI under
     * "<package>.provider", because file URIs handed to other apps are rejected there. Older
     * versions use a plain file URI. A null file gives a null URI.
     */
    private void openShareDialog(String title, String shareText, String linkUrl, boolean isSharable, String smsText, String emailText, String emailSubject, File file) {
        String authority = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getPackageName() + ".provider" : null;
        Uri fileUri = null;
        if (file != null) {
            fileUri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                    FileProvider.getUriForFile(PostViewActivity.this, authority, file) : Uri.fromFile(file);
        }
        AlertDialogAndNotificationUtility.openInviteDialog(PostViewActivity.this, title, shareText, linkUrl, isSharable, smsText, emailText, emailSubject, fileUri, null);
    }

    /**
     * Called only when a like turns on. The toast always shows, but sample posts send no request
     * to the server.
     */
    public void LikePost() {
        AlertDialogAndNotificationUtility.showToastMessage(PostViewActivity.this, PostViewActivity.this.getString(R.string.like_message));
        if (!myPost.isSamplePost()) {
            DoReact("like");
        }

    }

    /**
     * Lets the user pick a chat through NewChatActivity. sharePost receives the picked JID under
     * FORWARD_TO_JID.
     */
    public void ForwardPost() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("FORWARD_TO_JID", applicationStateData.getLogin().getUserJid());
        ApplicationStateManagementUtility.launchActivityForResult(this, REQUEST_CODE_POST_FORWARD, NewChatActivity.class, (Serializable) param, "FORWARD_POST_ACTION");

    }

    /**
     * Sends a "flag" request unless the post is a sample. The confirmation toast shows either way.
     */
    public void ReportPost() {
        if (myPost != null) {
            if (!myPost.isSamplePost()) {
                DoReact("flag");
            }
            AlertDialogAndNotificationUtility.showToastMessage(PostViewActivity.this, PostViewActivity.this.getString(R.string.report_message));
        }
    }

    /**
     * Asks the server to delist the post, with this activity as the handler. The "delist" branch
     * of onSuccessResult updates the post and the buttons.
     */
    public void DelistPost() {
        RenvetoManager.UpdatePostStatus(this, "delist", myPost, this);
    }

    /**
     * Starts the repost editor without asking for a result, so onActivityResult gets nothing back
     * from it.
     */
    public void RepostPost() {

        if (myPost != null) {
            ApplicationStateManagementUtility.launchActivity(this, NewLocalPostActivity.class, myPost.getPostId(), PostViewActivity.REPOST_POST_ACTION);
        }

    }

    /**
     * Stores the post locally as a favorite, with its first media as icon, before opening the
     * chat. A null JID only saves the post. The chat gets the JID, the post and the CHAT_LIST
     * marker.
     */
    public void MessagePoster(String jid) {

        if (myPost != null) {
            if (selectedMediaList != null && selectedMediaList.size() > 0) {
                String path = selectedMediaList.get(0).getPostMediaUrl();
                myPost.setIconPath(path);
            }
            myPost.setFavorite(true);
            DBAdapter.getInstance().replace(myPost);
            savePostMedia();
        }
        if (jid != null) {
            HashMap<String, Object> param = new HashMap<>();
            param.put("JITID_VALUE", jid);
            param.put("POST", myPost);
            param.put("CHAT_LIST", "CHAT_LIST");
            ApplicationStateManagementUtility.launchActivity(this, ChatActivity.class, param);

        }
    }

    /**
     * Opens the editor for a result. onActivityResult reloads the post from the database after a
     * successful edit.
     */
    public void EditPost() {

        if (myPost != null) {
            ApplicationStateManagementUtility.launchActivityForResult(this, REQUEST_CODE_EDIT_POST, NewLocalPostActivity.class, myPost.getPostId(), PostViewActivity.EDIT_POST_ACTION);
        }

    }

    /**
     * Opens the full-screen image viewer at the tapped page, with the whole media list and the
     * post.
     */
    @Override
    public void rowClicked(int position, View view) {
        Intent intent = new Intent(PostViewActivity.this, PostImageViewerActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("POST", myPost);
        b.putSerializable("returnedMedia", selectedMediaList);
        b.putInt("returnedMediaList", position);
        b.putInt("requestCode", 39000);
        intent.putExtras(b);
        startActivityForResult(intent, 39000);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // The wrapper layout is initialized with the map and the marker bottom offset before the
        // map is stored and configured.
        mapWrapperLayout.init(googleMap, getResources().getDimensionPixelSize(R.dimen.marker_bottom_offset));

        if (googleMap != null) {
            this.googleMap = googleMap;
            // Plain map with no zoom buttons and no map toolbar. The footer map is meant for
            // viewing, and a tap opens the full viewer.
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            this.googleMap.getUiSettings().setZoomControlsEnabled(false);
            this.googleMap.getUiSettings().setMapToolbarEnabled(false);
            // Without location permission the map is left without a click listener and without the
            // marker or circle. The stored request code REQUEST_CODE_LOCATION lets onActivityResult
            // finish this setup once the permission screen returns.
            if (!LocationUtility.checkSelfPermission(PostViewActivity.this)) {
                setRequestCode(PermissionJustificationActivity.REQUEST_CODE_LOCATION);
                RenvetoManager.showLocationPermissions(this, 115, settingsOnClickListener);
            } else {
                this.googleMap.setMyLocationEnabled(false);
                this.googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {
                        RenvetoLocation renvetoLocation = new RenvetoLocation();
                        renvetoLocation.setLatitude(latLng.latitude);
                        renvetoLocation.setLongitude(latLng.longitude);
                        renvetoLocation.setOutgoing(true);
                        renvetoLocation.setTime(myPost.getPostDate());


                        HashMap<String, Object> param = new HashMap<>();
                        param.put("returnedMedia", renvetoLocation);
                        if (chatWindow != null) {
                            param.put("FORWARD_TO_JID", chatWindow.getSourceJid());
                        }
                        param.put("LAT_LANG", randomLatLng);
                        param.put("ACTUAL_LOCATION", myPost.isShowActualLocation());
                        // CIRCLE_RADIUS is sent only for approximate locations, because only that
                        // branch of handleNewLocation creates googleMapCircle. handleNewLocation
                        // returns early for a (0, 0) location, and then no radius is sent.
                        if (!myPost.isShowActualLocation() && googleMapCircle != null) {
                            param.put("CIRCLE_RADIUS", googleMapCircle.getRadius());
                        }

                        ApplicationStateManagementUtility.launchActivity(PostViewActivity.this, PostLocationMapViewerActivity.class, (Serializable) param, "FORWARD_MESSAGE_ACTION");

                    }
                });
                handleNewLocation();
            }
        }
    }

    @Override
    public void messageCommentor(int position, PostAnswer answer) {

        MessagePoster(answer.getCommenter() + RenvetoManager.getJidPart());
    }

    /**
     * Delists only when the positive button of the confirmation dialog is pressed.
     */
    private class DelistOnDialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int i) {

            if (i == DialogInterface.BUTTON_POSITIVE) {
                DelistPost();
            }
        }
    }


    /**
     * Reports only when the positive button is pressed. Any other button closes the dialog without
     * action.
     */
    private class ReportOnDialogClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int i) {

            if (i == DialogInterface.BUTTON_POSITIVE) {
                ReportPost();
            }
        }
    }

    /**
     * The same button has two roles. For someone else's post it opens a chat with the poster,
     * matching its "message" label. For an own post it starts a repost.
     */
    private class RepostOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (myPost.isOffer()) {
                MessagePoster(posterJid);
            } else {
                RepostPost();
            }
        }
    }

    /**
     * Asks for confirmation with the remove_post text before delisting.
     */
    private class DelistOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            AlertDialogAndNotificationUtility.showConfirmationDialog(PostViewActivity.this, PostViewActivity.this.getText(R.string.remove_post).toString(), new DelistOnDialogClickListener());

        }
    }

    private class EditOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            EditPost();
        }
    }

    /**
     * Shows a confirmation with Report and Cancel labels. The report goes out only on confirm.
     */
    private class ReportOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (myPost != null) {
                AlertDialogAndNotificationUtility.showConfirmationDialog(PostViewActivity.this, PostViewActivity.this.getText(R.string.report_confirm_message).toString(), getString(R.string.report), getString(R.string.cancel), new ReportOnDialogClickListener(), "");

            }

        }
    }

    /**
     * Sample posts are ignored here, matching the hidden share controls from setViews.
     */
    private class ShareOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (myPost != null && !myPost.isSamplePost()) {
                SharePost();
            }
        }
    }

    /**
     * Sample posts are ignored here, as they are for sharing.
     */
    private class ForwardOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (myPost != null && !myPost.isSamplePost()) {
                ForwardPost();
            }
        }
    }

    /**
     * Toggles the favorite flag locally and saves it. Only turning it on stores the media and
     * sends a like. For example, false to true selects the button, saves the media, shows the
     * toast and sends "like"; true to false just deselects the button.
     */
    private class LikeOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (myPost != null) {
                myPost.setFavorite(!myPost.isFavorite());
                DBAdapter.getInstance().replace(myPost);
                resetButtons();
                if (myPost.isFavorite()) {
                    savePostMedia();
                    LikePost();
                }
            }
        }
    }

    /**
     * Static, and holds the activity only through a weak reference, so the listener does not keep
     * a finished activity alive. It does nothing when the activity is gone or the post id is null.
     */
    private static class AnswerOnClickListener implements View.OnClickListener {
        private WeakReference<Activity> wActivity;
        private String postId;
        private String postTitle;

        AnswerOnClickListener(Activity activity, String postId, String postTitle) {
            this.wActivity = new WeakReference<>(activity);
            this.postId = postId;
            this.postTitle = postTitle;
        }

        @Override
        public void onClick(View view) {
            Activity activity = wActivity.get();
            if (activity != null && postId != null) {
                HashMap<String, Object> param = new HashMap<>();
                param.put("POST_ID", postId);
                param.put("POST_TITLE", postTitle);
                ApplicationStateManagementUtility.launchActivityForResult(activity, REQUEST_CODE_ANSWER, AnswerPostActivity.class, param);
            }
        }
    }

    /**
     * Only someone else's post opens contact info, passing the poster's JID as GROUP_JID.
     */
    private class ProfileOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (myPost.isOffer()) {
                HashMap<String, Object> param = new HashMap<>();
                param.put("GROUP_JID", myPost.getPosterId() + RenvetoManager.getJidPart());
                ApplicationStateManagementUtility.launchActivity(PostViewActivity.this, ContactInfoActivity.class, param);
            }
        }
    }

    /**
     * Only an own post opens the main screen with the post, to list its chats.
     */
    private class ChatsOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!myPost.isOffer()) {
                HashMap<String, Object> param = new HashMap<>();
                param.put("POST", myPost);
                ApplicationStateManagementUtility.launchActivity(PostViewActivity.this, RenvetoMainActivity.class, param);
            }
        }
    }

    /**
     * The like button's selected state always mirrors the favorite flag.
     */
    private void resetButtons() {
        if (myPost.isFavorite()) {
            likeButton.setSelected(true);
        } else {
            likeButton.setSelected(false);
        }
    }

    /**
     * Replaces the stored media rows for someone else's post with one row per image URL, each
     * keyed by the post id. Own posts are skipped. A post with no images just has its rows
     * removed.
     */
    private void savePostMedia() {
        if (!myPost.isOffer()) {
            return;
        }
        DBAdapter.getInstance().removeAllPostMedia(myPost.getPostId());
        List<String> images = myPost.getImages();
        if (images != null && images.size() > 0) {
            List<MyPostMedia> myPostMediaList = new ArrayList<>();
            for (String imageUrl : images) {
                MyPostMedia myPostMedia = new MyPostMedia();
                myPostMedia.setPostMediaUrl(imageUrl);
                myPostMedia.setPostMediaId(myPost.getPostId());
                myPostMediaList.add(myPostMedia);
            }
            DBAdapter.getInstance().insert(myPostMediaList);
        }
    }

    /**
     * Sends a reaction request ("like" or "flag") on a background task.
     */
    private void DoReact(String activityName) {
        new PostReactTask(activityName).execute();
    }

    /**
     * Runs the request in doInBackground, away from the UI thread, with this activity as the
     * handler. myPost is read when the task runs, not when it is created.
     */
    private class PostReactTask extends AsyncTask<Void, Void, Void> {
        private String activityName;

        PostReactTask(String activityName) {
            this.activityName = activityName;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PostReactBAL gPostsBAL = new PostReactBAL(PostViewActivity.this, PostViewActivity.this);
            gPostsBAL.postServerRequest(myPost.getPostId(), activityName);
            return null;
        }
    }


}
