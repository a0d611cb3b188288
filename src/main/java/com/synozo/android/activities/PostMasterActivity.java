/*
 * Base activity for post-browsing screens that keeps the current search state: category,
 * sub-category, keywords, sort order, scope, amount range, location and radius. Toolbar buttons
 * open a category dialog, a map dialog, a search dialog and a quick-action menu. The dialogs
 * report back through the listener methods, which write the state and clear the button highlights.
 * onCreateSub does not call initViews, so a subclass must call it before onResumeSub, which uses
 * postMenuAction. The same ordering applies before any click or dialog callback, since these read
 * the views that initViews looks up.
 */
package com.synozo.android.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.renveto.posting.clientapi.beans.request.FindPostRequest;
import com.google.android.gms.maps.model.LatLng;
import com.synozo.android.R;
import com.synozo.android.adpaters.PostDrawerAdapter;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.PostSearch;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.LocationUtility;
import com.synozo.android.utils.UnitUtil;
import com.synozo.android.views.custom.CustomCategoryDialogFragment;
import com.synozo.android.views.custom.CustomMapDialogFragment;
import com.synozo.android.views.custom.CustomSearchDialogFragment;
import com.synozo.android.views.quickaction.QuickAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PostMasterActivity extends QuickActionBarActivity implements
		PostDrawerAdapter.PostDrawerAdapterCallback,
		CustomCategoryDialogFragment.CategoryDialogListener, CustomMapDialogFragment.MapDialogListener,
		CustomSearchDialogFragment.SearchDialogListener {




	public static final double MIN_RADIUS = 0.1;
	/**
	 * Upper radius limits in kilometres and in miles; getDefaultRadius picks one of them by
	 * locale.
	 */
	public static final int MAX_RADIUS_KM = 80;	
	public static final int MAX_RADIUS_MILES = 50;

	// Map Dialog
	protected double maxRadius =  MAX_RADIUS_MILES;
	protected double minRadius =  0;

	/**
	 * Null until the map dialog returns a non-null location through onSetLocation.
	 */
	protected LatLng locationToSearch;

	protected final String TAG = PostMasterActivity.class.getCanonicalName();

	/**
	 * Only openCategory uses this tag; openLocation and openSearch always use TAG.
	 */
	protected String dialogTag = TAG;

	protected ImageButton locationButton;
	protected ImageButton searchButton;
	protected ImageButton menuButton;

	public void setDialogTag(String s) {
		this.dialogTag = s;
	}

	protected ArrayList<String> drawerItemsTitles;
	protected PostDrawerAdapter drawerAdapter;

	protected TypedArray tArray;
	protected int[] ids;
	protected QuickAction postMenuAction;

	/**
	 * Highlights the category button and clears the location button; onSubCategoryClick or
	 * onCategoryDialogDismiss clears the highlight again.
	 */
	private class OnCategoryButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			locationButton.setSelected(false);
			v.setSelected(true);
			openCategory();
		}
	}

	/**
	 * Without location permission it shows the prompt under request code 115, which
	 * onRequestPermissionsResult handles; otherwise it highlights the button and opens the map
	 * dialog.
	 */
	private class OnLocationButtonClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {


			if (!LocationUtility.checkSelfPermission(PostMasterActivity.this)) {

				RenvetoManager.showLocationPermissions(PostMasterActivity.this, 115, settingsOnClickListener);

			} else {
				categoryButton.setSelected(false);
				v.setSelected(true);
				openLocation();
			}
		}
	}

	private class OnMenuDismiss implements QuickAction.OnDismissListener {

		@Override
		public void onDismiss() {
			menuButton.setSelected(false);

		}

	}

	/**
	 * Passed to the category dialog each time it opens.
	 */
	protected Boolean showAll = true;
	protected Boolean showAllSubCategory =  true;
	/**
	 * Null until onSearch or onSearchReset sets it; openSearch passes it on only when it is
	 * non-null.
	 */
	protected FindPostRequest.SortOrder sortOrder = null;
	protected FindPostRequest.SearchScope searchIn = null;
	protected double minAmount = 0.0f;
	protected double maxAmount = 0.0f;
	protected String keywords = null;

	/**
	 * Returns the number for the locale's unit: 50 for an imperial locale, otherwise 80.
	 */
	public static double getDefaultRadius(Context context) {

		UnitUtil.UnitLocale locale = UnitUtil.getFrom(DeviceInfoUtil
				.getCurrentLocale(context));


		if (locale.equals(UnitUtil.UnitLocale.Imperial)) {
			return MAX_RADIUS_MILES;
		} else {
			return MAX_RADIUS_KM;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 115: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					// rootView is set in initViews, so a denial reported before initViews has run
					// passes null here.
					RenvetoManager.ShowOnDenyMessage(this, rootView);

				}
				return;
			}
			default:
				// A fragment's request, such as the map dialog's, gets its result through super.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private View rootView;

	@Override
	public void onCreateSub(Bundle savedInstanceState) {

		super.onCreateSub(savedInstanceState);


	}

	protected View categoryButton;
	protected TextView categoryButtonText;

	/**
	 * Looks up the shared views, wires the toolbar buttons and builds the quick-action menu from
	 * two parallel arrays of titles and icons.
	 */
	protected void initViews() {

		rootView = findViewById(R.id.mainLayout);

		categoryButton = findViewById(R.id.btnCategory);

		categoryButtonText = (TextView) findViewById(R.id.tvBtnCategory);
		locationButton = (ImageButton) findViewById(R.id.btnLocation);

		categoryButton.setOnClickListener(new OnCategoryButtonClick());
		locationButton.setOnClickListener(new OnLocationButtonClick());

		drawerItemsTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.PostMenuItems)));

		tArray = getResources().obtainTypedArray(R.array.PostMenuIcons);

		ids = new int[tArray.length()];

		ArrayList<Integer> drawables = new ArrayList<>();

		for (int i = 0; i < ids.length; i++) {
			// Reads each icon's resource id by index; an entry that is not a resource yields 0.
			drawables.add(tArray.getResourceId(i, 0));
		}
		// The TypedArray is released after the ids are copied out and must not be read afterwards.
		tArray.recycle();

		drawerAdapter = new PostDrawerAdapter(this, drawerItemsTitles, drawables);
		drawerAdapter.setCallback(this);

		postMenuAction = new QuickAction(this,
				4, drawerAdapter,R.layout.post_menu_dialog_layout);

		menuButton = (ImageButton) findViewById(R.id.ibMenu);

		menuButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The highlight is cleared by OnMenuDismiss, which onResumeSub attaches, or by
				// rowClicked.
				menuButton.setSelected(true);

				postMenuAction.show(v);
			}

		});

		searchButton = (ImageButton) findViewById(R.id.ibSearch);

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				v.setSelected(true);
				openSearch();
			}
		});

	}

	@Override
	public void setActionBarTitle(String titleText) {

		TextView titleTextView = (TextView) findViewById(R.id.titleText);

		Button rightButton = (Button) findViewById(R.id.rightButton);

		setRightButton(rightButton);

		titleTextView.setText(titleText);

	}

	@Override
	public void rowClicked(int position, View v) {
		menuButton.setSelected(false);
	}

	protected void openLocation() {

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		// The map dialog gets no arguments; its outcome comes back through onSetLocation or
		// onMapCancel.
		CustomMapDialogFragment dialog = new CustomMapDialogFragment();
		dialog.show(fm, TAG);
	}

	protected PostSearch postSearch;

	/**
	 * Search state is passed to the dialog only when a category is selected; without one the
	 * dialog opens with no arguments at all. For example, with a category set, keywords null and
	 * sort order Date, the bundle holds the category, the sort order and both amounts.
	 */
	protected void openSearch() {

		FragmentManager fm = getSupportFragmentManager();

		CustomSearchDialogFragment dialog = new CustomSearchDialogFragment();

		if (selectedPostCategory != null) {

			Bundle args = new Bundle();
			args.putSerializable("POST_CATEGORY", selectedPostCategory);

			if (selectedSubPostCategory != null) {
				args.putSerializable("POST_SUB_CATEGORY",
						selectedSubPostCategory);
			}

			if (keywords != null) {
				args.putString("POST_KEYWORDS", keywords);
			}

			if (sortOrder != null) {
				args.putSerializable("POST_SORT_ORDER", sortOrder);
			}

			if (searchIn != null) {
				args.putSerializable("POST_SEARCH_IN", searchIn);
			}

			args.putDouble("POST_MIN_AMOUNT", minAmount);
			args.putDouble("POST_MAX_AMOUNT", maxAmount);

			dialog.setArguments(args);
		}

		dialog.show(fm, TAG);
	}

	protected void openCategory() {

		FragmentManager fm = getSupportFragmentManager();
		CustomCategoryDialogFragment dialog = new CustomCategoryDialogFragment();

		if (selectedPostCategory != null) {
			Bundle args = new Bundle();
			args.putSerializable("POST_CATEGORY", selectedPostCategory);
			// Unlike openSearch, the sub-category is put here even when it is null.
			args.putSerializable("POST_SUB_CATEGORY",
					selectedSubPostCategory);
			dialog.setArguments(args);
		}
		dialog.setShowAll(showAll);
		dialog.setShowAllSubCategory(showAllSubCategory);
		dialog.show(fm, dialogTag);
	}

	protected PostCategory selectedPostCategory,
			selectedSubPostCategory;

	/**
	 * Category id for the current search; it is null for "all categories".
	 */
	protected String parentCategoryId;

	/**
	 * Rebuilt on every category pick and holds at most the chosen sub-category's id.
	 */
	protected List<String> categoryList;

	/**
	 * Stores the picked category and always resets the non-category search fields afterwards. The
	 * "ALL_CATEGORY_ID" case shows "all" and clears parentCategoryId. Otherwise, a sub-category
	 * that names a parent replaces selectedPostCategory with that parent loaded from the database.
	 * parentCategoryId, however, still comes from the postCategory argument.
	 */
	@Override
	public void onSubCategoryClick(PostCategory postCategory,
			PostCategory selectedSubPostCategory) {

		categoryButton.setSelected(false);
		this.selectedPostCategory = postCategory;
		categoryList = new ArrayList<>();

		if (postCategory.getId().equals("ALL_CATEGORY_ID")) {
			categoryButtonText.setText(getString(R.string.all));
			this.selectedSubPostCategory = selectedSubPostCategory;
			this.parentCategoryId = null;
		   } else {

			if((selectedSubPostCategory!= null) && (selectedSubPostCategory.getParentCategoryId()!= null)) {
				this.selectedPostCategory = DBAdapter.getInstance().getPostCategory(selectedSubPostCategory.getParentCategoryId());

			}
			this.selectedSubPostCategory = selectedSubPostCategory;
			setCategoryButtonText();

			this.parentCategoryId = postCategory.getCategoryId();

			if (selectedSubPostCategory != null) {
				categoryList.add(selectedSubPostCategory.getCategoryId());
			}

		}

		onSearchReset(true);
	}

	/**
	 * Builds the button label from category titles, which are resolved as string resource names
	 * except for a lone main category. The label is the main title alone, "main + all" when the
	 * sub-category shares the main category's id, or "main + sub". A non-null sub-category
	 * requires selectedPostCategory to be non-null as well.
	 */
	protected void setCategoryButtonText() {

		if (selectedSubPostCategory == null) {
			if (selectedPostCategory != null) {
				categoryButtonText.setText(selectedPostCategory.getTitle());
			}
		} else {
			if (selectedSubPostCategory.getCategoryId().equals(
					selectedPostCategory.getCategoryId())) {
				categoryButtonText.setText(String.format(
						getString(R.string.post_category_button_text),
						RenvetoManager.getStringResourceByName(this, selectedPostCategory.getTitle()),
						getString(R.string.all)));
			} else {
				categoryButtonText.setText(String.format(
						getString(R.string.post_category_button_text),
						RenvetoManager.getStringResourceByName(this, selectedPostCategory.getTitle()),
						RenvetoManager.getStringResourceByName(this, selectedSubPostCategory.getTitle())));
			}
		}

	}

	@Override
	public void onCategoryDialogDismiss() {
		categoryButton.setSelected(false);
	}

	@Override
	public void onSetLocation(LatLng location, double radius, boolean isReset) {
		if (location != null) {
			searchLocation(location, radius);
		}

	}

	@Override
	public void onMapCancel() {
		disableLocation();
	}

	/**
	 * The dialog's radius replaces maxRadius as given, in whatever unit the dialog used.
	 */
	private void searchLocation(LatLng location, double radius) {

		locationToSearch = location;

		maxRadius = radius;

		disableLocation();
	}

	@Override
	public void onSearch(PostSearch postSearch) {

		this.postSearch = postSearch;
		keywords = postSearch.getKeywords();
		selectedPostCategory = postSearch.getPostCategory();
		selectedSubPostCategory = postSearch.getSubPostCategory();
		minAmount = postSearch.getMinAmount();
		maxAmount = postSearch.getMaxAmount();
		sortOrder = postSearch.getSortOrder();
		searchIn = postSearch.getSearchScope();
		if (postSearch.getPostCategory() != null) {
			parentCategoryId = postSearch.getPostCategory().getCategoryId();
		}
		searchButton.setSelected(false);
	}

	@Override
	public void onSearchReset(boolean any) {
		keywords = null;
		sortOrder = FindPostRequest.SortOrder.Date;
		searchIn = FindPostRequest.SearchScope.EntirePost;
		minAmount = 0;
		maxAmount = 0;
	}

	@Override
	public void onSearchCancel() {
		searchButton.setSelected(false);
	}

	private void disableLocation() {
		locationButton.setSelected(false);
	}

	@Override
	public void onResumeSub() {
		super.onResumeSub();
		// A new dismiss listener is attached on each resume; postMenuAction must already exist
		// from initViews.
		postMenuAction.setOnDismissListener(new OnMenuDismiss());
	}

	protected String currency = null;

}
