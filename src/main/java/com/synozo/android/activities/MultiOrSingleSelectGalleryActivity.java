/*
 * Lets the user pick gallery photos or videos from the device media store and returns the choice
 * to the calling screen. Options arrive in a map under the "id" extra. They set the media type, an
 * optional bucket filter, any already-selected items and whether several items may be picked. Once
 * read permission is available, getGalleryItems queries the media store and setGalleryMedia loads
 * the results into the adapter in single or multiple pick mode. Adapter callbacks and the
 * toolbar's right button end the screen through OnSelectionDone, which sets RESULT_OK with the
 * chosen items or RESULT_EMPTY when none are picked.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.adpaters.MediaGalleryAdapter;
import com.synozo.android.beans.Media;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageLoaderUtils;
import com.synozo.android.utils.LogUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class MultiOrSingleSelectGalleryActivity extends QuickActionBarActivity implements MediaGalleryAdapter.MediaGalleryAdapterCallback {

    private GridView gallery;
    private MediaGalleryAdapter adapter;
    private String bucket;
    private int mediaType;
    /**
     * Items chosen on an earlier visit. A non-empty list turns on multiple pick even when
     * MULTI_SELECT is absent.
     */
    private ArrayList<Media> selectedMediaList;
    private TextView toolbarTitle;

    boolean isMultiSelect = false;

    public static final String ITEM_LIST = "ITEM_LIST";
    public static final String MULTI_SELECT = "MULTI_SELECT";

    /**
     * Result code for finishing with nothing selected, kept apart from RESULT_OK and
     * RESULT_CANCELED. It is set without an intent, so no extras come back with it.
     */
    public static final int RESULT_EMPTY = Activity.RESULT_FIRST_USER;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only REQUEST_CODE_RECEIVE_FROM_GALLERY is handled. RESULT_OK passes the data through unchanged, and any
        // other result becomes RESULT_CANCELED.
        if (requestCode == ImageAddingActivity.REQUEST_CODE_RECEIVE_FROM_GALLERY) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK, data);
                ApplicationStateManagementUtility.finishActivity(this);
            } else {
                setResult(RESULT_CANCELED);
                ApplicationStateManagementUtility.finishActivity(this);

            }
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.activity_multi_select_gallery);

        Intent intent = getIntent();
        if (intent.hasExtra("id") && intent.getExtras().get("id") != null) {

            // A failed cast leaves later fields at their defaults, but fields read before the
            // failure keep their values. For example, a valid BUCKET followed by a bad MEDIA_TYPE
            // keeps the bucket and leaves mediaType at 0.
            try {
                HashMap<String, Object> response =
                        (HashMap<String, Object>) intent.getExtras().get("id");

                if (response.containsKey("BUCKET")) {
                    bucket = String.valueOf(response.get("BUCKET"));
                }
                if (response.containsKey("MEDIA_TYPE")) {
                    mediaType = (int) response.get("MEDIA_TYPE");
                }

                if (response.containsKey(ITEM_LIST)) {
                    selectedMediaList = (ArrayList<Media>) response.get(ITEM_LIST);
                }
                if (response.containsKey(MULTI_SELECT)) {
                    isMultiSelect = (boolean) response.get(MULTI_SELECT);
                }

            } catch (Exception e) {

            }
        }
        // initViews must run before setActionBarTitle. The title reads the adapter's selected
        // count, and setGalleryMedia can switch isMultiSelect on when permission is already
        // granted.
        initViews();

        setActionBarTitle();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multi_select_gallery, menu);
        // Returning false keeps the inflated menu from being shown.
        return false;
    }


    private void initViews() {
        gallery = (GridView) findViewById(R.id.gallery);
        adapter = new MediaGalleryAdapter(this, ImageLoaderUtils.getImageLoader(this));
        adapter.setCallback(this);

        if (getIntent().getAction() != null) {
            // The intent action is handed to the adapter unchanged as its flag.
            adapter.setFlag(getIntent().getAction());
        }

        gallery.setAdapter(adapter);
        gallery.setOnScrollListener(ImageLoaderUtils.getPauseOnScrollListener(this));

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE},
                    114);
        } else {
            setGalleryMedia();
        }

    }

    private void setGalleryMedia() {
        if (isMultiSelect || (selectedMediaList != null && selectedMediaList.size() > 0)) {
            // Forced to true so that setActionBarTitle shows the selection count when a
            // pre-selected list alone enabled multiple pick.
            isMultiSelect = true;
            adapter.setSubstitutedItemList(getGalleryItems(), selectedMediaList);
            adapter.setMultiplePick(true);
            gallery.setDrawSelectorOnTop(true);
            gallery.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            adapter.notifyDataSetChanged();
        } else {
            adapter.setItemList(getGalleryItems());
            adapter.notifyDataSetChanged();
        }

    }

    private ArrayList<Media> getGalleryItems() {
        ArrayList<Media> galleryMediaList = new ArrayList<>();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = getContentResolver();

            Uri uri = MediaStore.Files.getContentUri("external");
            String[] projection = null;
            // A mediaType of 0 (none supplied) falls back to images. The field itself is changed,
            // so OnSelectionDone also reports the image type.
            if (mediaType == 0) {
                mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            }

            String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + mediaType;
            String[] selectionArgs = null;

            // The "all pictures" and "all videos" labels mean no bucket filter, so every item of
            // the media type is listed.
            if (bucket != null && !bucket.trim().isEmpty() && !bucket.equals(getString(R.string.all_pictures)) && !bucket.equals(getString(R.string.all_videos))) {
                // Bucket name is bound as an argument, not concatenated into the query
                selection = selection + " AND " + MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " = ?";
                selectionArgs = new String[]{bucket};
            }

            String order = MediaStore.Images.Media._ID;
            cursor = contentResolver.query(uri, projection, selection, selectionArgs, order);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Media item = new Media();
                    // Column indexes are looked up on each row. With a null projection every
                    // column is returned, so DATA, _ID, MEDIA_TYPE and DURATION can be read.
                    int dataC = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    int idC = cursor.getColumnIndex(BaseColumns._ID);
                    int mediaTypeC = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);

                    int durationC = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION);

                    item.setId(cursor.getInt(idC));
                    item.setRelativePath(cursor.getString(dataC));
                    // The bucket is copied to each item even when it is an "all" label, because
                    // only a blank bucket is skipped here.
                    if (bucket != null && !bucket.trim().isEmpty()) {
                        item.setBucket(bucket);
                    }

                    int itemType = cursor.getInt(mediaTypeC);
                    if (itemType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                        item.setFileType(Media.FileTypes.VIDEO);
                        String duration = cursor.getString(durationC);
                        if (duration != null) {
                            // Duration is read as text and parsed as a double. A value that does
                            // not parse throws, and the catch below ends the scan with the items
                            // gathered so far.
                            item.setDuration(Double.parseDouble(duration));
                        }
                    } else {
                        item.setFileType(Media.FileTypes.PHOTO);
                    }

                    galleryMediaList.add(item);
                }
            }
        } catch (Exception e) {
            LogUtility.error(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Rows are sorted by ascending _ID and then reversed, so the newest entries come first.
        // For example, ids 3, 7, 9 are shown as 9, 7, 3. An exception still returns the partial
        // list, reversed.
        Collections.reverse(galleryMediaList);
        return galleryMediaList;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 114: {
                // Only the read permission result is checked. A denial or a missing result closes
                // the screen as cancelled.
                boolean readGranted = false;
                for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                    if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) {
                        readGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    }
                }
                if (readGranted) {
                    setGalleryMedia();
                } else {
                    onBackNavigation();
                }
                return;
            }
        }
    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {

    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {

    }

    public void setActionBarTitle() {

        toolbarTitle = (TextView) findViewById(R.id.titleTextBar);
        if (isMultiSelect) {
            // In single pick mode the title text is left as the layout set it.
            setActionBarTitle(adapter.getSelectedMediaCount());
        }

        Button leftButton = (Button) findViewById(R.id.leftButtonBar);
        leftButton.setBackgroundResource(R.drawable.nav_backbtn);

    }

    private void setActionBarTitle(int selectedItemsCount) {
        // The second format argument is a fixed maximum of 5. For example, 2 selected gives the
        // arguments "2" and "5".
        toolbarTitle.setText(String.format(getString(R.string.multiselect_title), String.valueOf(selectedItemsCount), String.valueOf(5)));
    }

    @Override
    public void rightButtonEvent(View view) {
        OnSelectionDone();
    }

    private void OnSelectionDone() {
        int size = adapter.getSelected().size();
        Intent resultIntent = new Intent();
        // The extras are attached in both cases, but only RESULT_OK delivers them, because the
        // empty branch calls setResult without the intent.
        resultIntent.putExtra("returnedMediaList", adapter.getSelected());
        resultIntent.putExtra("MEDIA_TYPE", mediaType);
        resultIntent.putExtra("BUCKET", bucket);
        if (size > 0) {
            setResult(RESULT_OK, resultIntent);
        } else {
            setResult(RESULT_EMPTY);
        }
        ApplicationStateManagementUtility.finishActivity(this);
    }

    @Override
    public void leftButtonEvent(View view) {
        onBackNavigation();
    }

    public void onBackNavigation() {
        setResult(RESULT_CANCELED);
        ApplicationStateManagementUtility.finishActivity(this);
    }


    @Override
    public void toggleMediaSelection(int selectedItemsCount) {
        // Removing the last selection ends the screen at once with RESULT_EMPTY. The title is
        // still updated afterwards, on a finishing activity.
        if (selectedItemsCount <= 0) {
            OnSelectionDone();
        }
        setActionBarTitle(selectedItemsCount);
    }
}
