/*
 * Shows one poster's profile: a header with avatar and name above a swipe list of their posts
 * mixed with native ads. On create it reads the poster id from the intent, appends the JID suffix,
 * looks up an existing chat window for that JID and, when an XMPP connection is present, loads the
 * vCard to add a real name. It then sends a profile request and shows a progress dialog. The
 * success callback turns sellable, then non-sellable, posts into MyPost items, gives each its
 * parent category when one is set, adds ads and refreshes the adapter. Both callbacks hide the
 * dialog.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.posting.clientapi.beans.response.PostFound;
import com.renveto.posting.clientapi.beans.response.PosterProfileResponse;
import com.synozo.android.R;
import com.synozo.android.adpaters.PostsAdapter;
import com.synozo.android.bal.PosterInfoBAL;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.roundedimageview.RoundedImageView;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.swipelistview.BaseSwipeListViewListener;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.util.XmppStringUtils;

public class PosterProfileActivity extends QuickActionBarActivity implements HandleServerResponse, PostsAdapter.PostAdapterCallback {
    private TextView posterNameText;
    private SwipeListView postsList;
    /**
     * Static so the static notifyDataSetChanged can reach it from outside; each initViews call
     * replaces it, so it refers to the most recently created screen's adapter.
     */
    private static PostsAdapter adapter;
    protected final String TAG = PosterProfileActivity.class.getCanonicalName();

    private AdUtility adUtility;
    private ChatWindow chatWindow;

    private List<MyPost> myPosts;

    private List<PostFound> sellablePosts;
    private List<PostFound> nonSellablePosts;
    private int rateCount;
    private int totalRating;
    private String posterId;
    private String posterJid, posterName;
    private RoundedImageView avatar;


    @Override
    public void onCreateSub(Bundle savedInstanceState) {

        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.poster_profile_layout);

        final Intent intent = getIntent();

        if (intent != null) {
            // With no "id" extra, posterId stays null: the title stays the generic profile text
            // and no JID is built.
            posterId = (String) intent.getSerializableExtra("id");
        }

        String title = getString(R.string.profile);

        if (posterId != null && !posterId.isEmpty()) {
            // Example: id "jsmith" becomes "jsmith" plus the suffix from getJidPart, and the title
            // uses the local part "jsmith".
            posterJid = posterId + RenvetoManager.getJidPart();
            chatWindow = applicationStateData.getChatWindow(posterJid);

            title = String.format(getString(R.string.user_posts), XmppStringUtils.parseLocalpart(posterJid));
        }

        setActionBarTitle(title);
        initViews();
        adUtility = AdUtility.getInstance(this);
        adUtility.setAdUnitId(AdUtility.AD_UNIT_ID_POSTER);
        // The connection is null when there is no XMPP session; then the vCard step is skipped and
        // only the JID local part is shown.
        XMPPTCPConnection connection = XmppClient.getInstance().getXMPPConnection();
        VCard vCard;

        String name = null;
        if (connection != null) {
            // Any exception while loading or reading the vCard lands in the catch, leaving name
            // null.
            try {

                vCard = VCardManager.getInstanceFor(connection).loadVCard(JidCreate.entityBareFrom(posterJid));
                String firstName = null, lastName = null;
                if (vCard.getFirstName() != null) {
                    firstName = vCard.getFirstName();
                }

                // Joins the names: first "John" and last "Smith" give "John Smith"; only a last
                // name gives "Smith"; neither leaves name null.
                if (vCard.getLastName() != null) {
                    lastName = vCard.getLastName();
                    if (firstName != null) {
                        firstName = firstName + " " + lastName;
                    } else {
                        firstName = lastName;
                    }
                }


                if (firstName != null) {
                    name = firstName;
                }
            } catch (Exception e) {

            }
        }
        // The display name is the JID local part, with the vCard name in parentheses when
        // available. For example: "jsmith (John Smith)". Without a poster id there is no JID.
        if (posterJid != null) {
            posterName = (XmppStringUtils.parseLocalpart(posterJid));
        }

        if (name != null) {
            posterName = posterName + " (" + name + ")";
        }
        posterNameText.setText(posterName);

        // The progress dialog is shown right after the request is posted; onSuccessResult and
        // onFailureResult both hide it.
        new PosterInfoBAL(this, this).postServerRequest(posterId);
        showProgressDialog();
    }

    protected void initViews() {
        postsList = (SwipeListView) findViewById(R.id.lvPosts);

        // The header is inflated without a parent and added as a list header, so it scrolls with
        // the posts.
        View header = View.inflate(this, R.layout.poster_profile_header_layout, null);
        avatar = (RoundedImageView) header.findViewById(R.id.avatarPic);
        posterNameText = (TextView) header.findViewById(R.id.tvSubject);
        postsList.addHeaderView(header);

        postsList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
            }
        });

        adapter = new PostsAdapter(this, R.layout.posts_slideable_row, new ArrayList<Object>());
        adapter.setCallback(PosterProfileActivity.this);
        adapter.setAdUnitId(AdUtility.AD_UNIT_ID_POSTER);

        // A front-view click opens PostViewActivity with the item at that position, cast to
        // MyPost.
        postsList.setSwipeListViewListener(new BaseSwipeListViewListener() {

            @Override
            public void onClickFrontView(int position) {
                MyPost selectedPost = (MyPost) adapter.getItem(position);
                ApplicationStateManagementUtility.launchActivity(PosterProfileActivity.this, PostViewActivity.class, selectedPost);
            }
        });

        postsList.setAdapter(adapter);

        // Relies on chatWindow, which onCreateSub sets before it calls initViews.
        setAvatar();

        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full avatar opens only when a chat window exists and its photo thumbnail
                // file is on disk.
                if (chatWindow != null) {
                    if (UIUtility.isPhotoThumbnailExist(PosterProfileActivity.this, chatWindow.getChatWindowId())) {
                        viewImage(chatWindow.getSourceJid(), chatWindow.getChatWindowId());
                    }
                }
            }
        });

    }

    private void viewImage(String forwardToJid, long chatWindowId) {
        // Example: chat window id 42 gives the path of the thumbnail folder followed by
        // "avatar-42.jpg".
        String fileName = "avatar" + "-" + chatWindowId;
        String imagePathName = ImageUtility.getThumbnailPath() + File.separator + fileName+".jpg";

        Media media = new Media();
        media.setRelativePath(imagePathName);
        media.setFileType(Media.FileTypes.AVATAR);

        Intent photoIntent = new Intent(this, AvatarImageViewerActivity.class);
        photoIntent.putExtra("returnedMedia", media);
        photoIntent.putExtra("FORWARD_TO_JID", forwardToJid);
        // The same request code is sent as an extra and used for the result. Both must stay equal.
        photoIntent.putExtra("requestCode", AvatarImageViewerActivity.REQUEST_CODE_IMAGE_VIEW);
        startActivityForResult(photoIntent, AvatarImageViewerActivity.REQUEST_CODE_IMAGE_VIEW);

    }

    @Override
    public void setActionBarTitle(String text) {
        // The superclass gets the class's simple name; the visible title comes from setting the
        // titleText view directly.
        super.setActionBarTitle(PosterProfileActivity.class.getSimpleName());
        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(text);
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object data) {
        // Only a PosterProfileResponse fills the list; any other response type just hides the
        // progress dialog.
        if (response instanceof PosterProfileResponse) {
            PosterProfileResponse posterProfileResponse = (PosterProfileResponse) response;

            nonSellablePosts = posterProfileResponse.getNonSellablePosts();
            sellablePosts = posterProfileResponse.getSellablePosts();
            // Replaces the name built in onCreateSub; the header text set there is not updated
            // from this value here.
            posterName = posterProfileResponse.getPosterName();
            rateCount = posterProfileResponse.getRateCount();
            totalRating = posterProfileResponse.getTotalRatings();
            myPosts = new ArrayList<>();

            // Sellable posts are added first, so they appear before non-sellable posts in the
            // list.
            for (PostFound sellablePost : sellablePosts) {
                myPosts.add(new MyPost(sellablePost));
            }

            for (PostFound nonSellablePost : nonSellablePosts) {
                myPosts.add(new MyPost(nonSellablePost));
            }

            setPostsList();
        }


        hideProgressDialog();
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object data) {
        hideProgressDialog();
    }

    /**
     * Does nothing when no adapter has been created yet.
     */
    public static void notifyDataSetChanged() {

        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResumeSub() {
        super.onResumeSub();

    }


    /**
     * Required by the adapter callback interface; chat, delist and repost do nothing on this
     * screen.
     */
    @Override
    public void chat(int position, View view) {

    }

    @Override
    public void delist(int position, View v) {

    }

    public void DelistPost(MyPost mPost) {
    }

    @Override
    public void repost(int position, View v) {

    }

    public void RepostPost(MyPost mPost) {
    }


    /**
     * Resolves each post's category from the local database before building the list shown in the
     * adapter.
     */
    private void setPostsList() {
        for (MyPost myPost : myPosts) {
            // Example: a post in a category whose parent is set gets the parent category; a
            // category without a parent is kept; an unknown id sets null.
            PostCategory postCategory = DBAdapter.getInstance().getPostCategory(myPost.getCategoryId());

            if (postCategory != null) {
                String parentCategoryId = postCategory.getParentCategoryId();
                if (parentCategoryId != null && !parentCategoryId.isEmpty()) {
                    postCategory = DBAdapter.getInstance().getPostCategory(postCategory.getParentCategoryId());
                }
            }
            myPost.setPostCategory(postCategory);
        }

        List<Object> itemList = new ArrayList<>(myPosts);
        // The list from addNativeExpressAds, posts with ads inserted, is what the adapter shows.
        itemList = adUtility.addNativeExpressAds(myPosts);

        adapter.setItemList(itemList);
        // Goes through the static method, which notifies the shared adapter.
        notifyDataSetChanged();
    }

    @Override
    public void rowClicked(int position, View view) {
        // Same action as a front-view click: open the post at this position.
        MyPost selectedMyPost = (MyPost) adapter.getItem(position);
        ApplicationStateManagementUtility.launchActivity(PosterProfileActivity.this, PostViewActivity.class, selectedMyPost);
    }

    @Override
    public void displayAd(int position, ViewGroup viewGroup) {
        // The position is not used; the ad is rendered into the supplied view group.
        adUtility.displayAd(viewGroup);
    }

    private void setAvatar() {

        int thumbnailSize = this.getResources().getDimensionPixelSize(R.dimen.profile_thumb_round_size);
        String nickname = "";
        // Defaults used when there is no chat window: an empty nickname and chat window id 1.
        long chatWindowId = 1;

        if (chatWindow != null) {
            nickname = chatWindow.getNickname();
            chatWindowId = chatWindow.getChatWindowId();
        }

        // Passes single_profile as the default drawable, with the nickname and the round profile
        // size in pixels.
        Drawable thumbnail = UIUtility.loadContactPhotoThumbnail(PosterProfileActivity.this, chatWindowId, R.drawable.single_profile, nickname, thumbnailSize, null);
        avatar.setImageDrawable(thumbnail);
    }
}
