/*
 * Shows posts near a search location as a two-column grid with native ads mixed in. The location
 * comes from a dropped location, the first GPS fix, or the map dialog, and doSearch then sends a
 * FindPostTask whose reply reaches onSuccessResult or onFailureResult. A FindPostResponse starts a
 * RetrievePostsTask, which may add sample posts read from the local database, nearest city first,
 * and displayPosts then fills rcAdapter with ads every 13 positions. Paging state shared by these
 * steps (pageContext, maxRadius and minRadius, cityIndex, lastRowId, loading, nextPage,
 * fetchingSamplePosts, extendedRadius) lets the scroll listener ask for the next server page, a
 * wider radius ring or more sample posts. resetIndexes must run before any fresh search so this
 * state and the adapter start empty.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.posting.clientapi.beans.request.FindPostRequest;
import com.renveto.posting.clientapi.beans.request.NewPostRequest;
import com.renveto.posting.clientapi.beans.response.Categories;
import com.renveto.posting.clientapi.beans.response.Category;
import com.renveto.posting.clientapi.beans.response.CategoryListResponse;
import com.renveto.posting.clientapi.beans.response.FindPostResponse;
import com.renveto.posting.clientapi.beans.response.PostFound;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.NativeExpressAdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.synozo.android.R;
import com.synozo.android.adpaters.NativeExpressAdViewHolder;
import com.synozo.android.adpaters.PostDrawerAdapter;
import com.synozo.android.adpaters.SolventRecyclerViewAdapter;
import com.synozo.android.bal.DeviceRegistrationBAL;
import com.synozo.android.bal.FindPostBAL;
import com.synozo.android.bal.PostCategoryBAL;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostFound;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.PostCity;
import com.synozo.android.beans.PostSearch;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.events.SamplePostsEvent;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.services.SamplePostIService;
import com.synozo.android.utils.AdUtility;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.AppRateUtil;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.AwsUtil;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.custom.CustomCategoryDialogFragment;
import com.synozo.android.views.custom.CustomMapDialogFragment;
import com.synozo.android.views.custom.CustomSearchDialogFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements the dialog and toolbar listener interfaces, so the category, map and search dialogs
 * and the bottom toolbar call back into this activity, and server replies arrive through
 * HandleServerResponse.
 */
