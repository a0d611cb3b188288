package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.synozo.android.R;
import com.synozo.android.adpaters.MediaGalleryAlbumsAdapter;
import com.synozo.android.utils.ApplicationStateManagementUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows photo and video gallery tabs and passes a picked result back to the caller.
 */
@SuppressWarnings("all")
public class MediaGalleryAlbumsActivity extends QuickActionBarActivity {

    public static final String MEDIA_TYPE = "MEDIA_TYPE";
    public static final String BUCKET = "BUCKET";
    private static final int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private MediaGalleryAlbumsAdapter adapter;
    private TextView toolbarTitle;
    private GridView gallery;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String action ;


    /**
     * A RESULT_OK from a child screen is passed on unchanged to this screen's caller, and this
     * screen then closes. Any other result keeps the gallery open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            this.setResult(resultCode, data);
            ApplicationStateManagementUtility.finishActivity(this);
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        this.setContentView(R.layout.activity_gallery_albums);
        initViews();
        setActionBarTitle();
    }

    /**
     * The action must be read before setupViewPager, because it decides which tabs are built.
     */
    private void initViews() {
        Intent intent = getIntent();
        if(intent != null){
            action = intent.getAction();
        }
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        PhotoGalleryFragment photoGalleryFragment = new PhotoGalleryFragment();
        // In wallpaper mode, the photo fragment receives the ACTION argument and the videos tab is
        // left out, so only one tab appears.
        if("actionWallPaper".equals(action)) {
            Bundle b = new Bundle();
            b.putString("ACTION", "actionWallPaper");
            photoGalleryFragment.setArguments(b);
        }
        adapter.addFragment(photoGalleryFragment, getString(R.string.photos));
        if(!"actionWallPaper".equals(action))
        adapter.addFragment(new VideoGalleryFragment(), getString(R.string.videos));
        viewPager.setAdapter(adapter);
    }

    /**
     * Holds two parallel lists, which addFragment keeps index-aligned so each page has its title.
     * All fragments must be added before setAdapter.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
    /**
     * Hides the right toolbar button, since rightButtonEvent does nothing here.
     */
    public void setActionBarTitle() {
        ((Button) findViewById(R.id.rightButtonTextBar)).setVisibility(View.GONE);
    }

    @Override
    public void leftButtonEvent(View view) {
        // Going back reports RESULT_CANCELED, so the caller sees that nothing was picked.
        setResult(RESULT_CANCELED);
        ApplicationStateManagementUtility.finishActivity(MediaGalleryAlbumsActivity.this);
    }

    @Override
    public void rightButtonEvent(View view) {

    }
}
