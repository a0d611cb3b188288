package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.synozo.android.R;
import com.synozo.android.adpaters.MainNavigationGridAdapter;
import com.synozo.android.adpaters.OptionRecyclerViewAdapter;
import com.synozo.android.asynctask.impl.AsyncContactsSyncTask;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.KeyValuePair;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.MasterActivity;
import com.synozo.android.services.ContactObserverService;
import com.synozo.android.services.SamplePostIService;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.AppRateUtil;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ClipboardManagementUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.views.custom.CustomDialogFragment;
import com.synozo.android.views.custom.ExpandableHeightGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Home screen with three grids of options built from resource arrays: the top navigation grid, the
 * "my posts" grid and the nearby grid. It also handles the place dialog's buttons through
 * CustomDialogListener.
 */
@SuppressWarnings({"rawtypes"})
public class MainNavigationActivity extends MasterActivity implements CustomDialogFragment.CustomDialogListener {

    private static String TAG = MainNavigationActivity.class.getSimpleName();
    // Indexed by position in the top grid, so the order must match R.array.MainNavigationItems.
    // Entry 3 is null because that position shares an invite instead of opening a screen. A null
    // entry elsewhere makes the tap do nothing.
    protected static final Class<?>[] classes = new Class<?>[]{
            CallContactsActivity.class,
            RenvetoMainActivity.class,
            AllContactsActivity.class,
            null,
            GroupActivity.class,
            SettingsActivity.class
    };
    private static final int NUMBER_OF_COLUMNS = 3;
    private MainNavigationGridAdapter adapter;
    private List<String> gridItemsNames;
    private ExpandableHeightGridView navGrid;

    private ExpandableHeightGridView myPostsGrid;
    private ExpandableHeightGridView nearByGrid;
    private List<String> myPostsGridItemsNames;
    private List<String> nearBygridItemsNames;
    private OptionRecyclerViewAdapter optionAdapter;
    private OptionRecyclerViewAdapter NearbyPostAdapter;
    private OptionRecyclerViewAdapter optionPostAdapter;
    private LatLng latLng;
    private CharSequence placeName;
    private String placeId;
    private ImageButton postSearchButton;
    private View allBtn;
    private int msgCount;
    private int missedCallCount;

    public MainNavigationActivity() {
        super(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only cancelled results are handled. For the two invite request codes, the contacts permission
        // prompt is shown again, but only while the contacts group still counts as shown for the
        // first time. REQUEST_CODE_CONTACTS and all other codes are ignored.
        if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case AlertDialogAndNotificationUtility.REQUEST_CODE_INVITE_MORE:
                case AlertDialogAndNotificationUtility.REQUEST_CODE_INVITE:
                    if (ApplicationStateData.getInstance().isPermissionsShownFirstTime("android.permission-group.CONTACTS")) {
                        RenvetoManager.showContactPermissions(this, settingsOnClickListener);
                    }
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_CONTACTS:
                    break;
            }
        }

    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        this.setContentView(R.layout.main_navigation);

        new AppRateUtil(this).init();

