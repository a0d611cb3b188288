/*
 * Lets the user create, edit or repost a local post: pick a category, fill in the title,
 * description, price and currency, attach media, choose where the post is placed, then send it.
 * onCreateSub reads the intent's post id and action and loads any stored post and its media from
 * the local database, and initViews wires the form, pre-filling it when editing or reposting.
 * Pressing post checks the location providers and permission and waits for a fix if none is
 * cached; DoPost then validates the form, names each local file for upload and runs NewPostTask in
 * the background. The server reply reaches onSuccessResult, which stores the post locally and
 * starts a worker thread that uploads files and a thumbnail to Amazon S3 and, for edits and
 * reposts, sends the media URL list; onFailureResult offers a retry. The static lastLocation,
 * locationManager and updatePending fields link the location listeners to a deferred DoPost.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.devsmart.android.ui.HorizontalListView;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.posting.clientapi.beans.response.NewPostResponse;
import com.renveto.posting.clientapi.beans.response.UploadResponse;
import com.google.android.gms.maps.model.LatLng;
import com.synozo.android.R;
import com.synozo.android.adpaters.PostMediaAddingAdapter;
import com.synozo.android.bal.NewPostBAL;
import com.synozo.android.bal.UploadPostersBAL;
import com.synozo.android.beans.RenvetoCurrency;
import com.synozo.android.beans.Media;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.PostHomeLocation;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.AwsUtil;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.CustomCategoryDialogFragment;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jxmpp.util.XmppStringUtils;

public class NewLocalPostActivity extends PhotoEditingActionBarActivity implements HandleServerResponse, CustomCategoryDialogFragment.CategoryDialogListener,
        PostMediaAddingAdapter.PostMediaAddingAdapterCallback,
        BottomToolbarFragment.BottomToolbarListener {
    /**
     * Bundle key for the failed-upload analytics event; its boolean value tells whether the failed
     * upload was a thumbnail or a full media file.
     */
    private static final String PARAM_THUMB = "thumb";
    /**
     * Request code for the home location map screen; a cancelled result with this code puts the
     * location spinner back on its first entry, so DoPost does not pick a home location that was
     * never set.
     */
    public final static int REQUEST_CODE_HOME_LOCATION = 41;
    /**
     * Set when a post is waiting for a location fix, either from the post button or after the
     * location permission is granted; lastLocationFound clears it and runs DoPost. Being static,
     * it is shared by every instance of this screen.
     */
    private static boolean updatePending = false;
    private static final String TAG = NewLocalPostActivity.class.getCanonicalName();

    private static final String ANALYTICS_ADD_POST_SCREEN_ENTER = "add_post_screen_enter";
    private static final String ANALYTICS_ADD_POST_SUCCESSFUL = "add_post_successful";
    private static final String ANALYTICS_ADD_POST_FAILED_POST_SERVER = "add_post_failed_post_server";
    private static final String ANALYTICS_ADD_POST_FAILED_USER_BLOCKED = "add_post_failed_user_blocked";
    private static final String ANALYTICS_ADD_POST_FAILED_PHOTO = "add_post_failed_photo";
    private static final String ANALYTICS_UPDATE_POST_SCREEN_ENTER = "update_post_screen_enter";
    private static final String ANALYTICS_UPDATE_POST_SUCCESSFUL = "update_post_successful";
    private static final String ANALYTICS_UPDATE_POST_FAILED_POST_SERVER = "update_post_failed_post_server";


    /**
     * Media shown in the horizontal strip. After a gallery result it is replaced by the adapter's
     * own list, and uploadPostMedia uses its first item as the thumbnail source and its media URLs
     * as the rows to store.
     */
    private ArrayList<Media> selectedMediaList = new ArrayList<>();

    /**
     * city, country, state and keywords keep their empty-string values here; they are still passed
     * to the server request and copied into the stored post.
     */
    private String categoryId = "";
    /**
     * S3 links built in DoPost, index-aligned with filesToUpload and filesToUploadKeys; the worker
     * in uploadPostMedia reads link i for local file i.
     */
    private List<String> images = new ArrayList<>();
    private String city = "";
    private String country = "";
    private String state = "";
    private String keywords = "";

    private View activityRootView;
    private Toolbar mToolbar;

    private Spinner currencyList;

    private TextView categoryBtn;
    private HorizontalListView galleryListHorizontal;
    private PostMediaAddingAdapter adapter;
    private EditText titleText, priceText, descriptionText;

    private Button doneButton, newPostButton;

    /**
     * Shared across instances; onPauseSub removes both listeners and sets it to null, and
     * getLastLocation fetches the system service again when it is null.
     */
    private static LocationManager locationManager;

    private Button postButton;
    /**
     * Last fix from either provider. It is static, so a fix from an earlier visit to this screen
     * is reused by DoPost when spinner entry 0 is selected.
     */
    private static Location lastLocation;
    private String heading;
    private String description;
    private double amount;
    private double longitude;
    private double latitude;
    private String currency;
    /**
     * True only when a stored post was found and the intent action is EDIT_POST_ACTION; it sends
     * the request down the update path and picks the update analytics events. A repost leaves it
     * false.
     */
    private Boolean update = false;
    /**
     * Taken from the intent extra "id"; null for a brand-new post. It is passed to NewPostTask
     * whether or not this is an update.
     */
    private String postId = null;

    private MyPost myPost;
    private List<MyPostMedia> postMediaList;
    private List<Media> postUpdatedMediaList = new ArrayList<>();

    /**
     * Server URLs of already-uploaded media, filled in DoPost; a non-empty list forces the upload
     * step in onSuccessResult even when there are no local files.
     */
    private List<String> posterUrls = new ArrayList<>();
    private Media selectedMedia;
    private List<MyPostMedia> deletedMediaList = new ArrayList<>();

    /**
     * Parent and chosen child category; when a category has no child both point to the same
     * object. While the parent is null the form stays disabled and dispatchTouchEvent shows a
     * hint.
     */
    private PostCategory selectedPostCategory;
    private PostCategory selectedSubPostCategory;
    private String parentCategoryId;

    private View newPostContainer, postSuccessContainer;
    private TextView viewPostLink;

    private String action;

    /**
     * Starts at -1; DoPost raises it to 0 when media exist, and choosing the featured option also
     * sets it to 0.
     */
    private int defaultIndex = -1;

    private Spinner locationSpinner;

    /**
     * Loaded when spinner entry 1 is chosen; DoPost reads its coordinates for that entry.
     */
    private PostHomeLocation postHomeLocation;

    private AppCompatCheckBox showActualLocationCheck;
    private boolean showActualLocation;
    /**
     * For an edit, the thumbnail name derived from the first stored media, such as "abc_thumb.jpg"
     * for ".../abc.jpg"; uploadPostMedia skips the thumbnail upload when the new name matches,
     * meaning the first media is unchanged.
     */
    private String thumbKey = null;
    private View showLocationParent;

    private BottomToolbarFragment bottomToolbarFragment;

    /**
     * Parallel lists rebuilt on every DoPost: entry i of filesToUpload is a local path and entry i
     * of filesToUploadKeys is its S3 object key.
     */
    private List<String> filesToUploadKeys = new ArrayList<>();
    private List<String> filesToUpload = new ArrayList<>();
    /**
     * Paths whose S3 upload completed; uploadPostMedia skips any path already listed, so a retried
     * send does not upload the same file twice. uploadedUrls holds the matching links.
     */
    private List<String> uploadedFiles = new ArrayList<>();
    private List<String> uploadedUrls = new ArrayList<>();

    /**
     * Both listeners are NetworkLocationListener instances, so a fix from either provider ends
     * listening on both.
     */
    LocationListener locationListenerNetwork;
    LocationListener locationListenerGps;

    /**
     * Limits shared by isFieldsValid and readyToPost. The price limit counts characters, separator
     * included: "1234567.5" has 9 and passes, "12345678.5" has 10 and fails.
     */
    private static final int MAX_TITLE_LENGTH = 160;
    private static final int MAX_DESCRIPTION_LENGTH = 2048;
    private static final int MAX_PRICE_DIGITS = 9;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);

        super.setHideKeyboard(false);
        setContentView(R.layout.new_local_post_layout);

        String title = getString(R.string.ADD_POST);

        // amount = -1.0 means no price is entered...
        action = "";
        amount = -1.0;

        // The intent is read before initViews so that postId, update and action are known when the
        // form decides which location options to offer and whether to pre-fill.
        Intent intentThatStartedThisActivity = getIntent();
        if (intentThatStartedThisActivity != null) {
            if (intentThatStartedThisActivity.hasExtra("id"))
                postId = intentThatStartedThisActivity.getStringExtra("id");
            action = intentThatStartedThisActivity.getAction();
            if (action == null)
                action = "";
        }

        Bundle bundle;
        // The stored post and its media are loaded for both edit and repost; only EDIT_POST_ACTION
        // with a found post switches to update mode, so a repost sends as a new post while still
        // passing postId.
        if (postId != null) { // Editing or reposting an existing post
            myPost = DBAdapter.getInstance().getMyPost(postId);
            postMediaList = DBAdapter.getInstance().getAllPostMedia(postId);
            if (myPost != null && action != null && action.equals("EDIT_POST_ACTION")) {
                update = true;
                title = getString(R.string.EDIT_POST);
            }
            bundle = new Bundle();
            bundle.putString("post_id", postId);
            // The update screen-enter event is logged for any intent carrying an id, reposts
            // included.
            RenvetoManager.addEvent(this, ANALYTICS_UPDATE_POST_SCREEN_ENTER, bundle);
        } else {
            RenvetoManager.addEvent(this, ANALYTICS_ADD_POST_SCREEN_ENTER);
        }

        setActionBarTitle(title);

        // Must run before the category handling below, since setCategoryTitle, enableEffects and
        // setFields use the views it looks up.
        initViews();

        // Preselects a category from the extras. With no child extra the parent stands in as its
        // own child; if the parent then matches itself but has subcategories, both are cleared so
        // the user must pick a child. Example: a parent with three subcategories and no child
        // extra leaves both null and the form disabled.
        if (action.equals("NEW_POST_ACTION")) {
            Bundle extras = intentThatStartedThisActivity.getExtras();
            if (extras != null) {
                String extraCategoryId;
                if (extras.containsKey("SELECTED_POST_CATEGORY")) {
                    extraCategoryId = extras.getString("SELECTED_POST_CATEGORY");
                    selectedPostCategory = DBAdapter.getInstance().getPostCategory(extraCategoryId);
                }
                if (extras.containsKey("SELECTED_SUB_POST_CATEGORY")) {
                    extraCategoryId = extras.getString("SELECTED_SUB_POST_CATEGORY");
                    selectedSubPostCategory = DBAdapter.getInstance().getPostCategory(extraCategoryId);
                }
                if (selectedPostCategory != null) {
                    if (selectedSubPostCategory == null)
                        selectedSubPostCategory = selectedPostCategory;
                    if (selectedSubPostCategory.getCategoryId().equals(selectedPostCategory.getCategoryId())) {
                        if (RenvetoManager.getSubCategoryList(selectedPostCategory.getCategoryId()).size() > 0) {
                            selectedPostCategory = null;
                            selectedSubPostCategory = null;
                        }
                    }
                    if (selectedPostCategory != null) {
                        setCategoryTitle();
                        enableEffects();
                        setFields();
                    }
                }
            }
        }

        // Selects the parent category whose title equals the localized neighbors string, as both
        // parent and child, then enables and shapes the form.
        if ("ACTION_I_AM_HERE".equals(action)) {
            getString(R.string.I_AM_HERE);
            String parentCatSocializeTitle = getString(R.string.neighbors);
            PostCategory parentCategory = DBAdapter.getInstance().getPostParentCategoryByTitle(parentCatSocializeTitle);

            if (parentCategory != null) {
                selectedPostCategory = parentCategory;
                selectedSubPostCategory = parentCategory;

                setCategoryTitle();
                enableEffects();
                setFields();
            }
        }

        // Stored media rows become Media items whose relative path and URL are both the stored
        // server URL; DoPost later sends such items as posterUrls instead of uploading them.
        if (postMediaList != null) {
            for (MyPostMedia postMedia : postMediaList) {
                Media media = new Media();
                media.setRelativePath(postMedia.getPostMediaUrl());
                media.setMedia_url(postMedia.getPostMediaUrl());
                selectedMediaList.add(media);
            }
        }

        adapter.setItemList(selectedMediaList);
        // In update mode the expected thumbnail name is the first media's base name plus
        // "_thumb.jpg", used later to skip an unchanged thumbnail.
        if (update && selectedMediaList.size() > 0)
            thumbKey = FilenameUtils.getBaseName(selectedMediaList.get(0).getRelativePath()) + "_thumb.jpg";
        notifyDataSetChanged();

        // Long-press and item taps on the strip open the menu built in onCreateContextMenu.
        registerForContextMenu(galleryListHorizontal);
        // Listening starts at once so that a fix is likely cached by the time the user presses
        // post.
        getLastLocation();
    }

    private void initViews() {
        activityRootView = findViewById(R.id.mainLayout);
        mToolbar = findViewById(R.id.toolbar_icon);
        setSupportActionBar(mToolbar);

        newPostContainer = findViewById(R.id.postContainer);
        postSuccessContainer = findViewById(R.id.postSuccessContainer);
        viewPostLink = findViewById(R.id.tvPostView);
        doneButton = findViewById(R.id.btnDone);
        newPostButton = findViewById(R.id.btnNewPost);
        locationSpinner = findViewById(R.id.spinnerLocation);
        showLocationParent = findViewById(R.id.showLocationParent);
        showActualLocationCheck = findViewById(R.id.cbShowActual);


        // The bottom toolbar fragment must be in the layout; its view is hidden while the soft
        // keyboard is up.
        bottomToolbarFragment = (BottomToolbarFragment) getSupportFragmentManager().findFragmentById(R.id.bottomToolbarFragment);
        bottomToolbarFragment.setNewPostBtn();

        String[] locationOptions;
        // Editing and reposting use the other options array; the code then selects index 2 for
        // them, and DoPost maps any index other than 0 and 1 to the stored post's coordinates.
        String[] defaultLocationOptions = getResources().getStringArray(R.array.PostLocationOptions_2);
        if (update || action.equals("REPOST_POST_ACTION"))
            locationOptions = getResources().getStringArray(R.array.PostLocationOptions);
        else
            locationOptions = defaultLocationOptions;
        ArrayAdapter locationList = new ArrayAdapter(this, R.layout.spinner_item, locationOptions);
        locationSpinner.setAdapter(locationList);

        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 1 loads the last saved home location; when none exists a dialog asks to
                // set one, and both its buttons go to ResetHomeLocationOnClickListener, which
                // opens the map or returns the spinner to index 0.
                if (i == 1) { // looks like user has selected home option
                    postHomeLocation = DBAdapter.getInstance().getLastHomeLocation();
                    if (postHomeLocation == null) {
                        DialogInterface.OnClickListener onClickListener = new ResetHomeLocationOnClickListener();
                        AlertDialogAndNotificationUtility.showDialog(NewLocalPostActivity.this,
                                NewLocalPostActivity.this.getString(R.string.pref_home_location_confirm_message),
                                NewLocalPostActivity.this.getString(R.string.textYes),
                                NewLocalPostActivity.this.getString(R.string.cancel),
                                null,
                                onClickListener,
                                onClickListener,
                                null);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        viewPostLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After an edit the caller gets RESULT_OK; after a new post the post view opens
                // with the MyPost built in onSuccessResult. This screen finishes either way.
                if (update)
                    setResult(RESULT_OK);
                else
                    ApplicationStateManagementUtility.launchActivityForResult(NewLocalPostActivity.this, 0, PostViewActivity.class, myPost);
                finish();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationStateManagementUtility.showDashboard(NewLocalPostActivity.this, ApplicationStateManagementUtility.FINISH_ANIMATION);
                finish();
            }
        });

        // Starts a fresh instance and finishes this one, so the next post begins with an empty
        // form.
        newPostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationStateManagementUtility.launchActivity(NewLocalPostActivity.this, NewLocalPostActivity.class);
                finish();
            }
        });
        newPostContainer.setVisibility(View.VISIBLE);
        postSuccessContainer.setVisibility(View.GONE);
        // The adapter is created here because onCreateSub calls setItemList on it after initViews
        // returns.
        adapter = new PostMediaAddingAdapter(NewLocalPostActivity.this, ImageLoaderUtils.getImageLoader(NewLocalPostActivity.this));
        adapter.setCallback(this);
        postButton = findViewById(R.id.btnPost);

        titleText = findViewById(R.id.title);
        priceText = findViewById(R.id.price);
        descriptionText = findViewById(R.id.description);
        // While the finger is on the description, the parent is told not to intercept touches so
        // the field can scroll; the flag is lifted on ACTION_UP, and returning false leaves normal
        // text handling in place.
        descriptionText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        currencyList = findViewById(R.id.currencyList);

        categoryBtn = findViewById(R.id.categoryBtn);
        categoryBtn.setOnClickListener(new CategoryClickListener());

        postButton.setOnClickListener(new PostOnClickListener());

        // One watcher on title, description and price reruns readyToPost after every edit to
        // recolour the post button.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                readyToPost();
            }
        };
        titleText.addTextChangedListener(textWatcher);
        descriptionText.addTextChangedListener(textWatcher);

        priceText.addTextChangedListener(textWatcher);

        // The currency spinner lists getCurrency's result; the default is the device locale's
        // currency, found by getPosition, which matches entries with equals.
        ArrayAdapter curencyList = new ArrayAdapter(this, R.layout.spinner_item, getCurrency());
        currencyList.setAdapter(curencyList);
        currencyList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Replaces the collapsed view's text with just the currency code; the view can be
                // null, hence the check.
                RenvetoCurrency selectedCurr = (RenvetoCurrency) currencyList.getItemAtPosition(i);
                TextView myText = (TextView) view;
                if (myText != null)
                    myText.setText(selectedCurr.getCurrencyCode());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        Currency systemCurrency = Currency.getInstance(DeviceInfoUtil.getCurrentLocale(NewLocalPostActivity.this));

        currencyList.setSelection(curencyList.getPosition(new RenvetoCurrency(systemCurrency)));

        galleryListHorizontal = findViewById(R.id.effectsGallery);
        galleryListHorizontal.setAdapter(adapter);

        // Pre-fill for edit and repost. The price uses pattern "#.#" with US symbols, so 12.0
        // shows "12" and 12.34 shows "12.3"; a negative amount, the no-price marker, leaves the
        // field empty.
        if (update || action.equals("REPOST_POST_ACTION")) {
            locationSpinner.setSelection(2);
            enableEffects();
            titleText.setText(myPost.getHeading());
            DecimalFormat df = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.US));
            df.setDecimalSeparatorAlwaysShown(false);
            if (myPost.getAmount() >= 0.0)
                priceText.setText(df.format(myPost.getAmount()));
            descriptionText.setText(myPost.getDescription());
            if (myPost.getCurrency() != null) {
                Currency postCurrencyEntry = Currency.getInstance(myPost.getCurrency());
                currencyList.setSelection(curencyList.getPosition(new RenvetoCurrency(postCurrencyEntry)));
            }
            // The stored category id is the child; its parentCategoryId, when non-empty, gives the
            // parent, otherwise the child doubles as parent.
            selectedSubPostCategory = DBAdapter.getInstance().getPostCategory(myPost.getCategoryId());
            if (selectedSubPostCategory != null) {
                if (selectedSubPostCategory.getParentCategoryId() != null && !"".equals(selectedSubPostCategory.getParentCategoryId()))
                    selectedPostCategory = DBAdapter.getInstance().getPostCategory(selectedSubPostCategory.getParentCategoryId());
                else
                    selectedPostCategory = selectedSubPostCategory;
                setCategoryTitle();
            }
            // setFields resets the checkbox by category type, so the stored showActualLocation
            // value is applied after it.
            setFields();
            showActualLocationCheck.setChecked(myPost.isShowActualLocation());
        } else {
            // A new post starts disabled until a category is chosen, after which
            // onSubCategoryClick enables it.
            disableEffects();
            setFields();
        }

        locationListenerNetwork = new NetworkLocationListener();
        locationListenerGps = new NetworkLocationListener();

        final View rootView = activityRootView;
        // Treats a gap of more than 200dp between the root view height and this layout's height as
        // the soft keyboard being open. Example: a 2000px root with 1200px content gives 800px,
        // above 200dp on a 3x screen (600px), so the toolbar hides.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

                getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
                // hide the bottom toolbar while the soft keyboard is shown
                if (heightDiff > UIUtility.dpToPx(NewLocalPostActivity.this, 200.0F)) {
                    bottomToolbarFragment.getView().setVisibility(View.GONE);
                } else {
                    bottomToolbarFragment.getView().setVisibility(View.VISIBLE);
                }
            }
        });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Matches the codes used when asking: 113 opens the photo camera, 114 the gallery, and 115
        // shows progress and sets updatePending so the next fix runs DoPost. A denial or empty
        // result does nothing.
        switch (requestCode) {
            case 113:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera(true);
                }
                return;
            case 114:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openGallery(false);
                }
                return;
            case 115:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showProgressDialog();
                    updatePending = true;
                    getLastLocation();
                }
                return;
        }
    }

    /**
     * Without camera permission a justification screen is shown with the photo or video code; with
     * permission the camera intent starts, and its photo result returns under
     * REQUEST_CODE_FROM_CAMERA.
     */
    private void openCamera(boolean isPhoto) {
        if (!ImageUtility.checkCameraPermission(NewLocalPostActivity.this)) {
            int message;
            int requestCodePerm;
            if (isPhoto) {
                message = PermissionJustificationActivity.REQUEST_CODE_CAMERA;
                requestCodePerm = 113;
            } else {
                message = PermissionJustificationActivity.REQUEST_CODE_VIDEO;
                requestCodePerm = 119;
            }
            RenvetoManager.showCameraPermissions(NewLocalPostActivity.this, message, requestCodePerm, settingsOnClickListener);
        } else {
            if (isPhoto)
                AlertDialogAndNotificationUtility.openDefaultCameraIntent(this);
            else
                AlertDialogAndNotificationUtility.openDefaultCameraVideoIntent(this);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On success, justification screens returning OK lead to the actual permission request; a
        // camera photo is wrapped as outgoing Media and sent to the editor; edited or picked media
        // join the strip.
        if (resultCode == RESULT_OK) {
            Media selectedMediaItem;
            switch (requestCode) {
                case PermissionJustificationActivity.REQUEST_CODE_CAMERA:
                    RenvetoManager.requestCameraPermissions(this, 113);
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
                    openGallery(false);
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_LOCATION:
                    RenvetoManager.requestLocationPermissions(this, 115);
                    break;
                case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA: // photo taken with the camera
                    WivaMessageService.setCameraOpen(false);
                    if (getUriOfLastPhotoTaken() != null) {
                        ImageUtility.scanFile(NewLocalPostActivity.this, getUriOfLastPhotoTaken().getPath());
                        Media media = new Media();
                        media.setMedia_url("");
                        media.setRelativePath(getUriOfLastPhotoTaken().getPath());
                        media.setFileType(Media.FileTypes.PHOTO);
                        media.setOutgoing(true);
                        // Camera photos go through the editor with REQUEST_CODE_ADD_FROM_GALLERY, so
                        // they arrive in the same branch as gallery picks.
                        ApplicationStateManagementUtility.launchActivityForResult(NewLocalPostActivity.this, ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY, ImageEditingActivityNew.class, media, "actionWallPaper");
                    }
                    break;
                case ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY: // new media edited or picked from the gallery
                    // Assigning the adapter's list keeps selectedMediaList and the strip on the
                    // same list object.
                    selectedMedia = (Media) data.getSerializableExtra("editedMediaItem");
                    if (selectedMedia != null) {
                        adapter.add(selectedMedia);
                        selectedMediaList = adapter.getItemList();
                        readyToPost();
                        postUpdatedMediaList.add(selectedMedia);
                    }
                    break;
                case ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT: // existing media edited
                    selectedMediaItem = (Media) data.getSerializableExtra("editedMediaItem");
                    // selectedMedia was set by the open option just before launching the editor,
                    // so its position identifies the item to replace.
                    int index = adapter.getPosition(selectedMedia);
                    adapter.replace(index, selectedMediaItem, selectedMedia);
                    if (update)
                        postUpdatedMediaList.add(selectedMediaItem);
                    else if (action.equalsIgnoreCase("REPOST_POST_ACTION")) {
                        posterUrls.remove(selectedMedia.getRelativePath());
                    }
                    notifyDataSetChanged();
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // On cancel, the gallery justification still calls openGallery, which returns quietly
            // without permission since isAppendPhoto is false; cancelling the home location map
            // resets the spinner to entry 0.
            switch (requestCode) {
                case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
                    openGallery(false);
                    break;
                case REQUEST_CODE_HOME_LOCATION:
                    locationSpinner.setSelection(0);
                    break;
                case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
                    WivaMessageService.setCameraOpen(false);
                    break;
                default:
                    adapter.setItemList(adapter.getItemList());
                    break;
            }
        }
        // The base class sees every result after this screen's own handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs both categories set. When parent and child share an id, only the parent's title,
     * looked up as a string resource by name, is shown; otherwise the format combines that title
     * with the child's raw title.
     */
    private void setCategoryTitle() {
        if (selectedSubPostCategory.getCategoryId().equals(selectedPostCategory.getCategoryId())) {
            String categoryTitle = RenvetoManager.getStringResourceByName(NewLocalPostActivity.this, selectedPostCategory.getTitle());
            categoryBtn.setText(categoryTitle);
        } else {
            String categoryTitle = String.format(getString(R.string.post_category_button_text), RenvetoManager.getStringResourceByName(NewLocalPostActivity.this, selectedPostCategory.getTitle()), selectedSubPostCategory.getTitle());
            categoryBtn.setText(categoryTitle);
        }
    }

    /**
     * Every field starts visible with the checkbox unchecked; type 2 hides price, currency and
     * location and checks the actual-location box, type 1 hides only price and currency. A null
     * category leaves all visible.
     */
    private void setFields() {
        titleText.setVisibility(View.VISIBLE);
        priceText.setVisibility(View.VISIBLE);
        currencyList.setVisibility(View.VISIBLE);
        locationSpinner.setVisibility(View.VISIBLE);
        showActualLocationCheck.setChecked(false);
        showLocationParent.setVisibility(View.VISIBLE);
        if (selectedPostCategory != null && selectedPostCategory.getType() == 2) {
            priceText.setVisibility(View.GONE);
            currencyList.setVisibility(View.GONE);
            locationSpinner.setVisibility(View.GONE);
            showActualLocationCheck.setChecked(true);
            showLocationParent.setVisibility(View.GONE);
        } else if (selectedPostCategory != null && selectedPostCategory.getType() == 1)
        {
            priceText.setVisibility(View.GONE);
            currencyList.setVisibility(View.GONE);
        }
    }


    @Override
    public void setActionBarTitle(String title) {
        // Writes into the layout's own title view and hides both side button areas.
        TextView titleTextComponent = findViewById(R.id.titleText);
        titleTextComponent.setText(title);
        findViewById(R.id.rightButtonParent).setVisibility(View.INVISIBLE);
        findViewById(R.id.leftButtonParent).setVisibility(View.INVISIBLE);
    }

    /**
     * Posted to the UI thread so it can be called from the worker threads as well.
     */
    public void notifyDataSetChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * On KitKat and later every available currency is listed in the set's iteration order. Earlier
     * releases collect unique ISO codes from all locales, skipping locales that throw, sort them
     * and build the list; any entry whose construction throws is left out.
     */
    public List<RenvetoCurrency> getCurrency() {
        List<RenvetoCurrency> currencylist = new ArrayList<>();
        List<String> isoCodes = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Set<Currency> currencies = Currency.getAvailableCurrencies();
            for (Currency currencyCode : currencies) {
                try {
                    currencylist.add(new RenvetoCurrency(currencyCode));

                } catch (Exception e) {
                }
            }
        } else {
            for (Locale l : Locale.getAvailableLocales()) {
                try {
                    Currency currency = Currency.getInstance(l);
                    String isoCode = currency.getCurrencyCode();
                    if (!isoCodes.contains(isoCode)) {
                        isoCodes.add(isoCode);
                    }
                } catch (Exception e) {
                }
                Collections.sort(isoCodes);
            }
            for (String isiCode : isoCodes) {
                try {
                    Currency currency = Currency.getInstance(isiCode);

                    currencylist.add(new RenvetoCurrency(currency));
                } catch (Exception e) {
                }

            }
        }
        return currencylist;
    }

    /**
     * Callback from the category dialog; it stores the choice, updates the button text, enables
     * the form and applies the type-based field visibility.
     */
    @Override
    public void onSubCategoryClick(PostCategory category, PostCategory subPostCategory) {
        selectedPostCategory = category;
        selectedSubPostCategory = subPostCategory;
        setCategoryTitle();
        enableEffects();
        setFields();

    }

    @Override
    public void onCategoryDialogDismiss() {
    }

    /**
     * An item whose id is -1L gets only the camera and gallery entries; any other item gets only
     * the entries that act on existing media. Without adapter menu info, every entry stays.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.media_photo_options_ctx_menu, menu);
        if (info != null) {
            if (adapter.getItem(info.position).getId().equals(-1L)) {
                menu.removeItem(R.id.optionDelete);
                menu.removeItem(R.id.optionOpen);
                menu.removeItem(R.id.optionFeatured);
            } else {
                menu.removeItem(R.id.camera);
                menu.removeItem(R.id.gallery);
            }
        }


    }


    /**
     * Camera and gallery add media; delete removes the item and records the stored media row at
     * the same position when one exists; featured swaps the item with position 0; open sends it to
     * the editor.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.camera:
                openCamera(true);
                break;

            case R.id.gallery:
                openGallery(true);
                break;

            case R.id.optionDelete:
                if (info != null) {
                    Media oldMedia = adapter.getItem(info.position);
                    adapter.remove(info.position);
                    // The position is compared with the stored media list loaded in onCreateSub,
                    // so only indexes within that list record a deleted stored row.
                    if (postMediaList != null && postMediaList.size() > 0 && info.position < postMediaList.size()) {
                        deletedMediaList.add(postMediaList.get(info.position));
                    }
                    if (oldMedia != null && postUpdatedMediaList.size() > 0) {
                        postUpdatedMediaList.remove(oldMedia);
                    }
                    if (posterUrls.size() > 0) {
                        posterUrls.remove(info.position);
                    }
                    readyToPost();
                }
                break;

            case R.id.optionFeatured:
                if (info != null && info.position > 0) {

                    selectedMediaList = adapter.getItemList();

                    Media media1 = adapter.getItem(0);
                    Media media2 = adapter.getItem(info.position);

                    // Swap traced for items A, B, C with position 2 chosen: remove A and insert C
                    // at 0 gives C, B, C; remove index 2 and insert A gives C, B, A.
                    selectedMediaList.remove(0);
                    selectedMediaList.add(0, media2);
                    selectedMediaList.remove(info.position);
                    selectedMediaList.add(info.position, media1);

                    adapter.setItemList(selectedMediaList);
                    adapter.notifyDataSetChanged();
                    defaultIndex = 0;
                }
                break;

            case R.id.optionOpen:
                if (info != null) {
                    selectedMedia = adapter.getItem(info.position);
                    ApplicationStateManagementUtility.launchActivityForResult(NewLocalPostActivity.this, ImageEditingActivityNew.REQUEST_CODE_MEDIA_TO_EDIT, ImageEditingActivityNew.class, selectedMedia, "ACTION_POSTER");
                }
                break;

            case R.id.optionCancel:
                return true;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Without storage permission, only an append request shows the justification screen; otherwise
     * it returns silently. With permission the picker starts, and its result arrives under
     * REQUEST_CODE_ADD_FROM_GALLERY.
     */
    private void openGallery(boolean isAppendPhoto) {
        if (!ImageUtility.checkSelfPermission(NewLocalPostActivity.this)) {
            if (isAppendPhoto) {
                setRequestCode(PermissionJustificationActivity.REQUEST_CODE_GALLERY);
                RenvetoManager.showStoragePermissions(this, PermissionJustificationActivity.REQUEST_CODE_GALLERY, 114, settingsOnClickListener);
            }
            return;
        }
        ApplicationStateManagementUtility.launchActivityForResult(NewLocalPostActivity.this, ImageAddingActivity.REQUEST_CODE_ADD_FROM_GALLERY, MultiOrSingleSelectGalleryActivity.class);
    }

    @Override
    public void onItemClick(Media item, View view) {
        // Tapping an item opens the same menu that a long press would.
        openContextMenu(view);
    }

    @Override
    public void selectOption() {
        // Marks the new post entry in the bottom toolbar again when the toolbar reports a
        // selection.
        bottomToolbarFragment.setNewPostBtn();
    }

    /**
     * Retry dialog handler from onFailureResult; the positive button reruns DoPost, which reads
     * the form again.
     */
    private class NewPostOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                DoPost();
            }
        }
    }

    /**
     * Picks coordinates by spinner entry: 0 uses the last fix, 1 the home location, any other the
     * stored post; no coordinates means a toast and no send. After validation it captures the
     * fields, disables the post button and shows progress until a server callback hides it.
     */
    private void DoPost() {
        LatLng latLng;
        if (locationSpinner.getSelectedItemPosition() == 0) {
            if (lastLocation != null) {
                latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            } else {
                latLng = null;
            }
        } else if (locationSpinner.getSelectedItemPosition() == 1) {
            if (postHomeLocation != null)
                latLng = new LatLng(postHomeLocation.getLatitude(), postHomeLocation.getLongitude());
            else
                latLng = null;
        } else {
            if (myPost != null)
                latLng = new LatLng(myPost.getLatitude(), myPost.getLongitude());
            else
                latLng = null;
        }
        if (latLng == null) {
            AlertDialogAndNotificationUtility.showToastMessage(NewLocalPostActivity.this, getString(R.string.location_missing));
            return;
        }

        if (isFieldsValid(NewLocalPostActivity.this)) {
            longitude = latLng.longitude;
            latitude = latLng.latitude;
            heading = titleText.getText().toString();
            description = descriptionText.getText().toString();
            // An empty price leaves amount at the -1.0 set in onCreateSub, which marks "no price".
            // Text that is not a number, such as a lone ".", is sent as -1.0 too.
            if (!priceText.getText().toString().trim().isEmpty()) {
                try {
                    amount = Double.parseDouble(priceText.getText().toString());
                } catch (NumberFormatException e) {
                    amount = -1.0;
                }
            }

            RenvetoCurrency renvetoCurrency = (RenvetoCurrency) currencyList.getSelectedItem();
            currency = renvetoCurrency.getCurrencyCode();
            categoryId = selectedSubPostCategory.getCategoryId();
            parentCategoryId = selectedPostCategory.getCategoryId();
            showActualLocation = showActualLocationCheck.isChecked();

            postButton.setEnabled(false);

            showProgressDialog();
            // A randomized point near the chosen one is sent alongside the exact coordinates.
            LatLng approxLatLng = LocationUtility.getRandomLatLng(new LatLng(latitude, longitude));

            List<Media> mediaList = adapter.getItemList();
            filesToUpload = new ArrayList<>();
            filesToUploadKeys = new ArrayList<>();
            images = new ArrayList<>();
            String awsAlbum = AwsUtil.getBucketPostFiles();
            long currentTimeMillis = System.currentTimeMillis();
            String myJid = applicationStateData.getLogin().getUserJid();
            // Server URLs are kept as posterUrls; each local file is resized, falling back to its
            // own path when the resize returns null, and named from the JID local part and a
            // millisecond counter. Example: "user1_1000.jpg", then "user1_1001.png". Files missing
            // on disk get no key or link.
            if (mediaList.size() > 0) {
                defaultIndex = defaultIndex < 0 ? 0 : defaultIndex;
                Media media;
                for (int count = 0; count < mediaList.size(); count++) {
                    media = mediaList.get(count);
                    if (RenvetoManager.isServerUrl(media.getRelativePath()))
                        posterUrls.add(media.getRelativePath());
                    else {
                        String relPath = ImageUtility.resizeCameraImage(media.getRelativePath());
                        if (relPath == null)
                            relPath = media.getRelativePath();
                        File fileToUpload = new File(relPath);
                        if (fileToUpload.exists()) {
                            filesToUpload.add(relPath);
                            String messageFileName = XmppStringUtils.parseLocalpart(myJid) + "_" + currentTimeMillis + "." + FilenameUtils.getExtension(fileToUpload.getName());
                            String link = AwsUtil.getLink(messageFileName, awsAlbum);
                            filesToUploadKeys.add(messageFileName);
                            media.setMedia_url(link);
                            images.add(link);
                            currentTimeMillis++;
                        }
                    }
                }
            }
            // The reply arrives through this activity's HandleServerResponse methods,
            // onSuccessResult or onFailureResult.
            new NewPostTask(NewLocalPostActivity.this, categoryId, images, heading, description, amount, longitude, latitude,
                    approxLatLng.longitude, approxLatLng.latitude, city, country, state, currency, keywords, postId, parentCategoryId, showActualLocation, update, this).execute();
            closeKeyboard();
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While no category is chosen, a touch-down outside the category button, top toolbar and
        // bottom toolbar shows a hint; the event is still dispatched normally.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) { // no post category is selected yet.
            if (selectedPostCategory == null) {
                Rect bounds = new Rect(); // make a fresh one... better than recycling?
                categoryBtn.getGlobalVisibleRect(bounds);
                Rect bounds2 = new Rect(); // make a fresh one... better than recycling?
                mToolbar.getGlobalVisibleRect(bounds2);
                Rect bounds3 = new Rect(); // make a fresh one... better than recycling?
                bottomToolbarFragment.getView().getGlobalVisibleRect(bounds3);
                if (!bounds.contains((int) ev.getRawX(), (int) ev.getRawY()) && !bounds2.contains((int) ev.getRawX(), (int) ev.getRawY()) && !bounds3.contains((int) ev.getRawX(), (int) ev.getRawY()))
                    AlertDialogAndNotificationUtility.showToastMessage(NewLocalPostActivity.this, getString(R.string.select_post_category));
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Both GPS and network providers must be on, otherwise a settings dialog appears; missing
     * permission shows the justification with code 115. With no cached fix, the post waits on
     * updatePending and lastLocationFound runs DoPost.
     */
    private class PostOnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

            boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean statusOfNetwork = statusOfGPS && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (statusOfGPS && statusOfNetwork) {
                if (!LocationUtility.checkSelfPermission(NewLocalPostActivity.this)) {
                    RenvetoManager.showLocationPermissions(NewLocalPostActivity.this, 115, settingsOnClickListener, getString(R.string.open_location_settings_post));
                    return;
                }
            } else {
                SettingsOnClickListener settingsListener = new SettingsOnClickListener();
                AlertDialogAndNotificationUtility.showDialogSettings(NewLocalPostActivity.this, getString(R.string.open_location_settings), settingsListener, settingsListener);
                return;
            }


            if (lastLocation == null) {
                updatePending = true;
                getLastLocation();
            } else {
                DoPost();
            }
        }
    }

    /**
     * Creates the manager if needed, treats a provider check that throws as disabled, and requests
     * updates with zero minimum time and distance for each enabled provider, only when location
     * permission is held.
     */
    public void getLastLocation() {
        if (locationManager == null)
            locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            gps_enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            network_enabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        // dont' start listeners if no provider is enabled
        if (!gps_enabled && !network_enabled)
            return;

        if (LocationUtility.checkSelfPermission(this)) {
            if (gps_enabled)
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        0L, 0.0F, locationListenerGps);

            if (network_enabled)
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0L, 0.0F, locationListenerNetwork);
        }
    }

    @Override
    protected void onPauseSub() {
        super.onPauseSub();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListenerNetwork);
            locationManager.removeUpdates(locationListenerGps);
            locationManager = null;
        }
    }

    /**
     * Hands each fix to lastLocationFound, then removes both listeners so listening stops after
     * the first fix.
     */
    private class NetworkLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            lastLocationFound(location);
            // once a location is found, stop listening to both providers
            if (LocationUtility.checkSelfPermission() && locationManager != null) {
                locationManager.removeUpdates(locationListenerNetwork);
                locationManager.removeUpdates(locationListenerGps);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    /**
     * The flag is cleared before DoPost so a second fix arriving later does not send the post
     * again.
     */
    private void lastLocationFound(Location location) {
        lastLocation = location;
        if (updatePending) {
            updatePending = false;
            hideProgressDialog();
            DoPost();
        }
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object sourceObject) {
        // An UploadResponse is the reply to the poster list sent for edits and reposts, and ends
        // the flow with the success view.
        if (response instanceof UploadResponse) {
            hideProgressDialog();
            showSucessView();
        } else {
            boolean doUpload = false;
            // A new-post reply becomes a MyPost built from the values DoPost captured and is
            // inserted locally; in update mode the stored post is changed in place and its media
            // rows are removed so uploadPostMedia can insert the current list.
            if (response instanceof NewPostResponse) {
                NewPostResponse newPostResponse = (NewPostResponse) response;

                myPost = new MyPost();

                myPost.setPostId(newPostResponse.getPostId());
                myPost.setCategoryId(selectedSubPostCategory.getCategoryId());
                myPost.setParentCategoryId(selectedSubPostCategory.getParentCategoryId());
                myPost.setHeading(heading);
                myPost.setDescription(description);
                myPost.setAmount(amount);
                myPost.setLatitude(latitude);
                myPost.setLongitude(longitude);
                myPost.setCity(city);
                myPost.setState(state);
                myPost.setCountry(country);
                myPost.setCurrency(currency);
                myPost.setKeywords(keywords);
                myPost.setShowActualLocation(showActualLocation);

                myPost.setPostDate(System.currentTimeMillis());
                myPost.setPosterId(applicationStateData.getLogin().getUserName());
                DBAdapter.getInstance().insert(myPost);
            } else if (update) {
                myPost.setCategoryId(selectedSubPostCategory.getCategoryId());
                myPost.setParentCategoryId(selectedSubPostCategory.getParentCategoryId());
                myPost.setHeading(heading);
                myPost.setDescription(description);
                myPost.setAmount(amount);
                myPost.setLatitude(latitude);
                myPost.setLongitude(longitude);
                myPost.setCity(city);
                myPost.setState(state);
                myPost.setCountry(country);
                myPost.setCurrency(currency);
                myPost.setKeywords(keywords);
                myPost.setShowActualLocation(showActualLocation);

                DBAdapter.getInstance().update(myPost);
                DBAdapter.getInstance().removeAllPostMedia(myPost.getPostId());
            }

            // Upload Images to AWS.
            if ((filesToUpload != null
                    && filesToUpload.size() > 0)
                    || posterUrls.size() > 0 ||
                    update) {
                // Now upload to aws
                doUpload = true;
                uploadPostMedia(filesToUpload);
            }

            if (!doUpload) {
                hideProgressDialog();
                showSucessView();
            }
        }

    }

    /**
     * Runs on a new thread: uploads each local file with its link and key from the parallel lists,
     * makes a thumbnail from the first media item, stores the media rows, then either sends the
     * poster list or shows success.
     */
    private void uploadPostMedia(final List<String> images) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (images != null) {
                    applicationStateData.getLogin().getUserJid();
                    for (int i = 0; i < images.size(); i++) {
                        String imagePath = images.get(i);
                        String link = NewLocalPostActivity.this.images.get(i);
                        String messageFileName = filesToUploadKeys.get(i);
                        uploadPostMedia(imagePath, link, messageFileName, false);
                    }

                    // Use the first media file as the post thumbnail
                    if (selectedMediaList.size() > 0) {
                        final String imagePath = selectedMediaList.get(0).getRelativePath();
                        if (imagePath != null) {
                            String imageName;
                            // Server media give base name plus "_thumb.jpg"; local media take the
                            // first upload key with "_thumb" before its extension, so
                            // "user1_1000.jpg" becomes "user1_1000_thumb.jpg".
                            if (RenvetoManager.isServerUrl(imagePath))
                                imageName = FilenameUtils.getBaseName(selectedMediaList.get(0).getRelativePath()) + "_thumb.jpg";
                            else {
                                imageName = filesToUploadKeys.get(0);
                                String ext = "." + FilenameUtils.getExtension(imageName);
                                imageName = imageName.replace(ext, "_thumb" + ext);
                            }

                            // A server image is downloaded and decoded on another thread, a local
                            // one decoded from its file; both go to uploadPostThumb. The download
                            // thread is not waited for before the steps below.
                            if (!imageName.equals(thumbKey)) {
                                if (RenvetoManager.isServerUrl(imagePath)) {
                                    final String key = imageName;
                                    Runnable runnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            Bitmap image;
                                            HttpURLConnection connection = null;
                                            InputStream inputStream = null;
                                            try {
                                                URL imageUrl = new URL(imagePath);
                                                connection = (HttpURLConnection) imageUrl.openConnection();
                                                connection.setRequestMethod("GET");
                                                inputStream = new BufferedInputStream(connection.getInputStream());
                                                image = BitmapFactory.decodeStream(inputStream);
                                                uploadPostThumb(image, key);
                                            } catch (FileNotFoundException e) {
                                            } catch (ProtocolException e) {
                                                e.printStackTrace();
                                            } catch (MalformedURLException e) {
                                                e.printStackTrace();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            } finally {
                                                IOUtils.closeQuietly(inputStream);
                                                if (connection != null)
                                                    connection.disconnect();
                                            }
                                        }
                                    };
                                    new Thread(runnable).start();
                                } else {
                                    File fileToUpload = new File(imagePath);
                                    if (fileToUpload.exists()) {
                                        Bitmap bitmap;
                                        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                                        bitmap = BitmapFactory.decodeFile(fileToUpload.getAbsolutePath(), bmOptions);
                                        uploadPostThumb(bitmap, imageName);
                                    }
                                }
                            }
                        }
                    }
                }
                // Store the media URLs locally and, when editing or reposting,
                // send the poster list to the server
                List<String> posterUrls = new ArrayList<>();
                // Each item with a non-empty media URL is stored as a row keyed by the post id and
                // added to the list sent to the server.
                for (Media media : selectedMediaList) {
                    if (media.getMediaUrl() != null && !media.getMediaUrl().isEmpty()) {
                        MyPostMedia myPostMedia = new MyPostMedia();
                        myPostMedia.setPostMediaId(myPost.getPostId());
                        myPostMedia.setPostMediaUrl(media.getMediaUrl());
                        DBAdapter.getInstance().insert(myPostMedia);
                        LogUtility.error(TAG, "selectedMediaList posterUrl: " + media.getMediaUrl());
                        posterUrls.add(media.getMediaUrl());
                    }
                }
                // For edits and reposts the success view waits for the UploadResponse in
                // onSuccessResult; new posts show it here.
                if (update || action.equals("REPOST_POST_ACTION")) {
                    new UploadPostersBAL(NewLocalPostActivity.this, NewLocalPostActivity.this).postServerRequest(myPost.getPostId(), new String[1], new ArrayList<>(), posterUrls, 0);
                } else {
                    hideProgressDialog();
                    showSucessView();
                }
            }
        };
        new Thread(runnable).start();
    }

    private void uploadPostThumb(Bitmap bitmap, String imageName) {
        // Create a 180x180 thumbnail and upload it
        String awsAlbum = AwsUtil.getBucketPostFiles();
        // The thumbnail file is written into the image directory under the S3 key name, then
        // uploaded with thumb set so completion schedules its deletion instead of recording it.
        String filePath = ImageUtility.getImagePath() + "/" + imageName;
        ImageUtility.createThumbnail(bitmap, 180, 180, filePath);
        final String link = AwsUtil.getLink(imageName, awsAlbum);
        LogUtility.error(TAG, "post thumb url: " + link);
        LogUtility.error(TAG, "post thumb key: " + imageName);
        uploadPostMedia(filePath, link, imageName, true);
    }

    /**
     * Skips files that are missing or already in uploadedFiles. The PutObject request writes the
     * file to the post bucket under the given key with public-read access, on the calling thread;
     * completion records the link and path, failure logs an analytics event, and exceptions are
     * swallowed.
     */
    private void uploadPostMedia(final String filePath, final String link, final String messageFileName, final boolean thumb) {
        String awsAlbum = AwsUtil.getBucketPostFiles();
        File fileToUpload = new File(filePath);
        if (fileToUpload.exists()) {
            if (!uploadedFiles.contains(filePath)) {
                try {
                    ProgressListener progressListener = new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            Bundle bundle = new Bundle();
                            switch (progressEvent.getEventCode()) {
                                case ProgressEvent.COMPLETED_EVENT_CODE:
                                    if (thumb)
                                        new File(filePath).deleteOnExit();
                                    else {
                                        uploadedUrls.add(link);
                                        uploadedFiles.add(filePath);
                                    }
                                    break;
                                case ProgressEvent.FAILED_EVENT_CODE:
                                    bundle.putBoolean(PARAM_THUMB, thumb);
                                    RenvetoManager.addEvent(NewLocalPostActivity.this, ANALYTICS_ADD_POST_FAILED_PHOTO, bundle);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    PutObjectRequest putObjectRequest = new PutObjectRequest(awsAlbum, messageFileName, fileToUpload).withCannedAcl(CannedAccessControlList.PublicRead);
                    putObjectRequest.setGeneralProgressListener(progressListener);
                    AwsUtil.getS3Client(NewLocalPostActivity.this).putObject(putObjectRequest);
                } catch (Exception e) {
                    // just ignore
                }
            }
        }
    }

    @Override
    public void onFailureResult(ErrorCode error, Object result) {
        // The post button is re-enabled and progress hidden so the user can try again. Error code
        // "805" shows the reported-poster dialog and logs the blocked event; any other code offers
        // a retry that reruns DoPost.
        super.onFailureResult(error, result);
        postButton.setEnabled(true);
        hideProgressDialog();
        boolean userIsBlocked = error.getErrorCode().equals("805");
        String eventName;
        Bundle bundle = new Bundle();
        if (userIsBlocked) {
            AlertDialogAndNotificationUtility.showOKDialog(NewLocalPostActivity.this, getString(R.string.poster_reported_error_message));
            eventName = ANALYTICS_ADD_POST_FAILED_USER_BLOCKED;
        } else {
            NewPostOnClickListener retry = new NewPostOnClickListener();
            AlertDialogAndNotificationUtility.showDialog(NewLocalPostActivity.this,
                    getString(R.string.new_post_error),
                    getString(R.string.permission_retry),
                    getString(R.string.permission_ok),
                    null,
                    retry,
                    retry,
                    null);
            if (update) {
                eventName = ANALYTICS_UPDATE_POST_FAILED_POST_SERVER;
                bundle.putString("post_id", postId);
            } else {
                eventName = ANALYTICS_ADD_POST_FAILED_POST_SERVER;
            }
        }
        // The event carries the server error code, plus the post id for failed edits.
        bundle.putString("error_code", error.getErrorCode());
        RenvetoManager.addEvent(NewLocalPostActivity.this, eventName, bundle);
    }

    private void showSucessView() {
        // Logs success with the category button text, and the post id for edits; the view switch
        // is posted to the UI thread because this is called from worker threads too.
        Bundle bundle = new Bundle();
        bundle.putString("category", categoryBtn.getText().toString());
        if (update) {
            bundle.putString("post_id", postId);
            RenvetoManager.addEvent(NewLocalPostActivity.this, ANALYTICS_UPDATE_POST_SUCCESSFUL, bundle);
        } else {
            RenvetoManager.addEvent(NewLocalPostActivity.this, ANALYTICS_ADD_POST_SUCCESSFUL, bundle);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                postSuccessContainer.setVisibility(View.VISIBLE);
                newPostContainer.setVisibility(View.GONE);
            }
        });
    }

    private class CategoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            openCategory();
        }
    }

    /**
     * The dialog receives the current parent and child as arguments when a category is already
     * set; the user's choice comes back through onSubCategoryClick.
     */
    private void openCategory() {
        FragmentManager fm = getSupportFragmentManager();

        CustomCategoryDialogFragment customCategoryDialogFragment = new CustomCategoryDialogFragment();

        if (selectedPostCategory != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("POST_CATEGORY", selectedPostCategory);
            bundle.putSerializable("POST_SUB_CATEGORY", selectedSubPostCategory);
            customCategoryDialogFragment.setArguments(bundle);
        }
        customCategoryDialogFragment.setShowAllSubCategory(false);
        customCategoryDialogFragment.show(fm, TAG);
    }


    /**
     * disableEffects and enableEffects toggle the same set of inputs, then refresh the strip so
     * the adapter's enabled state shows.
     */
    private void disableEffects() {
        titleText.setEnabled(false);
        priceText.setEnabled(false);
        currencyList.setEnabled(false);
        descriptionText.setEnabled(false);
        postButton.setEnabled(false);
        galleryListHorizontal.setEnabled(false);
        adapter.setEnabled(false);
        locationSpinner.setEnabled(false);
        showActualLocationCheck.setEnabled(false);
        notifyDataSetChanged();
    }

    private void enableEffects() {
        titleText.setEnabled(true);
        priceText.setEnabled(true);
        currencyList.setEnabled(true);
        descriptionText.setEnabled(true);
        postButton.setEnabled(true);
        galleryListHorizontal.setEnabled(true);
        adapter.setEnabled(true);
        locationSpinner.setEnabled(true);
        showActualLocationCheck.setEnabled(true);
        notifyDataSetChanged();
    }

    /**
     * Checks in order and toasts only the first failure: category set, title non-empty and within
     * 160, description required unless the parent is the ask-a-neighbor category, description
     * within 2048, and for marketplace a price within 9 characters and at least one image.
     */
    public boolean isFieldsValid(Context context) {
        if (selectedSubPostCategory == null)
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.select_post_category));
        else if (titleText.getVisibility() != View.GONE && titleText.getText().toString().isEmpty())
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.enter_title));
        else if (titleText.getVisibility() != View.GONE && titleText.getText().length() > MAX_TITLE_LENGTH)
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.title_limit_error));
        else if (!selectedPostCategory.getTitle().equalsIgnoreCase(getString(R.string.ask_a_neighbor)) && descriptionText.getVisibility() != View.GONE && descriptionText.getText().toString().isEmpty())
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.enter_description));
        else if (descriptionText.getVisibility() != View.GONE && descriptionText.getText().length() > MAX_DESCRIPTION_LENGTH)
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.description_limit_error));
        else if (selectedPostCategory.getTitle().equalsIgnoreCase(getString(R.string.marketplace)) && priceText.getText().toString().isEmpty())
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.enter_price));
        else if (selectedPostCategory.getTitle().equalsIgnoreCase(getString(R.string.marketplace)) && priceText.getText().length() > MAX_PRICE_DIGITS)
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.price_limit_error));
        else if (selectedPostCategory.getTitle().toString().equalsIgnoreCase(getString(R.string.marketplace)) && adapter.getImageCount() <= 0)
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.add_pic));
        else
            return true;
        return false;
    }

    /**
     * Applies the same rules without toasts, plus a location source; it only colours the post
     * button blue or grey and does not enable or disable it.
     */
    public boolean readyToPost() {
        boolean readyToPost;
        if (selectedSubPostCategory == null ||
                ((titleText.getVisibility() != View.GONE && titleText.getText().toString().isEmpty()) || titleText.getVisibility() != View.GONE && titleText.getText().length() > MAX_TITLE_LENGTH) ||
                (!selectedPostCategory.getTitle().equalsIgnoreCase(getString(R.string.ask_a_neighbor)) && descriptionText.getVisibility() != View.GONE && descriptionText.getText().toString().isEmpty()) ||
                (descriptionText.getVisibility() != View.GONE && descriptionText.getText().length() > MAX_DESCRIPTION_LENGTH) ||
                (selectedPostCategory.getTitle().equalsIgnoreCase(getString(R.string.marketplace)) && priceText.getText().toString().isEmpty()) ||
                (selectedPostCategory.getTitle().equalsIgnoreCase(getString(R.string.marketplace)) && priceText.getText().length() > MAX_PRICE_DIGITS) ||
                (selectedPostCategory.getTitle().equalsIgnoreCase(getString(R.string.marketplace)) && adapter.getImageCount() <= 0) ||
                (lastLocation == null && postHomeLocation == null && myPost == null)) {
            readyToPost = false;
        } else
            readyToPost = true;
        if (readyToPost) {
            ViewCompat.setBackgroundTintList(postButton, ContextCompat.getColorStateList(getApplicationContext(), R.color.color_blue));
        } else {
            ViewCompat.setBackgroundTintList(postButton, ContextCompat.getColorStateList(getApplicationContext(), R.color.color_grey));
        }
        return readyToPost;
    }

    /**
     * Static task holding the callback weakly and the context strongly; if the callback has been
     * collected, null is passed to NewPostBAL.
     */
    private static class NewPostTask extends AsyncTask<Void, Void, Void> {
        private List<String> images;
        private final String heading;
        private final String description;
        private final double amount;
        private final double longitude;
        private final double latitude;
        private final double approxLatitude;
        private final double approxLongitude;
        private final String city;
        private final String country;
        private final String state;
        private final String currency;
        private final String keywords;
        private final String postId;
        private final String parentCategoryId;
        private final boolean showActualLocation;
        private String categoryId;
        private final boolean update;

        NewPostTask(Context context, String categoryId, List<String> images, String heading, String description, double amount, double longitude, double latitude,
                    double approxLatitude, double approxLongitude, String city, String country, String state, String currency, String keywords, String postId,
                    String parentCategoryId, boolean showActualLocation, boolean update, HandleServerResponse handleServerresponse) {
            this.context = context;
            this.categoryId = categoryId;
            this.images = images;
            this.heading = heading;
            this.description = description;
            this.amount = amount;
            this.longitude = longitude;
            this.latitude = latitude;
            this.approxLatitude = approxLatitude;
            this.approxLongitude = approxLongitude;
            this.city = city;
            this.country = country;
            this.state = state;
            this.currency = currency;
            this.keywords = keywords;
            this.postId = postId;
            this.parentCategoryId = parentCategoryId;
            this.showActualLocation = showActualLocation;
            this.update = update;
            wHandleServerresponse = new WeakReference<>(handleServerresponse);
        }

        private final Context context;
        private final WeakReference<HandleServerResponse> wHandleServerresponse;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // The request is sent from the task's worker thread with the values captured when
            // DoPost built the task.
            HandleServerResponse handleServerResponse = wHandleServerresponse.get();
            new NewPostBAL(context, handleServerResponse).postServerRequest(this.categoryId, this.images, this.heading,
                    this.description, this.amount, this.longitude, this.latitude,
                    this.approxLongitude, this.approxLatitude, this.city, this.country,
                    this.state, this.currency, this.keywords, this.postId, this.parentCategoryId, this.showActualLocation, this.update);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    private class ResetHomeLocationOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positive button opens the home location map under REQUEST_CODE_HOME_LOCATION;
            // any other button returns the spinner to the current-location entry.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ApplicationStateManagementUtility.launchActivityForResult(NewLocalPostActivity.this, REQUEST_CODE_HOME_LOCATION, HomeLocationMapViewerActivity.class);
            } else {
                locationSpinner.setSelection(0);
            }
        }
    }

    private class SettingsOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive button opens the system location settings; the user must press
            // post again after returning.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(myIntent);
            }
        }
    }


}