public class LocalPostingActivity extends PostMasterActivity
        implements HandleServerResponse, PostDrawerAdapter.PostDrawerAdapterCallback, CustomCategoryDialogFragment.CategoryDialogListener, CustomMapDialogFragment.MapDialogListener, CustomSearchDialogFragment.SearchDialogListener,
        BottomToolbarFragment.BottomToolbarListener {
    /**
     * Intent action that makes onCreateSub open the search dialog and set doNotFetchPost, so the
     * first GPS fix does not start a search of its own.
     */
    public static final String ACTION_SEARCH = "ACTION_SEARCH";
    /**
     * When the selected parent category has this id, getSamplePosts returns an empty list, so no
     * sample posts are shown for it.
     */
    private static final String NEIGHBOUR_POST_CATEGORY_ID = "4715a650-38eb-11e6-b37e-038d98738e1c";
    /**
     * Analytics event names for RenvetoManager.addEvent; where a register and a home variant
     * exist, registerHomeScreen picks between them.
     */
    private static final String ANALYTICS_REGISTER_LOCATION_GRANTED = "register_location_granted";
    private static final String ANALYTICS_REGISTER_LOCATION_DENIED = "register_location_denied";
    private static final String ANALYTICS_HOME_LOCATION_GRANTED = "home_location_granted";
    private static final String ANALYTICS_REGISTER_HOME_SCREEN = "register_home_screen";
    private static final String ANALYTICS_HOME_LOCATION_DENIED = "home_location_denied";
    private static final String ANALYTICS_HOME_NO_POST_FOUND = "home_no_posts_found";
    private static final String ANALYTICS_HOME_SERVER_ERROR_RETURNED = "home_server_error_returned";
    private static final int SCREEN_WIDTH_LIMIT = 1080;
    /**
     * Prefix for the per-category analytics event: addFireBaseEvent appends the category title in
     * lower case with spaces turned to underscores, so a title "Home Goods" gives
     * "home_home_goods".
     */
    private static final String ANALYTICS_HOME = "home_" ;
    /**
     * Radius steps for getExtendedPosts: a radius below 200 grows to 200, and a radius from 200 up
     * to below 500 grows to 500. Once maxRadius reaches 500 the radius is not widened further, and
     * sample posts may be shown instead.
     */
    private static final int EXTENDED_RADIUS_1 = 200;
    private static final int EXTENDED_RADIUS_2 = 500;
    /**
     * Page size of each sample-post query in getAllSamplePosts; a page shorter than this means the
     * current city has no more posts.
     */
    private static final int LIMIT = 100;
    /**
     * Fewer server posts than this lets RetrievePostsTask add sample posts or lets
     * getExtendedPosts widen the radius.
     */
    private static final int MINIMUM_POSTS = 100;
    /**
     * Key in the DBAdapter key-value store for the last chosen category id; onPauseSub writes it
     * and getSelectedPostcategory reads it back.
     */
    public static final String SELECTED_POST_CATEGORY = "SELECTED_POST_CATEGORY";
    public static final String SELECTED_SUB_POST_CATEGORY = "SELECTED_SUB_POST_CATEGORY";
    protected final String TAG = LocalPostingActivity.class.getCanonicalName();
    /**
     * Column name used in getAllSamplePosts to page through sample posts by rowid.
     */
    private static final String ROW_ID = "rowid";
    /**
     * View types returned by VerticalAdapter.getItemViewType, where every position with position %
     * 13 == 6 is an ad.
     */
    private static final int NATIVE_EXPRESS_AD_VIEW_TYPE = 1;
    private static final int MENU_ITEM_VIEW_TYPE = 0;
    /**
     * Each flag makes onResumeSub show its dialog at most once for each instance of the activity,
     * so returning from the settings screen does not show the same prompt again.
     */
    private boolean locationPermissionShown;
    private boolean gpsPermissionShown;
    private RecyclerView mVerticalList;
    /**
     * Callback handed to LocationUtility.getLocation; set in onCreateSub and used both from
     * onResumeSub and after permission is granted.
     */
    private LocationUtility.LocationResult locationResult;
    /**
     * Built on demand in displayPosts; resetIndexes and onSearchReset set it to null, so the next
     * display builds a new grid manager and scroll listener.
     */
    private GridLayoutManager manager;
    /**
     * The adapter that displayPosts attaches to mVerticalList; it holds MyPost items, message
     * items and ad slots.
     */
    private SolventRecyclerViewAdapter rcAdapter;
    /**
     * Gets the category rows built from mRecyclerViewItems and categoryItemList in displayPosts.
     */
    private VerticalAdapter verticalAdapter;
    private ArrayList<PostCategory> categoryItemList;
    private View noRecord;
    private TextView noRecordDescText;

    private FloatingActionButton newPostingButton;
    /**
     * Centre of every search; doSearch does nothing while it is null, and the GPS callback only
     * fills it when it is still null.
     */
    private LatLng locationToSearch;
    /**
     * A copy of the server posts with ad views inserted by addNativeExpressAds, passed to
     * verticalAdapter.
     */
    private ArrayList<Object> mRecyclerViewItems;
    /**
     * Set when the activity is opened with ACTION_SEARCH, so the first GPS fix only stores the
     * location and does not search.
     */
    private boolean doNotFetchPost = false;
    /**
     * Set by the scroll listener when it starts a load and cleared at the end of a non-empty
     * displayPosts, so one scroll gesture cannot start several loads.
     */
    private boolean loading;
    private int lastVisibleItem;
    private int totalItemCount;
    /**
     * The scroll listener fires when the last visible position is within this many items of the
     * end.
     */
    private int visibleThreshold = 2;
    /**
     * True while a following server page is loading; displayPosts then appends, and
     * RetrievePostsTask does not add sample posts.
     */
    private boolean nextPage;
    /**
     * Column count of the grid; items that are not base objects span all columns.
     */
    private int spanCount;
    private AdUtility adUtility;
    private NativeExpressAdView adView;
    private String bucketName;
    private SwipeRefreshLayout swipeContainer;
    private View rootView;
    private LinearLayout cardView;
    /**
     * Once true, getSamplePosts no longer starts SamplePostIService.
     */
    private boolean samplePostsSynced = false;
    /**
     * Cities of the sample posts, sorted by distance from locationToSearch on first use; cityIndex
     * is the city being read.
     */
    private List<PostCity> cities;
    private int cityIndex = 0;
    /**
     * Return value of SamplePostIService.startActionFetchSamplePosts; while true, a synced event
     * does not reload the list.
     */
    private boolean running;
    /**
     * Set when scrolling asks for more sample posts; displayPosts then skips server posts, adds no
     * header message and appends.
     */
    private boolean fetchingSamplePosts = false;
    /**
     * Rowid of the last sample post read from the current city; 0 restarts reading that city from
     * its first row.
     */
    private long lastRowId = 0;
    /**
     * Paging token from the last FindPostResponse; null means there is no further server page, and
     * it is sent back with the next request.
     */
    private String pageContext;
    /**
     * Country code of locationToSearch from the Geocoder, passed to RetrievePostsTask for sample
     * posts; null when the lookup fails.
     */
    private String countryName;

    /**
     * True after getExtendedPosts widened the radius, so displayPosts appends the new ring's posts
     * instead of replacing the list.
     */
    private boolean extendedRadius = false;
    /**
     * Posts from the last FindPostResponse; null until the first reply.
     */
    private List<PostFound> posts;
    /**
     * Radius restored by resetIndexes; RetrievePostsTask and the scroll listener only widen the
     * radius from this value upward.
     */
    private double defaultRadius;
    /**
     * Location from RenvetoManager.getDroppedLocation; while set it is used instead of GPS, and
     * onSetLocation clears it when a location that is not GPS is chosen.
     */
    private LatLng droppedLocation;
    private MyPost.DemoPostType postType;
    private Toolbar mToolbar;
    /**
     * Set when the app starts from registration, which switches the location analytics to their
     * register variants.
     */
    private boolean registerHomeScreen = false;
    private BottomToolbarFragment bottomToolbarFragment;
    /**
     * Kept so a new grid manager can remove the old listener before adding its own.
     */
    private RecyclerView.OnScrollListener scrollListener;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The location request code is handled whatever the result code is, because the app
        // settings screen is left by going back rather than by returning a result.
        if (resultCode == Activity.RESULT_OK || requestCode == PermissionJustificationActivity.REQUEST_CODE_LOCATION) {
            switch (requestCode) {
                case PermissionJustificationActivity.REQUEST_CODE_LOCATION: {
                	// REQUEST_CODE_LOCATION returns from the app settings screen opened in onResumeSub.
                	// Permission is then asked again under code 115, handled in
                	// onRequestPermissionsResult.
                	RenvetoManager.requestLocationPermissions(this, 115);
                    break;
                }
            }
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        // initViews must run before getSelectedPostcategory and doSearch, which use
        // categoryButtonText, rcAdapter, noRecord and swipeContainer.
        setContentView(R.layout.local_posting_listview);
        setActionBarTitle(this.getString(R.string.nearby_posts));
        showAll = false;
        spanCount = 2;
        Intent intent = getIntent();
        AppRateUtil appRateUtil = new AppRateUtil(this);
        appRateUtil.init();

        if (intent != null && intent.getAction() != null) {

            // On app start the sample-post service is started with no country, and an invite share
            // is offered when the intent asks for it.
            if ("ACTION_INITIALIZE_APP".equals(getIntent().getAction())) {
                if (intent.hasExtra("ACTION_REGISTRATION")) {
                    registerHomeScreen = true;
                    RenvetoManager.addEvent(this, ANALYTICS_REGISTER_HOME_SCREEN);
                }

            	SamplePostIService.startActionFetchSamplePosts(this, null);
                if (intent.hasExtra("ACTION_I_AM_HERE")) {
                	RenvetoManager.ShareInvite(this, this.getString(R.string.invite_friends_family), null);
                }
            }
        }
        bucketName = AwsUtil.getBucketPostFiles();
        // The activity's default radius is read here; resetIndexes later restores maxRadius to it.
        defaultRadius = getDefaultRadius(this);
        adUtility = AdUtility.getInstance(this);
        adUtility.setAdUnitId(AdUtility.AD_UNIT_ID_POSTS);
        adView = (NativeExpressAdView) findViewById(R.id.adView);
        // The banner ad listener only logs failures; a failed ad leaves the rest of the screen
        // unchanged.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Handle the failure by logging, altering the UI, and so on.
                LogUtility.error("MainActivity", "The previous Native Express ad failed to load. Attempting"
                        + " to load the next Native Express ad in the items list.");
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        initViews();
        droppedLocation = RenvetoManager.getDroppedLocation();
        // A positive saved map radius replaces maxRadius for the first search; zero or less keeps
        // the inherited value.
        double postMapRadius = RenvetoManager.getPostMapRadius();
        if (postMapRadius > 0) {
        	maxRadius = postMapRadius;
        }
       
        // Only the first fix is used: after it sets locationToSearch, later fixes fail the null
        // check and are ignored.
        this.locationResult = new LocationUtility.LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (location != null && LocalPostingActivity.this.locationToSearch == null) {
                    locationToSearch = new LatLng(location.getLatitude(), location.getLongitude());
                    if (doNotFetchPost) {
                        doNotFetchPost = true;
                    } else {
                        doSearch();
                    }
                }
            }
        };

        if (intent != null) {
            if (intent.hasExtra("id")) {
                intent.getStringExtra("id");
            }
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_SEARCH)) {
                openSearch();
                doNotFetchPost = true;
            }
        }
        getSelectedPostcategory();
        // Device registration is sent once: until the flag row exists in the key-value store, each
        // start runs DeviceRegistrationSyncTask.
        KeyValuePair deviceRegistrationSyncedFlag = DBAdapter.getInstance().getKeyValuePair("DEVICE_REGISTRATION_SYNCED");
        if (deviceRegistrationSyncedFlag == null) {
            (new DeviceRegistrationSyncTask(this)).execute();
        }
        // Requests a category sync; the reply comes back to onSuccessResult as a
        // CategoryListResponse, which stores the changes and calls getSelectedPostcategory again.
        RenvetoManager.getPostCategories(this, this);
        // A dropped location is searched at once, without waiting for GPS.
        if (droppedLocation != null) {
            locationToSearch = droppedLocation;
             doSearch();
        }
    }

    /**
     * Restores the category filter in this order: the id stored under SELECTED_POST_CATEGORY, then
     * the MarketPlace parent found by its title, then nothing. A stored subcategory becomes
     * selectedSubPostCategory with its parent as selectedPostCategory, and the button reads the
     * parent title and the subcategory title through post_category_button_text. For a parent
     * category the second part is the "all" string. An id not found in the database leaves the
     * current selection and button text unchanged.
     */
    private void getSelectedPostcategory() {
        String categoryId = null;
        KeyValuePair keyValuePair = DBAdapter.getInstance().getKeyValuePair(LocalPostingActivity.SELECTED_POST_CATEGORY);
        if (keyValuePair != null) {
            categoryId = keyValuePair.getValue();
        }

        if (categoryId == null) {
            PostCategory postParentCategory = DBAdapter.getInstance().getPostParentCategoryByTitle(this.getString(R.string.category_MarketPlace));
            if (postParentCategory != null)
                categoryId = postParentCategory.getCategoryId();
        }

        if (categoryId != null) {
            String subCategory = getString(R.string.all);
            // The all-categories sentinel only sets the button label; the selected category fields
            // keep their values.
            if (categoryId.equals("ALL_CATEGORY_ID")) {
            	categoryButtonText.setText(this.getString(R.string.all));
            } else {
                PostCategory postCategory = DBAdapter.getInstance().getPostCategory(categoryId);
                if (postCategory != null) {
                    if (postCategory.getParentCategoryId() != null) {
                        selectedPostCategory = DBAdapter.getInstance().getPostCategory(postCategory.getParentCategoryId());
                        selectedSubPostCategory = postCategory;
                        subCategory = selectedSubPostCategory.getTitle();
                    } else {
                        selectedPostCategory = postCategory;
                    }
                    // parentCategoryId always takes the parent's id, even when a subcategory was
                    // stored, and is sent with the next FindPostTask.
                    parentCategoryId = selectedPostCategory.getCategoryId();

                    String text = String.format(this.getString(R.string.post_category_button_text), RenvetoManager.getStringResourceByName(this, selectedPostCategory.getTitle()), subCategory);
                    this.categoryButtonText.setText(text);

                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        String msg = null;
        switch (requestCode) {
            // Code 115 is the request code used both after the settings screen and from the
            // justification dialog in onResumeSub.
            case 115: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant a location request starts; the first fix reaches locationResult,
                    // which starts doSearch unless doNotFetchPost is set.
                    this.swipeContainer.setRefreshing(false);
					LocationUtility.getLocation(this, this.locationResult);
					
                    msg = registerHomeScreen ? ANALYTICS_REGISTER_LOCATION_GRANTED
                            : ANALYTICS_HOME_LOCATION_GRANTED;
                } else {
                    // On denial the empty-list text explains that location is needed; an analytics
                    // event is sent in both branches.
                    this.noRecordDescText.setText(this.getString(R.string.posts_requires_location));
                    RenvetoManager.ShowOnDenyMessage(this, rootView);
                    msg = registerHomeScreen ? ANALYTICS_REGISTER_LOCATION_DENIED
                            : ANALYTICS_HOME_LOCATION_DENIED;
                }
                
                RenvetoManager.addEvent(this, msg);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        setDialogTag(TAG);
        mToolbar = findViewById(R.id.toolbar_icon);
        setSupportActionBar(mToolbar);
        rootView = findViewById(R.id.mainLayout);
        this.drawerAdapter.setCurrentItem(PostDrawerAdapter.POST_MENU_ITEMS.HOME);
        noRecord = findViewById(R.id.tvNoRecord);
        noRecordDescText = findViewById(R.id.tvNoRecordDesc);
        mVerticalList =  findViewById(R.id.vertical_list);
        // Two spacing decorations are added; RecyclerView adds the insets of all decorations, so
        // each item gets the dimension spacing plus one pixel on every side.
        mVerticalList.setEnabled(false);
        RecyclerView.ItemDecoration itemDecoration = new RecyclerViewItemDecorator(1);
        mVerticalList.addItemDecoration(itemDecoration);
        mVerticalList.setLayoutManager(new LinearLayoutManager( this));
        int spacing = getResources().getDimensionPixelOffset(R.dimen.post_lists_spacing);
        RecyclerViewItemDecorator itemDecorator1 = new RecyclerViewItemDecorator(spacing);
        mVerticalList.addItemDecoration(itemDecorator1);
        verticalAdapter = new VerticalAdapter();
        // The bottom toolbar fragment comes from the layout and is marked on its home button.
        bottomToolbarFragment = (BottomToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.bottomToolbarFragment);
    	bottomToolbarFragment.setHomeBtn();
        cardView = findViewById(R.id.ad_card_view);
        // The top ad card stays hidden until showTopAdd(true) is called.
        cardView.setVisibility(View.GONE);
        // Starts empty; displayPosts later attaches it to mVerticalList along with the grid
        // manager.
        rcAdapter  = new SolventRecyclerViewAdapter(LocalPostingActivity.this, new ArrayList<>(), AdUtility.AD_UNIT_ID_POSTS);
        rcAdapter.setCallback(new LocalPostingActivity.OnPostItemClickListener());
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        // Pull to refresh only stops the spinner; it does not reload posts.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(false);

            }
        });
        swipeContainer.setColorSchemeResources(R.color.renveto_primary_color);
    }

    @Override
    public void setActionBarTitle(String string) {
        TextView postTitle = (TextView) findViewById(R.id.titleText);
        View leftButtonParent = findViewById(R.id.leftButtonParent);
        // INVISIBLE keeps the left button's space in the title bar while hiding it, so the title
        // does not shift.
        leftButtonParent.setVisibility(View.INVISIBLE);
        Button rightButton = (Button) findViewById(R.id.rightButton);
        setRightButton(rightButton);
        postTitle.setText(string);
    }

    @Override
    public void rowClicked(int pos, View view) {
        this.menuButton.setSelected(false);
    }

    /**
     * resetIndexes sets maxRadius back to defaultRadius, so the requested radius must be assigned
     * after it and before doSearch.
     */
    private void searchLocation(LatLng locationToSearch, double radius) {
        this.locationToSearch = locationToSearch;
        disableLocation();
        resetIndexes();
        maxRadius = radius;
        doSearch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideProgressDialog();
    }

    @Override
    protected void onPauseSub() {
        super.onPauseSub();
        hideProgressDialog();
        // A subcategory is stored in preference to its parent, so getSelectedPostcategory can
        // rebuild both fields from the one id.
        if (selectedPostCategory != null || selectedSubPostCategory != null) {
            PostCategory selectedCategory = selectedSubPostCategory != null ? selectedSubPostCategory : selectedPostCategory;
            DBAdapter.getInstance().setKeyValuePair(SELECTED_POST_CATEGORY, selectedCategory.getCategoryId());
        }
    }

    @Override
    public void selectOption() {
    	bottomToolbarFragment.setHomeBtn();
    }

    /**
     * Returns the paging state to a first search: default radius, no inner radius, first city, no
     * page token, no pending load and an empty adapter. A null manager makes displayPosts build a
     * new layout manager and scroll listener.
     */
    private void resetIndexes() {
        extendedRadius = false;
        maxRadius = defaultRadius;
        minRadius = 0;
        cityIndex = 0;
        lastRowId = 0;
        fetchingSamplePosts = false;
        loading = false;
        nextPage = false;
        pageContext = null;
        manager = null;
        rcAdapter.removeAllItems();
    }

    /**
     * Does nothing until locationToSearch is known. The country code is looked up once and reused,
     * and only a subcategory that differs from its parent is sent as a category filter.
     * FindPostTask copies the current fields when it is built, so later changes to them do not
     * affect a request already sent.
     */
    private void doSearch() {

        if (locationToSearch != null ) {
            if (countryName == null) {
                countryName = this.getCountryName();
            }
            noRecord.setVisibility(View.GONE);
            if (selectedPostCategory != null && selectedSubPostCategory != null && !selectedSubPostCategory
                        .getCategoryId().equals(selectedPostCategory.getCategoryId())) {
                categoryList = new ArrayList<>();
                categoryList.add(selectedSubPostCategory.getCategoryId());
            } else {
                categoryList = null;
            }
            if (RenvetoManager.isConnected(this)) {
                if ((!this.isFinishing())) {
                	// Posted to the UI thread so the progress dialog can be shown from whichever
                	// thread calls doSearch.
                	runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                        showProgressDialog(false, getString(R.string.MESSAGE_PLEASE_WAIT));
	                    }
	                });

                    (new LocalPostingActivity.FindPostTask(pageContext, categoryList, keywords, sortOrder,
                            minAmount, maxAmount,
                            locationToSearch.longitude, locationToSearch.latitude, maxRadius, minRadius,
                            currency, parentCategoryId, searchIn)).execute();
                }
            } else {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialogAndNotificationUtility.showOKDialog(LocalPostingActivity.this, getString(R.string.no_networ_try_again));
                    }
                });
            }
        }
    }

    /**
     * Reverse-geocodes locationToSearch to a country code through Geocoder.getFromLocation, which
     * blocks the calling thread. It returns null when the lookup throws IOException or finds no
     * address.
     */
    private String getCountryName() {
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses;
        String countryName = null;

        try {
            addresses = geocoder.getFromLocation(locationToSearch.latitude, locationToSearch.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                countryName = addresses.get(0).getCountryCode();
            }
        } catch (IOException e) {
        }
        return countryName;
    }

    @Override
    public void onSubCategoryClick(PostCategory parentPostCategory, PostCategory subCategory) {
        super.onSubCategoryClick(parentPostCategory, subCategory);

    }


    @Override
    public void onCategoryDialogDismiss() {
        super.onCategoryDialogDismiss();

    }

    /**
     * A GPS location with the location button enabled gets the alert background; any other
     * location clears droppedLocation so onResumeSub stops forcing it. When the country changes
     * from a known one, sample posts are marked unsynced and paging is reset before searchLocation
     * searches again.
     */
    @Override
    public void onSetLocation(LatLng latLng, double radius, boolean isGps) {
        if (latLng != null) {
            if (isGps && locationButton.isEnabled()) {
                this.locationButton.setBackgroundResource(R.drawable.gps_alert);
            } else {
                this.locationButton.setBackgroundResource(R.drawable.post_option_bar_location_button);
                droppedLocation = null;
            }

            this.locationToSearch = latLng;
            String currentCountryName = getCountryName();
            LogUtility.error(TAG, "current countryName: " + currentCountryName);

            // Only runs when a country was already known, so the first lookup never counts as a
            // change.
            if (this.countryName != null && !this.countryName.equals(currentCountryName)) {
                this.countryName = currentCountryName;
                samplePostsSynced = false;
                resetIndexes();
            }

            searchLocation(latLng, radius);
        }
    }

    @Override
    public void onMapCancel() {
        super.onMapCancel();
    }


    @Override
    public void onSearch(PostSearch postSearch) {
        super.onSearch(postSearch);

        // The all-categories sentinel becomes null, so the request carries no parent category
        // filter.
        if (this.parentCategoryId.equals("ALL_CATEGORY_ID")) {
            this.parentCategoryId = null;
        }
        resetIndexes();
        doSearch();
        setCategoryButtonText();

    }

    @Override
    public void onSearchCancel() {
        super.onSearchCancel();

        // With no server posts on record, cancelling search hides the list rather than leaving the
        // previous layout shown.
        if (posts == null || posts.size() <= 0) {
            mVerticalList.setLayoutManager(new LinearLayoutManager(this));
            mVerticalList.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
        }
    }

    @Override
    public void onSearchReset(boolean searchCompleted) {
        super.onSearchReset(searchCompleted);
        // Clears the search scope and paging token before resetIndexes; a new search starts only
        // when the dialog reports the search as completed.
        this.searchIn = null;
        this.pageContext = null;
        manager = null;
        rcAdapter.removeAllItems();
        resetIndexes();
        if (searchCompleted)
            doSearch();
        setCategoryButtonText();
    }

    /**
     * Runs inside FindPostTask.doInBackground, so it is called off the UI thread. It only reads
     * the category titles to build the event name and bundle.
     */
    private void addFireBaseEvent() {
        if (selectedPostCategory != null) {
            Bundle b = new Bundle();

            String event = ANALYTICS_HOME + selectedPostCategory.getTitle().toLowerCase().replace(" ", "_");
            if (selectedSubPostCategory != null) {
                b.putString("sub_category", selectedSubPostCategory.getTitle());
            }
            RenvetoManager.addEvent(this, event, b);
        }
    }

    /**
     * A category reply deletes the ids listed as deleted, replaces the updated ones, stores the
     * sync time and then reapplies the saved selection. A post reply stores the posts and the next
     * page token, then RetrievePostsTask decides whether sample posts are added before display.
     */
    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object requestObject) {
        if (baseResponse instanceof CategoryListResponse) {
            final CategoryListResponse categoryListResponse = (CategoryListResponse) baseResponse;
            long lastSyncTime = categoryListResponse.getSyncTime();
            DBAdapter.getInstance().setPostCategoryLastSyncTime(String.valueOf(lastSyncTime));
            Categories categories = categoryListResponse.getCategories();
            List<String> deleted = categories.getDeleted();

            DBAdapter dbAdapter = DBAdapter.getInstance();
            for (String categoryId : deleted) {
                PostCategory postCategory = new PostCategory();
                postCategory.setCategoryId(categoryId);
                dbAdapter.delete(postCategory);
            }
            List<Category> updated = categories.getUpdated();

            if (updated.size() > 0) {
                List<PostCategory> categoryList = new ArrayList<>();
                for (Category category : updated) {
                    PostCategory newCategory = new PostCategory(category);
                    categoryList.add(newCategory);
                }
                DBAdapter.getInstance().replace(categoryList);
            }
            getSelectedPostcategory();

        } else if (baseResponse instanceof FindPostResponse) {
            FindPostResponse findPostResponse = (FindPostResponse) baseResponse;
            posts = findPostResponse.getPosts();
            // An empty result is reported to analytics only when a category is selected, with the
            // location and category title.
            if (posts.size() == 0) {
                if (selectedPostCategory != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("location", locationToSearch.toString());
                    bundle.putString("category", selectedPostCategory.getTitle());
                    RenvetoManager.addEvent(this, ANALYTICS_HOME_NO_POST_FOUND, bundle);
                }
            }
            this.pageContext = findPostResponse.getPageContext();
            (new RetrievePostsTask(countryName)).execute();

        }
    }

    /**
     * Loads a top ad only when the card is not already visible, so repeated calls do not reload
     * it. The ad view is removed from any previous parent before being added, because Android does
     * not allow a view to have two parents.
     */
    private void showTopAdd(boolean show) {
        if (show) {
            if (cardView.getVisibility() != View.VISIBLE) {
                cardView.setVisibility(View.VISIBLE);
                final NativeExpressAdView adView = adUtility.getAddView();
                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (adView.getParent() != null) {
                            ((ViewGroup) adView.getParent()).removeView(adView);
                        }
                        cardView.addView(adView);
                    }
                };
                adUtility.loadAd(adView, adListener);
            }
        } else {
            cardView.removeAllViews();
            cardView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object requestObject) {
        // Besides the parent's handling, this closes the progress dialog, logs the error code to
        // analytics, shows the failure dialog and stops the refresh spinner.
        super.onFailureResult(errorCode, requestObject);
        hideProgressDialog();
        // add fire base event
        Bundle bundle = new Bundle();
        bundle.putString("error_code", errorCode.getErrorCode());
        RenvetoManager.addEvent(this, ANALYTICS_HOME_SERVER_ERROR_RETURNED, bundle);
        RenvetoManager.showFailureDialog(this, errorCode);
        swipeContainer.setRefreshing(false);
    }

    private void disableLocation() {
        locationButton.setSelected(false);
    }

    // check whether location if off
    @Override
    public void onResumeSub() {
        // Checks in order: a dropped location is used at once; if GPS is off, a settings prompt is
        // shown; if permission is held and no location is known, a fix is requested; otherwise a
        // permission justification dialog is shown. Each prompt appears at most once per instance.
        super.onResumeSub();
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (droppedLocation != null) {
            locationToSearch = droppedLocation;
            if (this.locationButton.isEnabled()) {
                this.locationButton.setBackgroundResource(R.drawable.gps_alert);
            }
        } else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (!gpsPermissionShown){
                gpsPermissionShown = true;
                DialogInterface.OnClickListener okListener = new SettingsOnClickListener();
                AlertDialogAndNotificationUtility.showDialogSettings(LocalPostingActivity.this, getString(R.string.open_location_settings), okListener, okListener);
            }
        } else if (LocationUtility.checkSelfPermission(this)) {

            if (locationToSearch == null) {
                this.swipeContainer.setRefreshing(false);
                LocationUtility.getLocation(this, this.locationResult);
            }

        } else {
            if (!locationPermissionShown) {
                locationPermissionShown = true;
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The positive button opens this app's details page in system settings
                            // so the user can grant location there.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getApplicationContext().getPackageName());
                            intent.setData(uri);
                            // The result comes back to onActivityResult with REQUEST_CODE_LOCATION.
                            startActivityForResult(intent, PermissionJustificationActivity.REQUEST_CODE_LOCATION);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // The negative button leaves the empty list visible with the text that
                            // explains location is required.
                            noRecord.setVisibility(View.VISIBLE);
                            noRecordDescText.setText(getString(R.string.posts_requires_location));
                            setResult(RESULT_CANCELED);
                            dialog.cancel();
                        }
                    }
                };
                // 115 is the request code later handled in onRequestPermissionsResult.
                RenvetoManager.showLocationPermissions(this, 115, okListener);
            }
        }
    }

    /**
     * Handles the sample-post service's synced event. While a fetch started by getSamplePosts is
     * reported running it does nothing; otherwise it marks samples as synced, resets paging, drops
     * the sorted city list so it is rebuilt, and runs RetrievePostsTask again from the first city.
     */
    protected void onSamplePostsEvent(boolean synced) {
        LogUtility.error(TAG, "onSamplePostsEvent: running :: " + running);
        if (!running) {
            samplePostsSynced = true;
            resetIndexes();
            cities = null;
            LogUtility.error(TAG, "onSamplePostsEvent: ");
            (new RetrievePostsTask(countryName)).execute();
        }
    }

    /**
     * Keeps only sample posts whose category equals the selected parent category; with no
     * selection nothing passes. Matching posts are shown together with the last server posts on
     * the UI thread.
     */
    protected void onSamplePostsEvent(List<MyPostFound> samplePostList) {
        LogUtility.error(TAG, "onSamplePostsEvent: samplePosts: ");
        if (samplePostList != null) {
            List<MyPost> samplePosts = new ArrayList<>();
            for (MyPostFound samplePost : samplePostList) {
                if (selectedPostCategory != null
                        && selectedPostCategory.getCategoryId().equals(samplePost.getCategoryId())) {
                    samplePosts.add(new MyPost(samplePost));
                }
            }
            if (samplePosts.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        displayPosts(posts, samplePosts);
                    }
                });
            }
        }
    }

    /**
     * Sticky delivery lets an event posted before this subscriber was registered still arrive;
     * removing it afterwards stops the same event being delivered again. A null sample list means
     * the event only reports sync status.
     */
    @Subscribe(sticky = true)
    public void onSamplePostsEvent(SamplePostsEvent event) {
        LogUtility.error(TAG, "onSamplePostsEvent: samplePosts: ");
        if (event.getSamplePosts() == null) {
            onSamplePostsEvent(event.isSynced());
        } else {
            onSamplePostsEvent(event.getSamplePosts());
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Inserts an ad view at index 6 and then every 13 indices, reading the list size again after
     * each insert. With 20 posts an ad goes in at 6 (size 21), then at 19 (size 22), and 32 ends
     * the loop, matching position % 13 == 6 in VerticalAdapter.
     */
    private void addNativeExpressAds() {
        // Loop through the items array and place a new Native Express ad in every ith position in
        // the items List.
        if (mRecyclerViewItems.size() > 0) {
            // offset
            for (int i = 6; i <= mRecyclerViewItems.size(); i += 13) {
                final NativeExpressAdView adView = AdUtility.getInstance(this)
                        .getAddView();
                mRecyclerViewItems.add(i, adView);
            }
        }
    }

    /**
     * Sets up and loads the Native Express ads.
     */
    private void setUpAndLoadNativeExpressAds() {
        // Use a Runnable so that loading starts after the RecyclerView has been laid out.
        mVerticalList.post(new Runnable() {
            @Override
            public void run() {
                final float scale = getResources().getDisplayMetrics().density;
                loadNativeExpressAd(6);
            }
        });
    }

    /**
     * Loads the Native Express ads in the items list.
     */
    private void loadNativeExpressAd(final int index) {

        if (index >= mRecyclerViewItems.size()) {
            return;
        }

        Object item = mRecyclerViewItems.get(index);
        if (!(item instanceof NativeExpressAdView)) {
            LogUtility.error(TAG, "Expected item at index " + index + " to be a Native "
                    + "Express ad.");
            return;
        }

        final NativeExpressAdView adView = (NativeExpressAdView) item;

        // Set an AdListener on the NativeExpressAdView to wait for the previous Native Express ad
        // to finish loading before loading the next ad in the items list.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The previous Native Express ad loaded successfully, call this method again to
                // load the next ad in the items list.
                loadNativeExpressAd(index + 13);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Handle the failure by logging, altering the UI, and so on.
                LogUtility.error(TAG, "The previous Native Express ad failed to load. Attempting"
                        + " to load the next Native Express ad in the items list. errorCode:: " + errorCode);
                loadNativeExpressAd(index + 13);
            }
        };
        adUtility.loadAd(adView, adListener);
    }

    /**
     * With fewer than MINIMUM_POSTS posts, searches the ring just outside the current radius. From
     * maxRadius 100, minRadius becomes 100 and maxRadius 200; the next call gives 200 and 500; at
     * 500 nothing more happens. extendedRadius makes displayPosts append the ring's posts.
     */
    private void getExtendedPosts() {
        LogUtility.error(TAG, "getExtendedPosts");
        if (posts == null || posts.size() < MINIMUM_POSTS) {
            if (maxRadius < EXTENDED_RADIUS_2) {
                minRadius = maxRadius;
                maxRadius = maxRadius < EXTENDED_RADIUS_1 ? EXTENDED_RADIUS_1 : EXTENDED_RADIUS_2;
                LogUtility.error(TAG, "getExtendedPosts: maxRadius: " + maxRadius);
                extendedRadius = true;
                doSearch();
                LogUtility.error(TAG, "getExtendedPosts: doSearch");
            }
        }
    }

    /**
     * Item clicks open PostViewActivity with the tapped item, which must be a MyPost; positions
     * past the adapter's end are ignored. Ad slots are filled through the shared AdUtility.
     */
    private class OnPostItemClickListener implements SolventRecyclerViewAdapter.ItemClickListener {
        @Override
        public void onClick(View view, int position) {
            if (position < rcAdapter.getItemCount()) {
                MyPost post = (MyPost) rcAdapter.getItem(position);
                ApplicationStateManagementUtility.launchActivityForResult(LocalPostingActivity.this, 0, PostViewActivity.class, post);
            }
        }

        @Override
        public void displayAd(int position, ViewGroup parent) {
            adUtility.displayAd(parent);
        }
    }

    /**
     * Lists one row per category, each with its own horizontal list of posts. mDataList and
     * mCategoryList are read at the same position, so at every position that is not an ad slot the
     * data list entry must be a list of posts and the category list must have an entry.
     */
    private static class VerticalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Object> mDataList;
        private List<PostCategory> mCategoryList;
        private boolean isDemo;
        private VerticalAdapter.ItemClickListener listener;

        public VerticalAdapter() {
            super();
        }

        public void setData(List<Object> dataList, List<PostCategory> categoryList, boolean isDemo) {
            mDataList = dataList;
            mCategoryList = categoryList;
            this.isDemo = isDemo;
            notifyDataSetChanged();
        }

        public void setData(List<Object> dataList, List<PostCategory> categoryList) {
            setData(dataList,categoryList, false);
        }

        @Override
        public int getItemViewType(int position) {
            // Every thirteenth position from 6 is an ad slot, matching where addNativeExpressAds
            // inserts ad views.
            return position % 13 == 6 ? NATIVE_EXPRESS_AD_VIEW_TYPE : MENU_ITEM_VIEW_TYPE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            Context context = parent.getContext();
            // Any type other than the menu item type gets an ad container holder.
            if (viewType != MENU_ITEM_VIEW_TYPE) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.native_express_ad_container_post, parent, false);
                viewHolder = new NativeExpressAdViewHolder(v, AdUtility.AD_UNIT_ID_ALL_POST);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.vertical_list_item_layout, parent, false);
                viewHolder = new HorizontalListViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            int type = getItemViewType(position);
            if (type == MENU_ITEM_VIEW_TYPE) {
                HorizontalListViewHolder holder = (HorizontalListViewHolder) viewHolder;
                String categoryName = RenvetoManager.getStringResourceByName(holder.title.getContext(), mCategoryList.get(position).getTitle());
                holder.title.setText(categoryName);
                // The position is stored as a tag so the "all" click handler can find the category
                // of its row.
                holder.allView.setTag(position);

                // Demo rows hide the "all" link.
                if (isDemo) {
                    holder.allView.setVisibility(View.GONE);
                }
                List<PostFound> dataList = (List<PostFound>) mDataList.get(position);
                holder.horizontalAdapter.setData(dataList);
                holder.horizontalAdapter.setRowIndex(position);
            }
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        public void setListener(VerticalAdapter.ItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Row holder with a heading, an "all" link and a horizontal RecyclerView that owns a
         * HorizontalAdapter.
         */
        private class HorizontalListViewHolder extends RecyclerView.ViewHolder {
            private TextView title;
            private RecyclerView horizontalList;
            private View allView;
            private HorizontalAdapter horizontalAdapter;

            public HorizontalListViewHolder(View itemView) {
                super(itemView);
                final Context context = itemView.getContext();
                title = itemView.findViewById(R.id.tvHeading);
                allView =  itemView.findViewById(R.id.allView);
                allView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            // The tag set in onBindViewHolder gives the row position, and the
                            // category at that position is passed to the listener.
                            int position = (int) view.getTag();
                            PostCategory category = mCategoryList.get(position);
                            listener.onClick(view, category);
                        }
                    }
                });

                horizontalList =  itemView.findViewById(R.id.item_horizontal_list);

                horizontalList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

                // Nested scrolling is off so the horizontal list does not take vertical scroll
                // events from the outer list.
                horizontalList.setNestedScrollingEnabled(false);
                horizontalAdapter = new HorizontalAdapter();
                horizontalList.setAdapter(horizontalAdapter);
            }
        }

        public interface ItemClickListener {
            void onClick(View v, PostCategory category);
        }
    }

    /**
     * Adapter for one row of post cards. It keeps the Context from onCreateViewHolder and casts it
     * to Activity when a card is tapped, so it must sit inside an activity.
     */
    private static class HorizontalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        private int mRowIndex = -1;
        private List<PostFound> mDataList;
        private View.OnClickListener mItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card's position comes from the tag set in onBindViewHolder; the post is
                // wrapped in a MyPost for PostViewActivity.
                int position = (int) v.getTag();
                int row = mRowIndex;
                PostFound post = getItem(position);
                MyPost p = new MyPost(post);
                ApplicationStateManagementUtility.launchActivityForResult((Activity) context, 0, PostViewActivity.class, p);
            }
        };

        public HorizontalAdapter() {
            mDataList = new ArrayList<>();
        }

        /**
         * A change is only signalled when a different list object arrives, so rebinding the same
         * list does not redraw the row.
         */
        public void setData(List<PostFound> list) {
            if (mDataList != list) {
                mDataList = list;
                notifyDataSetChanged();
            }
        }

        public void setRowIndex(int row) {
            mRowIndex = row;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            this.context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.horizontal_list_item_layout, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            PostFound post = this.mDataList.get(position);
            if (post.getImages() != null && post.getImages().size() > 0) {
                itemHolder.description.setVisibility(View.GONE);
                itemHolder.image.setVisibility(View.VISIBLE);

                //set view width resize params
                Transformation imageTransformation = new Transformation() {
                    @Override
                    public Bitmap transform(Bitmap source) {
                        Bitmap targetImage = source;

                        int targetWidth = itemHolder.image.getWidth();

                        if (targetWidth > 0) {
                            double aspectRatio = (double) source.getHeight() / (double) source.getWidth();
                            int targetHeight = (int) (targetWidth * aspectRatio);
                            targetImage = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false);
                            // Picasso requires a transformation to recycle the source when it
                            // returns a different bitmap; when the size already matches, the same
                            // bitmap comes back and must not be recycled.
                            if (targetImage != source) {
                                source.recycle();
                            }
                        }
                        return targetImage;
                    }

                    @Override
                    public String key() {
                        return "transformation" + " desiredWidth";
                    }
                };

                // Only the first image of the post is loaded; the callbacks only log success or
                // failure.
                String imageUrl = post.getImages().get(0);
                Picasso.get().load(imageUrl)
                        .transform(imageTransformation)
                        .into(itemHolder.image, new Callback() {
                            @Override
                            public void onSuccess() {
                                LogUtility.error("rcv imgage", "image load successfull");
                            }

                            @Override
                            public void onError(Exception e) {
                                LogUtility.error("rcv imgage", "image load failed");
                            }
                        });
            } else {
                itemHolder.description.setVisibility(View.VISIBLE);
                // Without an image the card shows the description text instead and clears the
                // title area's background.
                itemHolder.titleParent.setBackgroundResource(0);
                itemHolder.image.setVisibility(View.GONE);
            }

            itemHolder.description.setText(post.getDescription());
            if (post.getHeading() != null)
                itemHolder.heading.setText(post.getHeading());

            // A price is shown only for a positive amount, with a normal heading; otherwise the
            // price is hidden and the heading is bold.
            if (post.getAmount() > 0) {
                itemHolder.price.setText(RenvetoManager.getCurrencyString(post.getAmount(), post.getCurrency()));
                itemHolder.price.setVisibility(View.VISIBLE);
                itemHolder.heading.setTypeface(null, Typeface.NORMAL);
            } else {
                itemHolder.heading.setTypeface(null, Typeface.BOLD);
                itemHolder.price.setVisibility(View.GONE);
            }
            // The item view's tag supplies the position to mItemClickListener.
            itemHolder.itemView.setTag(position);
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        public PostFound getItem(int position) {
            return this.mDataList.get(position);
        }

        private class ItemViewHolder  extends RecyclerView.ViewHolder {
            private ImageView image;
            private TextView description;
            private TextView heading;
            private TextView price;
            private View titleParent;

            public ItemViewHolder(View itemView) {
                super(itemView);
                image =  itemView.findViewById(R.id.ivPostImage);
                description =  itemView.findViewById(R.id.tvDescription);
                heading =  itemView.findViewById(R.id.tvHeading);
                price =  itemView.findViewById(R.id.tvPrice);
                titleParent =  itemView.findViewById(R.id.bottomHalf);
                itemView.setOnClickListener(mItemClickListener);
            }
        }
    }

    /**
     * Holds a copy of every search parameter taken on the UI thread and sends the find-post
     * request from a background thread. The reply reaches the activity through its
     * HandleServerResponse methods, not through onPostExecute.
     */
    private class FindPostTask extends AsyncTask<Void, Void, Void> {
        List<String> categories;
        String keyword = "";
        FindPostRequest.SortOrder sortOrder = FindPostRequest.SortOrder.Date;
        double minAmount = 0;
        double maxAmount = 0;
        double longitude = 0;
        double latitude = 0;
        double maxRadius = 0;
        double minRadius = 0;
        String pageContext = null;
        private String currency;
        private String parentCategoryId;
        FindPostRequest.SearchScope searchScope = FindPostRequest.SearchScope.TitleOnly;

        FindPostTask(String pageContext, List<String> categoryList, String keywords, FindPostRequest.SortOrder sortOrder, double minAmount, double maxAmount, double longitude, double latitude,
                     double maxRadius, double minRadius, String currency, String parentCategoryId, FindPostRequest.SearchScope searchScope) {
            this.categories = categoryList;
            this.keyword = keywords;
            this.sortOrder = sortOrder;
            // Negative amounts are clamped to 0, so a minAmount of -5 is sent as 0.
            this.minAmount = minAmount > 0 ? minAmount : 0;
            this.maxAmount = maxAmount > 0 ? maxAmount : 0;
            this.longitude = longitude;
            this.latitude = latitude;
            this.maxRadius = maxRadius;
            this.minRadius = minRadius;
            this.currency = currency;
            this.parentCategoryId = parentCategoryId;
            this.searchScope = searchScope;
            this.pageContext = pageContext;
        }

        /**
         * Sets only the category list; every other parameter keeps its field default, such as date
         * sort, title-only scope and a zero radius.
         */
        FindPostTask(List<String> categoryList) {
            this.categories = categoryList;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            addFireBaseEvent();
            FindPostBAL businessLogic = new FindPostBAL(LocalPostingActivity.this, LocalPostingActivity.this);
            // The radii go to postServerRequest with the minimum first, while the constructor
            // takes the maximum first.
            businessLogic.postServerRequest(categories, keyword, sortOrder, minAmount, maxAmount, longitude, latitude, minRadius, maxRadius, currency, parentCategoryId, searchScope, pageContext);

            return null;

        }

    }

    // get Post categories background task
    private class SyncCategoriesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            long lastSyncTime = DBAdapter.getInstance().getPostCategoryLastSyncTime();
            new PostCategoryBAL(LocalPostingActivity.this, LocalPostingActivity.this).postServerRequest(lastSyncTime);
            return null;
        }
    }

    /**
     * Runs after each server reply. In the background it loads sample posts only for a first page
     * with fewer than MINIMUM_POSTS posts once the radius has reached EXTENDED_RADIUS_2. On the UI
     * thread it adds the stored media to each sample post, displays the result and may widen the
     * radius.
     */
    class RetrievePostsTask extends AsyncTask<String, Void, List<MyPost>> {

        private String country;

        RetrievePostsTask(String country) {
            this.country = country;
        }

        @Override
        protected List<MyPost> doInBackground(String... strings) {
            List<MyPost> samplePosts = null;

            try {
                // Sample posts are skipped for a following page and while the radius can still
                // grow; any exception yields null, which displayPosts treats as no sample posts.
                if (!nextPage &&
                        (posts.size() < MINIMUM_POSTS && maxRadius >= EXTENDED_RADIUS_2)) {
                    samplePosts = getSamplePosts(country);
                    samplePostsSynced = true;
                }
                return samplePosts;
            } catch (Exception e) {
                return null;
            }
        }

        protected void onPostExecute(final List<MyPost> samplePosts) {

            if (samplePosts != null) {
                long startTime = System.currentTimeMillis();
                for (final MyPost post : samplePosts) {
                    // Images come from the stored post media; demo posts use the first image as
                    // thumbnail, and others insert "_thumb" before its extension, so "a/b.jpg"
                    // becomes "a/b_thumb.jpg".
                    List<MyPostMedia> postMedia = DBAdapter.getInstance().getAllPostMedia(post.getPostId());
                    if (postMedia != null) {
                        List<String> images = new ArrayList<>();
                        for (MyPostMedia media : postMedia) {
                            images.add(media.getPostMediaUrl());
                        }
                        post.setImages(images);
                        if (images.size() > 0) {
                            String extension = "." + FilenameUtils.getExtension(images.get(0));
                            if (NewPostRequest.PostType.DEMO.name().equals(post.getPostType()))
                                post.setThumb(images.get(0));
                            else
                                post.setThumb(images.get(0).replace(extension, "_thumb" + extension));
                        }
                    }
                }
                LogUtility.error(TAG, "samplePosts getAllPostMedia: time delta:  " + (System.currentTimeMillis() - startTime));
            }
            // A scroll-triggered sample fetch that found nothing leaves the list as it is instead
            // of redrawing it.
            if (!fetchingSamplePosts || (samplePosts != null && samplePosts.size() > 0)) {
                displayPosts(posts, samplePosts);
            }
            LocalPostingActivity.this.hideProgressDialog();

            // Widens the radius only on a first page, from at least the default radius, when too
            // few posts came back and no sample posts were found.
            if (maxRadius >= defaultRadius && !nextPage
                    && (posts == null || posts.size() < MINIMUM_POSTS)
                    && (samplePosts == null || samplePosts.isEmpty())) {
                getExtendedPosts();
            }

        }
    }

    /**
     * Builds the list items: server posts as MyPost unless only sample posts are being fetched,
     * then a header message and the sample posts. A first display replaces the adapter's items,
     * while a next page, extended radius or sample fetch appends them, keeping the ad cadence of
     * 13. With nothing to show and an empty adapter, the no-record view replaces the list.
     */
    private void displayPosts(List<PostFound> posts, List<MyPost> samplePosts) {

        List<Object> items = new ArrayList<>();
        if ((posts != null && posts.size() > 0) || (samplePosts != null && samplePosts.size() > 0)) {

            // make toolbar to scroll off screen
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) mToolbar.getLayoutParams();
            // Once there are posts, the toolbar scrolls off with the list and comes back on any
            // upward scroll.
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);

            showTopAdd(false);
            noRecord.setVisibility(View.GONE);
            mVerticalList.setVisibility(View.VISIBLE);
            Media media = new Media();
            media.setFileType(Media.FileTypes.POST);
            Map<String, List<MyPost>> postCategoryMap = new HashMap<>();
            if (posts != null && !fetchingSamplePosts) {
                int imageSize;
                for (PostFound post : posts) {

                    MyPost myPost = new MyPost(post);
                    items.add(myPost);
                    // Posts are grouped by parent category, falling back to their own category
                    // when there is no parent.
                    String categoryId = post.getParentCategoryId();
                    if (categoryId == null) {
                        categoryId = post.getCategoryId();
                    }
                    if (!postCategoryMap.containsKey(categoryId)) {
                        postCategoryMap.put(categoryId, new ArrayList<MyPost>());
                    }
                    postCategoryMap.get(categoryId).add(myPost);

                    List<String> images = post.getImages();
                    if (images != null && images.size() > 0) {
                        imageSize = images.size();
                        for (int i = 0; i < imageSize; i++) {
                            media.setName(post.getPostId() + "-" + i);
                        }
                        String extension = "." + FilenameUtils.getExtension(images.get(0));
                        // Demo posts use the first image as thumbnail; others use the "_thumb"
                        // variant of it, as in RetrievePostsTask.
                        if (post.getPostType().equals(NewPostRequest.PostType.DEMO.name()))
                            myPost.setThumb(images.get(0));
                        else
                            myPost.setThumb(images.get(0).replace(extension, "_thumb" + extension));
                    }
                }
            }
            if (samplePosts != null && samplePosts.size() > 0) {

                // The header message is added only on the first sample display; its text depends
                // on whether any server posts exist.
                MyPost m = new MyPost();
                if (!fetchingSamplePosts) {
                    if (posts != null && posts.size() > 0) {
                        m.setHeading(getString(R.string.sample_message_title));
                    } else {
                        m.setHeading(getString(R.string.sample_message_no_post_title));
                    }

                    m.setObjectType(IBaseObject.OBJECT_TYPE.MESSAGE_OBJECT);
                    items.add(m);
                }
                items.addAll(samplePosts);
            }

            Set<String> keys = postCategoryMap.keySet();
            categoryItemList = new ArrayList<>();
            // One entry per grouped category id, looked up in the local database, gives the row
            // headings for verticalAdapter.
            for (String key : keys) {
                PostCategory category = DBAdapter.getInstance().getPostCategory(key);
                categoryItemList.add(category);
            }
            mRecyclerViewItems = posts != null ? new ArrayList<>(posts) : new ArrayList<>();
                adUtility.setAdType(AdUtility.AD_TYPE.GRID_SIZE);
                addNativeExpressAds();
                setUpAndLoadNativeExpressAds();
                verticalAdapter.setData(mRecyclerViewItems, categoryItemList);

            // When called, selects the tapped category as the parent filter, updates the button
            // text and searches again with an empty category list.
            VerticalAdapter.ItemClickListener l = new VerticalAdapter.ItemClickListener() {
                @Override
                public void onClick(View view, PostCategory CategoryItem) {
                    selectedPostCategory = CategoryItem;
                    LocalPostingActivity.this.parentCategoryId = selectedPostCategory.getCategoryId();
                    String category = RenvetoManager.getStringResourceByName(LocalPostingActivity.this, selectedPostCategory.getTitle());
                    categoryButtonText.setText(category);
                    categoryList = new ArrayList<>();
                    doSearch();
                }
            };

            // The manager is built once per search. resetIndexes and onSearchReset null it, so the
            // next display builds a new one and replaces the earlier scroll listener.
            if (manager == null) {
                manager = new GridLayoutManager(this, spanCount);
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {

                        // Base posts take one column, while every other item type, such as ads and
                        // header messages, spans the whole row.
                        return (rcAdapter.getItemViewType(position) == IBaseObject.OBJECT_TYPE.BASE_OBJECT.ordinal()
                                ? 1 : spanCount);
                    }
                });
                mVerticalList.setLayoutManager(manager);
                adUtility.setAdType(AdUtility.AD_TYPE.GRID_SIZE);
                mVerticalList.setAdapter(rcAdapter);
                // A new manager comes with a new listener, so the old one is removed first to
                // avoid two listeners loading at the same time.
                if (scrollListener != null) {
                    mVerticalList.removeOnScrollListener(scrollListener);
                }
                scrollListener = new RecyclerView.OnScrollListener(){
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        if (manager != null) {
                            // Read from the grid manager every time the list scrolls, so the
                            // figures follow items added by earlier loads.
                            totalItemCount = manager.getItemCount();
                            lastVisibleItem = manager.findLastVisibleItemPosition();

                            // This reads !loading && (near the end || (exactly at the threshold
                            // && no next page && radius below EXTENDED_RADIUS_2)). Neither group
                            // fires while loading is true. For example, 20 items with position 18
                            // last visible gives 20 <= 18 + 2, which triggers.
                            if (!loading && (totalItemCount <= (lastVisibleItem + visibleThreshold)
                                    || totalItemCount == (lastVisibleItem + visibleThreshold) && pageContext == null
                                    && maxRadius < EXTENDED_RADIUS_2)) {

                                // Picks the next source in order: another server page while a
                                // token exists, a wider ring while the radius is between the
                                // default and EXTENDED_RADIUS_2, otherwise more sample posts when
                                // a city read has already begun.
                                if (pageContext != null) {
                                    nextPage = true;
                                    doSearch();
                                } else if (maxRadius >= defaultRadius && maxRadius < EXTENDED_RADIUS_2) {
                                    getExtendedPosts();
                                } else if (cityIndex > 0 || lastRowId > 0) {
                                    fetchingSamplePosts = true;
                                    (new RetrievePostsTask(countryName)).execute();

                                }

                                // Set even when no branch started a load, so the listener stays
                                // quiet until a later displayPosts clears it.
                                loading = true;
                            }
                        }

                    }
                };
                mVerticalList.addOnScrollListener(scrollListener);
            }

            // Ads start at position 6, or at 7 when the server returned an empty list but sample
            // posts exist.
            int offset = 6;
            if ((posts != null && samplePosts != null) && (samplePosts.size() > 0 && posts.size() == 0)) {
                offset = 7;
            }
            if (nextPage || fetchingSamplePosts || extendedRadius) {
                // Keeps appended ads in step with those already shown. With 20 items and offset 6,
                // (20 - 6) % 13 = 1, so newOffset is 12.
                int newOffset = 13 - ((rcAdapter.getItemCount() - offset) % 13);
                rcAdapter.addItems(adUtility.addNativeExpressAds(items, newOffset, 13));
                rcAdapter.notifyDataSetChanged();

            } else {
                rcAdapter.setItemList(adUtility.addNativeExpressAds(items, offset, 13));
                rcAdapter.notifyDataSetChanged();
            }

            // Cleared only when there was something to show, which lets the scroll listener start
            // another load.
            loading = false;
        } else if (rcAdapter.getItemCount() == 0) {
            mVerticalList.setLayoutManager(new LinearLayoutManager(this));
            noRecord.setVisibility(View.VISIBLE);
            mVerticalList.setVisibility(View.GONE);
        }
        swipeContainer.setRefreshing(false);
        LocalPostingActivity.this.hideProgressDialog();
    }


    /**
     * Returns an empty list for the neighbour category. Otherwise it starts the sample-post
     * service until samples are marked synced, clears pageContext so scrolling then asks for
     * samples instead of server pages, and builds a PostSearch from the current filters for
     * getAllSamplePosts.
     */
    public List<MyPost> getSamplePosts(String country) {
        postType = MyPost.DemoPostType.SamplePost;
        if (selectedPostCategory != null && selectedPostCategory.getCategoryId().equals(NEIGHBOUR_POST_CATEGORY_ID)) {
            return new ArrayList<MyPost>();
        }
        if (!samplePostsSynced) {
            running = SamplePostIService.startActionFetchSamplePosts(this, country, postType,
                    locationToSearch);
        }
        pageContext = null;
        PostSearch ps = new PostSearch();
        ps.setKeywords(keywords);
        ps.setSearchIn(null);
        ps.setSortingOrder("0");
        ps.setMinAmount(minAmount);
        ps.setMaxAmount(maxAmount);
        ps.setPostCategory(selectedPostCategory);
        ps.setSubPostCategory(selectedSubPostCategory);
        return getAllSamplePosts(ps);

    }

    /**
     * Reads the next page of up to LIMIT sample posts from the local table, trying cities nearest
     * first until one page has rows. lastRowId continues a city where the last page ended, and a
     * short page resets it and moves on. A city with 150 posts gives 100, then 50, then the next
     * city. Empty when every city is done.
     */
    public List<MyPost> getAllSamplePosts(PostSearch postSearch) {

        long moveOnTime = System.currentTimeMillis();
        String where = "demo_post = 3";
        List<MyPost> samplePosts = new ArrayList<>();
        String[] selectList = MyPost.getSelectList();
        String limit = String.valueOf(LIMIT);
        DBAdapter dbAdapter = DBAdapter.getInstance();
        // The city list is loaded and sorted once for each reset, using locationToSearch at that
        // moment.
        if (cities == null) {
            cities = dbAdapter.findAll("post_city", null, null,
                    null, PostCity.class);
            cities = sortLocations(cities, locationToSearch.latitude, locationToSearch.longitude);
        }
        moveOnTime = System.currentTimeMillis();
        int size = 0;
        while (size == 0 && cities.size() > 0 && cityIndex < cities.size()) {
            where = "demo_post = 3";
            String city = cities.get(cityIndex).getLocation_city();

            if (postSearch.getPostCategory() != null) {
                // A subcategory that differs from its parent filters by category_id; otherwise a
                // parent other than the all-categories sentinel filters by parent_category_id.
                // Values are quoted with DatabaseUtils.sqlEscapeString.
                if (postSearch.getSubPostCategory() != null && !postSearch.getPostCategory().getCategoryId().equals(postSearch.getSubPostCategory().getCategoryId())) {
                    where += " AND category_id =" + DatabaseUtils.sqlEscapeString(postSearch.getSubPostCategory().getCategoryId()) + " ";
                } else if (!postSearch.getPostCategory().getCategoryId().equals("ALL_CATEGORY_ID")) {
                    where += " AND parent_category_id =" + DatabaseUtils.sqlEscapeString(postSearch.getPostCategory().getCategoryId()) + " " ;
                }
            }
            where = where + " AND city =" + DatabaseUtils.sqlEscapeString(city) + " ";
            where = where + " AND " + ROW_ID + " >'" + lastRowId + "' ";

            // Rows come ordered by ROWID, so the last row holds the largest rowid and paging can
            // go on from it.
            samplePosts = dbAdapter.findAll("my_post", selectList, where,
                    null, null, null, "ROWID", limit, MyPost.class);
            size = samplePosts.size();
            if (size > 0) {
                MyPost last = samplePosts.get(samplePosts.size() - 1);
                lastRowId = last.getRowId();
            }
            if (size < LIMIT) {
                lastRowId = 0;
                cityIndex++;
            }
        }
        return samplePosts;
    }
    /**
     * Sorts the given list in place by straight-line distance from the point, using the first
     * value from Location.distanceBetween, and returns the same list.
     */
    public static List<PostCity> sortLocations(List<PostCity> locations, final double myLatitude, final double myLongitude){

        Collections.sort(locations, new Comparator<PostCity>() {
            @Override
            public int compare(PostCity lhs, PostCity rhs) {
                float[] distanceOne = new float[3];
                Location.distanceBetween(myLatitude, myLongitude, lhs.getLatitude(), lhs.getLongitude(), distanceOne);
                Float e1 = distanceOne[0];
                float[] distanceTwo = new float[3];
                Location.distanceBetween(myLatitude, myLongitude, rhs.getLatitude(), rhs.getLongitude(), distanceTwo);
                Float e2 = distanceTwo[0];
                return e1.compareTo(e2);
            }
        });
        return locations;
    }
    /**
     * The positive button opens the system location settings; no result is awaited, and
     * onResumeSub checks GPS again on return.
     */
    private class SettingsOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == dialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        }
    }

    /**
     * Sends the device registration request off the UI thread; its reply reaches the activity
     * through the HandleServerResponse methods.
     */
    private class DeviceRegistrationSyncTask extends AsyncTask<String, Void, Void> {
        private WeakReference<Context> mContext;

        public DeviceRegistrationSyncTask(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {
            new DeviceRegistrationBAL(LocalPostingActivity.this, LocalPostingActivity.this).postServerRequest();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Adds the same inset on all four sides of every item; it stacks with any other decoration on
     * the list.
     */
    public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {
        public RecyclerViewItemDecorator(int spaceInPixels) {
            this.spaceInPixels = spaceInPixels;
        }
        private int spaceInPixels;
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = spaceInPixels;
            outRect.right = spaceInPixels;
            outRect.bottom = spaceInPixels;
            outRect.top = spaceInPixels;
        }
    }
}