        // Must run before setMessageCount and onResumeSub, because both use optionAdapter.
        initViewsAndAdapters();
        Intent intent = getIntent();
        // Sample posts are fetched only when the app is started with ACTION_INITIALIZE_APP. The
        // ACTION_I_AM_HERE extra also opens the invite share sheet, but only under that same
        // action.
        if (intent != null && intent.getAction() != null && "ACTION_INITIALIZE_APP".equals(getIntent().getAction())) {
            SamplePostIService.startActionFetchSamplePosts(this, null);

            if (intent.hasExtra("ACTION_I_AM_HERE")) {
                RenvetoManager.ShareInvite(this, getString(R.string.invite_friends_family), null);
            }
        }
    }

    // Asks whether to tell neighbours. Yes opens NewLocalPostActivity with ACTION_I_AM_HERE, and
    // Skip has no listener, so it only closes the dialog. The title is empty.
    private void showIamHere() {

        AlertDialogAndNotificationUtility.showConfirmationDialog(this,
                getString(R.string.tell_your_neighbors), //msg
                getString(R.string.textYes),    //positive button text
                getString(R.string.skip),                     //negative button text
                new DialogInterface.OnClickListener() { //positive button listener
                    public void onClick(DialogInterface dialog, int id) {
                        ApplicationStateManagementUtility.launchActivity(MainNavigationActivity.this, NewLocalPostActivity.class, "", "ACTION_I_AM_HERE");
                    }
                },
                "");                         //title  
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // Contacts are synced once. After the sync flag is set, only the observer service is needed,
    // and it is started only if it is not already running, so it never runs twice.
    private void OnGrantedPermissions() {
        if (ApplicationStateData.getInstance().getLogin().isContactsSynced() == false) {
            new AsyncContactsSyncTask<>(this, null).execute();
        } else {
            if (ApplicationStateManagementUtility.isServiceRunning(ContactObserverService.class, this) == false)
                ApplicationStateManagementUtility.startService(ContactObserverService.class, this);
        }
    }

    @Override
    public void onResumeSub() {
        super.onResumeSub();
        setMessageCount();

        optionAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onMsgCountReciever(Context context, Intent intent) {
        OnMsgCountUpdate(intent);
    }

    @Override
    protected void onCallCountReciever(Context context, Intent intent) {
        OnCallCountUpdate(intent);
    }

    // These broadcasts and events need no reaction on this screen.
    @Override
    protected void onUpgradeReceiver(Context context, Intent intent) {
    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {
    }

    @Override
    protected void onBackupReciever(Context context, Intent intent) {
    }

    @Override
    protected void onChatStateReciever(Context context, Intent intent) {
    }

    @Override
    protected void onNewChatReciever(Context context, Intent intent) {
    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {
    }

    @Override
    protected void onCallReciever(Context context, Intent intent) {
    }

    @Override
    protected void onPresenceChangedReciever(Context context, Intent intent) {
    }

    @Override
    protected void onGroupUpdateReciever(Context context, Intent intent) {
    }

    @Override
    protected void onNetworkReciever(boolean isConnected) {
    }

    @Override
    protected void onReceiptReciever(RenvetoMessage message) {
    }

    @Override
    protected void onCallStateEvent(Boolean isMute) {
    }

    @Override
    protected void onConnectionEvent(boolean connected, boolean authenticated) {
    }

    private void initViewsAndAdapters() {
        postSearchButton = (ImageButton) findViewById(R.id.btnSearch);
        allBtn = findViewById(R.id.tvBtnAll);
        postSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationStateManagementUtility.launchActivity(MainNavigationActivity.this, LocalPostingActivity.class, getString(R.string.all), "ACTION_SEARCH");
            }
        });
        allBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApplicationStateManagementUtility.launchActivity(MainNavigationActivity.this, LocalPostingActivity.class);
            }
        });
        gridItemsNames = Arrays.asList(getResources().getStringArray(R.array.MainNavigationItems));
        TypedArray navIconTypedArray = getResources().obtainTypedArray(R.array.MainNavigationIcons);

        // A missing or non-resource entry in the icon array gives id 0.
        int[] gridItemsIcons = new int[navIconTypedArray.length()];
        List<Integer> iconResourceIds = new ArrayList<>();

        for (int i = 0; i < gridItemsIcons.length; i++) {
            iconResourceIds.add(navIconTypedArray.getResourceId(i, 0));
        }
        navIconTypedArray.recycle();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;
        // Icon size is 60% of the screen height split over 6 rows. For example, a screen 1920 px
        // tall gives (int)(1152.0) / 6 = 192 px. The cast applies before the division.
        int widthandHeight = (int) (height * .60) / 6;
        RecyclerView recyclerView = findViewById(R.id.rvOne);
        recyclerView.setLayoutManager(new GridLayoutManager(this, NUMBER_OF_COLUMNS));
        optionAdapter = new OptionRecyclerViewAdapter(this, gridItemsNames, iconResourceIds, R.layout.main_navigation_item_layout);
        optionAdapter.setIconWidhtHeight(widthandHeight);
        // Tap positions map onto the classes array.
        TopItemClickListener onItemListener = new TopItemClickListener();
        optionAdapter.setClickListener(onItemListener);
        recyclerView.setAdapter(optionAdapter);

        // Must come after optionAdapter is created, since it writes the badge counts into it.
        setMessageCount();

        // Nearby grid icons
        TypedArray nearpostIcons = getResources().obtainTypedArray(R.array.NearByIcons);
        int[] postIcons = new int[nearpostIcons.length()];
        List<Integer> nearbyPostImagesArray = new ArrayList<>();

        for (int i = 0; i < postIcons.length; i++) {
            nearbyPostImagesArray.add(nearpostIcons.getResourceId(i, 0));
        }
        nearpostIcons.recycle();

        //My Posts grid icons
        TypedArray mypostIcons = getResources().obtainTypedArray(R.array.MyPostsIcons);
        int[] gridItemIcons = new int[mypostIcons.length()];
        List<Integer> myPostImagesArray = new ArrayList<>();

        for (int i = 0; i < gridItemIcons.length; i++) {
            myPostImagesArray.add(mypostIcons.getResourceId(i, 0));
        }

        mypostIcons.recycle();
        myPostsGridItemsNames = Arrays.asList(getResources().getStringArray(R.array.MyPostsItems));
        RecyclerView recyclerView2 = findViewById(R.id.rvPosts);
        recyclerView2.setLayoutManager(new GridLayoutManager(this, NUMBER_OF_COLUMNS));
        optionPostAdapter = new OptionRecyclerViewAdapter(this, myPostsGridItemsNames, myPostImagesArray, R.layout.main_navigation_item_layout);
        optionPostAdapter.setIconWidhtHeight(widthandHeight);
        PostsItemClickListener onItemListener1 = new PostsItemClickListener();
        optionPostAdapter.setClickListener(onItemListener1);
        recyclerView2.setAdapter(optionPostAdapter);

        nearBygridItemsNames = Arrays.asList(getResources().getStringArray(R.array.NearByItems));
        RecyclerView recyclerView3 = findViewById(R.id.rvNearby);
        recyclerView3.setLayoutManager(new GridLayoutManager(this, NUMBER_OF_COLUMNS));
        // The nearby grid gets no click listener.
        NearbyPostAdapter = new OptionRecyclerViewAdapter(this, nearBygridItemsNames, nearbyPostImagesArray, R.layout.main_navigation_item_layout);
        NearbyPostAdapter.setIconWidhtHeight(widthandHeight);
        recyclerView3.setAdapter(NearbyPostAdapter);

    }

    // Unread messages and missed calls are read from local stores and stored in the top grid's
    // adapter as badge counts.
    private void setMessageCount() {
        msgCount = IncomingMessage.getUnreadMessageCount();
        optionAdapter.setCount(msgCount);

        missedCallCount = DBAdapter.getInstance().getMissedCallCount();
        // set count to the element in its position
        optionAdapter.setMissedCallCount(missedCallCount);
    }

    // Intents without extras are ignored. Otherwise WIVA_MESSAGE_COUNT must be present and hold an
    // Integer, or the cast or unboxing throws.
    private void OnMsgCountUpdate(Intent intent) {
        Bundle bundles = intent.getExtras();
        if (bundles != null) {
            int count = (Integer) bundles.get("WIVA_MESSAGE_COUNT");
            // set count to the element in its position
            optionAdapter.setCount(count);

            optionAdapter.notifyDataSetChanged();
        }
    }

    private void OnCallCountUpdate(Intent intent) {
        Bundle bundles = intent.getExtras();
        if (bundles != null) {
            // The missed-call count travels under the same extra key as the message count.
            int count = (Integer) bundles.get("WIVA_MESSAGE_COUNT");
            // set count to the element in its position
            optionAdapter.setMissedCallCount(count);

            optionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        LogUtility.debug(TAG, "DESTROYED");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    }

    private class TopItemClickListener implements OptionRecyclerViewAdapter.ItemClickListener {

        public void onItemClick(View view, int position) {
            // The lookup happens before the position check, so any position must lie within the
            // array bounds, including 3.
            Class<?> cls = classes[position];
            if (position == 3) {
                RenvetoManager.ShareInvite(MainNavigationActivity.this);
            } else {
                if (cls != null) {
                    // The current screen is recorded before the launch, so the state holds the new
                    // position once the next screen starts.
                    applicationStateData.setCurrentScreen(position);
                    ApplicationStateManagementUtility.launchActivity(MainNavigationActivity.this, cls);
                }
            }
        }

    }

    private class PostsItemClickListener implements OptionRecyclerViewAdapter.ItemClickListener {

        /**
         * Position 0 writes a new post. Positions 1 and 2 both open MyPostsActivity, with MY_FAVORITES and MY_POSTS
         * as the extra argument. Any other position is ignored.
         */
        public void onItemClick(View view, int position) {
            switch (position) {
                case 0:
                    ApplicationStateManagementUtility.launchActivity(MainNavigationActivity.this, NewLocalPostActivity.class);
                    break;
                case 1:
                    ApplicationStateManagementUtility.launchActivity(MainNavigationActivity.this, MyPostsActivity.class, MyPostsActivity.MY_FAVORITES);
                    break;
                case 2:
                    ApplicationStateManagementUtility.launchActivity(MainNavigationActivity.this, MyPostsActivity.class, MyPostsActivity.MY_POSTS);
                    break;
            }
        }
    }

    // Requires latLng to be set. Stores it as "lat,lng" under one fixed key and replaces any
    // earlier value. For example, 12.5 and 77.25 are stored as "12.5,77.25".
    @Override
    public void onPositiveListener(View v) {
        KeyValuePair kvp = new KeyValuePair();
        kvp.setKey("KEY_POST_DROPPED_LOCATION");
        kvp.setValue(latLng.latitude + "," + latLng.longitude);
        DBAdapter.getInstance().replace(kvp);
        AlertDialogAndNotificationUtility.showToastMessage(MainNavigationActivity.this, getString(R.string.post_search_location_set));
    }

    @Override
    public void onNegativeListener(View v) {
        // Copies a Google Maps search link built from the coordinates and placeId. Like the
        // positive button, it needs latLng to be non-null.
        ClipboardManagementUtility.copyToClipboard(this, String.format("https://www.google.com/maps/search/?api=1&query=%1$s&query_place_id=%2$s", latLng.latitude + "," + latLng.longitude, placeId));
        AlertDialogAndNotificationUtility.showToastMessage(MainNavigationActivity.this, getString(R.string.place_copy_text));
    }

    @Override
    public void onNeutralListener(View v) {

    }

    // Button labels travel as fragment arguments. The listener is attached after show(), so it
    // must be set before any button can be pressed.
    private void openCustomDialog(String title, String message, String positive, String negative, String neutral) {
        FragmentManager fm = getSupportFragmentManager();
        CustomDialogFragment alertDialog = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("TITLE", title);
        args.putSerializable("MESSAGE", message);
        args.putSerializable("POSITIVE_BUTTON_TEXT", positive);
        args.putSerializable("NEGATIVE_BUTTON_TEXT", negative);
        args.putSerializable("NEUTRAL_BUTTON_TEXT", neutral);
        alertDialog.setArguments(args);
        alertDialog.show(fm, TAG);
        alertDialog.setListener(this);
    }

    // Sends the standard dialog buttons to the same handlers as the custom dialog, with a null
    // view. Other button codes are ignored.
    private class SelectedPlaceOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                onPositiveListener(null);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                onNegativeListener(null);
            } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                onNeutralListener(null);
            }
        }
    }

}
