/*
 * Shows the signed-in user's own posts, the offers they have, or their favorite posts, all read
 * from the local database, with the mode chosen by the int "id" extra. The list is reloaded from
 * the database on every resume and after each search or category change. Each load attaches
 * category, icon and image data to the posts and inserts ads through AdUtility. Swiping a row
 * offers chat, repost and delist. Delist sends a server request for own posts, deletes an offer
 * locally, and clears the favorite flag for favorites. For the server case the row position is
 * kept in actionPosition until onSuccessResult confirms the change.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.posting.clientapi.beans.response.NewPostResponse;
import com.synozo.android.R;
import com.synozo.android.adpaters.DemoPostViewAdapter;
import com.synozo.android.adpaters.PostDrawerAdapter;
import com.synozo.android.adpaters.PostsAdapter;
import com.synozo.android.adpaters.SolventRecyclerViewAdapter;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.PostSearch;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.views.custom.CustomCategoryDialogFragment;
import com.synozo.android.views.custom.CustomSearchDialogFragment;
import com.synozo.android.widget.swipelistview.BaseSwipeListViewListener;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyPostsActivity extends PostMasterActivity implements IBaseObject, HandleServerResponse,
        PostsAdapter.PostAdapterCallback, PostDrawerAdapter.PostDrawerAdapterCallback,
        CustomSearchDialogFragment.SearchDialogListener, CustomCategoryDialogFragment.CategoryDialogListener,
        BottomToolbarFragment.BottomToolbarListener {

    /**
     * These values are the ones the "id" extra is compared against. A missing extra gives
     * MY_POSTS.
     */
    public static final int MY_POSTS = 0;
    public static final int MY_OFFERS = 1;
    public static final int MY_FAVORITES = 2;
    private static final String ANALYTICS_FAVORITE_SCREEN_SUCCESSFUL = "favorites_screen_successful";
    private static final String ANALYTICS_MY_POST_SCREEN_SUCCESSFUL = "my_post_screen_successful";
    protected final String TAG = MyPostsActivity.class.getCanonicalName();

    private int postType = MY_POSTS;
    private SwipeListView postsList;
    private View noRecord;
    private TextView addFirstPostLink, addPostNote;
    private PostsAdapter adapter;
    private PostDrawerAdapter.POST_MENU_ITEMS postMenuItem;
    private TextView noRecordDesc;
    /**
     * Row index saved by delist before the server request and read back in onSuccessResult to find
     * the post to mark.
     */
    private int actionPosition;
    private ImageButton newPostBtn;
    private OBJECT_TYPE objectType = OBJECT_TYPE.BASE_OBJECT;
    private BottomToolbarFragment bottomToolbarFragment;
    private RecyclerView mVerticalList;

    private View headerToolbar;
    private DemoPostViewAdapter demoPostsAdapter;
    private AdUtility adUtility;
    private String adUnitId;


    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);

        setContentView(R.layout.my_posts_layout);

        adUtility = AdUtility.getInstance(this);
        // The unit id is then chosen per mode in the switch below. That choice must be made before
        // initViews, because the PostsAdapter created there receives adUnitId.
        adUtility.setAdUnitId(AdUtility.AD_UNIT_ID_MY_POSTS);

        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("id")) {
                postType = intent.getIntExtra("id", 0);
            }
        }
        String title = this.getString(R.string.my_posts);
        postMenuItem = PostDrawerAdapter.POST_MENU_ITEMS.MYPOSTS;
        switch (postType) {
            case MY_OFFERS:
                title = this.getString(R.string.MY_OFFERS);
                postMenuItem = PostDrawerAdapter.POST_MENU_ITEMS.MYOFFERS;
                adUnitId = AdUtility.AD_UNIT_ID_MY_POSTS;
                break;
            case MY_FAVORITES:
                title = this.getString(R.string.FAVORITES);
                postMenuItem = PostDrawerAdapter.POST_MENU_ITEMS.FAVORITES;
                adUnitId = AdUtility.AD_UNIT_ID_FAV_POSTS;
                RenvetoManager.addEvent(this, ANALYTICS_FAVORITE_SCREEN_SUCCESSFUL);
                break;
            case MY_POSTS:
            // An unknown "id" value gets the My Posts title and ad unit, but postType keeps the
            // unknown value. setPostsList then falls into its own posts branch, while the toolbar
            // and back button checks match no mode.
            default:
                adUnitId = AdUtility.AD_UNIT_ID_MY_POSTS;
                RenvetoManager.addEvent(this, ANALYTICS_MY_POST_SCREEN_SUCCESSFUL);
                break;
        }
        setActionBarTitle(title);
        initViews();
        // drawerAdapter is only used after initViews, which calls super.initViews first.
        drawerAdapter.setCurrentItem(postMenuItem);

    }

    @Override
    protected void initViews() {
        super.initViews();
        setDialogTag(TAG);
        headerToolbar = findViewById(R.id.header);
        locationButton.setEnabled(false);

        addFirstPostLink = (TextView) findViewById(R.id.tvAddFirstPost);
        addPostNote = (TextView) findViewById(R.id.tvAddPostNote);
        noRecordDesc = (TextView) findViewById(R.id.tvNoRecordDesc);
        newPostBtn = (ImageButton) findViewById(R.id.btnNewPost);
        noRecord = findViewById(R.id.tvNoRecord);
        addFirstPostLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewPost();
            }
        });
        newPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewPost();
            }
        });

        mVerticalList = (RecyclerView) findViewById(R.id.vertical_list);
        mVerticalList.setVisibility(View.GONE);
        // RecyclerView adds up the offsets of all its decorations. Each item therefore gets 1
        // pixel from this decorator plus the post_lists_spacing offset on every side.
        mVerticalList.addItemDecoration(new RecyclerViewItemDecorator(1));
        mVerticalList.setLayoutManager(new LinearLayoutManager(this));

        //Add Item Decorations
        final int spacingInPixels = getResources().getDimensionPixelOffset(R.dimen.post_lists_spacing);
        mVerticalList.addItemDecoration(new RecyclerViewItemDecorator(spacingInPixels));

        bottomToolbarFragment = (BottomToolbarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.bottomToolbarFragment);
        if (this.postType == MY_POSTS) {
            bottomToolbarFragment.setMyPostsBtn();
        } else if (this.postType == MY_FAVORITES) {
            bottomToolbarFragment.setSearchBtn();
        }

        postsList = (SwipeListView) findViewById(R.id.lvPosts);
        int width = getResources().getDimensionPixelSize(R.dimen.swipe_menu_button_width);
        // The front view may slide left until only two menu buttons' width remains. For example, a
        // 1080 px display with 200 px buttons gives an offset of 680. Narrow displays, where this
        // would be zero or below, keep the default.
        int maxOffsetLeft = ImageUtility.getDeviceDisplaySize().x - width * 2;
        if (maxOffsetLeft > 0) {
            postsList.setOffsetLeft(maxOffsetLeft);
        }

        adapter = new PostsAdapter(this, R.layout.posts_slideable_row, new ArrayList<Object>());
        adapter.setCallback(this);
        adapter.setAdUnitId(adUnitId);

        postsList.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClickFrontView(int position) {
                MyPost post = (MyPost) adapter.getItem(position);

                // Disabled is checked before delisted, so an offer that is both shows the report
                // message. Posts that are not offers always open, whatever their status.
                if (post.isDisabled() && post.isOffer()) {

                    AlertDialogAndNotificationUtility.showOKDialog(MyPostsActivity.this, getString(R.string.report_message));

                } else if (post.isDelist() && post.isOffer()) {
                    AlertDialogAndNotificationUtility.showOKDialog(MyPostsActivity.this, getString(R.string.delist_message));
                } else {
                    ApplicationStateManagementUtility.launchActivity(MyPostsActivity.this, PostViewActivity.class, post);
                }

            }
        });
        postsList.setAdapter(adapter);

        categoryButtonText.setText(getString(R.string.all));
    }

    @Override
    public void setActionBarTitle(String title) {
        // The superclass receives the class name rather than the title. The visible text is then
        // written directly into the titleText view.
        super.setActionBarTitle(MyPostsActivity.class.getSimpleName());
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(title);
        if (postType == MY_POSTS) {
            View leftBtnParent = findViewById(R.id.leftButtonParent);
            // Own posts are the top-level screen here, so the left button is hidden and back goes
            // through onBackNavigation.
            leftBtnParent.setVisibility(View.INVISIBLE);
        }
    }

    public void DelistPost(MyPost delistPost) {
        showProgressDialog(false, getString(R.string.delising));
        RenvetoManager.UpdatePostStatus(this, "delist", delistPost, this);
    }

    public void RepostPost(MyPost RepostPost) {
        if (RepostPost != null) {
            // Only the post id is passed on, with the REPOST_POST_ACTION marker that lets
            // NewLocalPostActivity tell a repost apart from a new post.
            ApplicationStateManagementUtility.launchActivity(this, NewLocalPostActivity.class, RepostPost.getPostId(), "REPOST_POST_ACTION");
        }
    }

    @Override
    public void chat(int position, View v) {
        MyPost post = (MyPost) adapter.getItem(position);
        HashMap<String, Object> response = new HashMap<String, Object>();
        response.put("POST", post);
        ApplicationStateManagementUtility.launchActivity(this, RenvetoMainActivity.class, response);
    }

    @Override
    public void delist(int position, View v) {
        // Offers and favorites change only the local database and drop the row at once. Own posts
        // wait for the server, and their row stays visible and is marked delisted later in
        // onSuccessResult.
        if (this.postType == MY_OFFERS) {
            MyPost post = (MyPost) adapter.getItem(position);
            DBAdapter.getInstance().delete(post);

            adapter.removeItem(position);
            notifyDataSetChanged();
        } else if (this.postType == MY_FAVORITES) {
            MyPost post = (MyPost) adapter.getItem(position);
            post.setFavorite(false);
            DBAdapter.getInstance().update(post);

            adapter.removeItem(position);
            notifyDataSetChanged();
        } else {
            actionPosition = position;
            DelistPost((MyPost) adapter.getItem(position));
        }
    }

    @Override
    public void repost(int position, View v) {
        RepostPost((MyPost) adapter.getItem(position));
    }

    @Override
    public void displayAd(int position, ViewGroup viewGroup) {
        adUtility.displayAd(viewGroup);
    }

    @Override
    public void rowClicked(int position, View v) {
    }

    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object tag) {
        hideProgressDialog();
        // Only results tagged "delist" are handled. Other tags just close the progress dialog.
        if (tag.equals("delist")) {
            if (baseResponse instanceof NewPostResponse) {
                String id = ((NewPostResponse) baseResponse).getPostId();
                MyPost delistPost = (MyPost) adapter.getItem(actionPosition);
                // The row at actionPosition is used only if its post id matches the id in the
                // response. A list reloaded in between, for example on resume, could place a
                // different post at that index.
                if (delistPost != null && delistPost.getPostId().equals(id)) {
                    delistPost.setDelist(true);
                    delistPost.setDelistDate(System.currentTimeMillis());
                    DBAdapter.getInstance().update(delistPost);
                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object tag) {
        // On failure the row is left unchanged.
        hideProgressDialog();
    }


    public void notifyDataSetChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResumeSub() {
        super.onResumeSub();
        setPostsList();
    }

    private void setPostsList() {
        List<MyPost> postList = null;

        if (this.postType == MY_OFFERS) {
            postList = DBAdapter.getInstance().getAllMyOffers(postSearch);

        } else if (this.postType == MY_FAVORITES) {
            postList = DBAdapter.getInstance().getAllMyFavoritePosts(postSearch);
        } else {
            // Own posts are filtered by the logged-in user's name as well as by the current
            // postSearch.
            postList = DBAdapter.getInstance().getAllMyPosts(postSearch, applicationStateData.getLogin().getUserName());

        }


        // On an empty result the adapter keeps its previous items. Only the list view is hidden,
        // and the no-record view takes its place.
        if (postList.size() <= 0) {


            noRecord.setVisibility(View.VISIBLE);
            postsList.setVisibility(View.GONE);
            if (this.postType == MY_FAVORITES) {

                // Favorites cannot be created from here, so the new-post button and link are
                // hidden and the texts describe favorites instead.
                newPostBtn.setVisibility(View.INVISIBLE);
                addFirstPostLink.setVisibility(View.GONE);
                noRecordDesc.setText(getString(R.string.no_favorites_posts));
                addPostNote.setText(getString(R.string.fav_post_note));

            }
        } else {
            noRecord.setVisibility(View.GONE);
            postsList.setVisibility(View.VISIBLE);

            for (MyPost post : postList) {
                PostCategory postCategory = DBAdapter.getInstance().getPostCategory(post.getCategoryId());
                if (postCategory == null) {
                    // A post whose category is missing skips the category and media setup but
                    // stays in the list.
                    continue;
                }
                String parentCategoryId = postCategory.getParentCategoryId();
                // Sub-categories are replaced by their parent, so the row shows the top-level
                // category.
                if (postCategory != null && parentCategoryId != null && !parentCategoryId.isEmpty()) {

                    postCategory = DBAdapter.getInstance().getPostCategory(postCategory.getParentCategoryId());
                }
                post.setPostCategory(postCategory);

                ArrayList<MyPostMedia> postMediaList = (ArrayList<MyPostMedia>) DBAdapter.getInstance().getAllPostMedia(post.getPostId());
                if (postMediaList != null && postMediaList.size() > 0) {
                    // The first media entry becomes the list icon. The same media is then read
                    // again to build the full image list.
                    post.setIconPath(postMediaList.get(0).getPostMediaUrl());
                }

                List<MyPostMedia> myPostMedias = DBAdapter.getInstance().getAllPostMedia(post.getPostId());
                if (myPostMedias != null) {
                    List<String> uris = new ArrayList<>();
                    for (MyPostMedia myPostMedia : myPostMedias) {
                        uris.add(myPostMedia.getPostMediaUrl());
                    }
                    post.setImages(uris);
                }
            }
            adUtility.setAdType(AdUtility.AD_TYPE.LIST_SIZE);
            // The adapter receives the list with native ads inserted, so adapter positions may not
            // match postList indexes.
            adapter.setItemList(adUtility.addNativeExpressAds(postList));
        }
        notifyDataSetChanged();
    }


    @Override
    public void onSearch(PostSearch postSearch) {
        super.onSearch(postSearch);
        setCategoryButtonText();
        setPostsList();
    }

    @Override
    public void onSearchCancel() {
        super.onSearchCancel();
    }

    @Override
    public void onSubCategoryClick(PostCategory parentPostCategory, PostCategory postCategory) {
        super.onSubCategoryClick(parentPostCategory, postCategory);

        // A new PostSearch replaces the whole filter, so earlier search terms are dropped. The
        // chosen category is set both as the category and as the sub-category.
        postSearch = new PostSearch();
        postSearch.setPostCategory(postCategory);
        postSearch.setSubPostCategory(postCategory);
        postSearch.setMaxAmount(-1.0);
        postSearch.setMinAmount(-1.0);

        setPostsList();
    }

    @Override
    public void onCategoryDialogDismiss() {
        super.onCategoryDialogDismiss();
    }

    public void onBackNavigation() {
        // Back always opens the dashboard with FINISH_ANIMATION instead of popping the back stack.
        ApplicationStateManagementUtility.showDashboard(this, ApplicationStateManagementUtility.FINISH_ANIMATION);
    }

    @Override
    public void leftButtonEvent(View view) {
        onBackNavigation();
    }

    @Override
    public void onBackPressed() {
        onBackNavigation();
    }

    @Override
    public void setObjectType(OBJECT_TYPE objectType) {
        this.objectType = objectType;
    }

    @Override
    public OBJECT_TYPE getObjectType() {
        return objectType;
    }

    @Override
    public void selectOption() {
        // Offers have no bottom toolbar button, so nothing is highlighted in that mode.
        if (this.postType == MY_POSTS) {
            bottomToolbarFragment.setMyPostsBtn();
        } else if (this.postType == MY_FAVORITES) {
            bottomToolbarFragment.setSearchBtn();
        }
    }

    private void openNewPost() {
        ApplicationStateManagementUtility.launchActivity(this, NewLocalPostActivity.class);
        // This screen is finished after launching, so back from the new post does not return here.
        finish();
    }

    private class OnDemoPostItemClickListener implements SolventRecyclerViewAdapter.ItemClickListener {

        @Override
        public void onClick(View v, int position) {
            final MyPost post = demoPostsAdapter.getItem(position);
            // BeFirstToPost entries open the new-post screen. Any other demo entry opens the post
            // view.
            if (post.getDemoPost() == MyPost.DemoPostType.BeFirstToPost) {
                ApplicationStateManagementUtility.launchActivity(MyPostsActivity.this, NewLocalPostActivity.class);
            } else {
                ApplicationStateManagementUtility.launchActivity(MyPostsActivity.this, PostViewActivity.class, post);
            }
        }

        @Override
        public void displayAd(int position, ViewGroup adViewContainer) {
        }
    }

    /**
     * Every side gets the same offset, so the gap between two neighbouring items is twice
     * spaceInPixels.
     */
    public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {

        private int spaceInPixels;

        public RecyclerViewItemDecorator(int spaceInPixels) {

            this.spaceInPixels = spaceInPixels;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spaceInPixels;
            outRect.right = spaceInPixels;
            outRect.bottom = spaceInPixels;
            outRect.top = spaceInPixels;
        }
    }

}
