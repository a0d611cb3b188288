/*
 * Base ListActivity for logged-in screens. The final onCreate, onResume and onPause do shared work
 * and then call the onCreateSub, onResumeSub and onPauseSub hooks. On create and on resume, a
 * missing login sends the user to LocalPostingActivity and skips the hook. It keeps a focus flag,
 * a dirty flag set from activity results, and a single progress dialog at a time. When destroyed,
 * it strips drawables from the content view tree.
 */
package com.synozo.android.generic;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.synozo.android.activities.LocalPostingActivity;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;

public abstract class MasterListActivity extends ListActivity implements IFocusAwareActivity{

	/**
	 * Class.toString adds the "class " prefix, e.g. "class com.synozo.android.X".
	 */
	protected final String TAG = getClass().toString();

	/**
	 * Shared singleton whose login value decides whether the hooks run.
	 */
	protected ApplicationStateData applicationStateData = ApplicationStateData.getInstance();

	private ProgressDialog progressDialog;

	/**
	 * True from a non-finishing onResume until the next onPause.
	 */
	private boolean focused = false;

	/**
	 * Set by finish() so a later onResume skips all its work.
	 */
	private boolean finishing = false;

	protected boolean hasPremiumFeatures = false;

	/**
	 * Replaced by every activity result, whatever the request code.
	 */
	private boolean dirty = false;

	/**
	 * Both start at -1 and are read back in onRestoreInstanceState, where a missing key yields 0.
	 */
	protected int currentTab = -1;
	protected int currentScreen = -1;
	protected Activity context=this;

	protected MasterListActivity(boolean hasPremiumFeatures) {
		this.hasPremiumFeatures = hasPremiumFeatures;
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflating with no parent drops the root's layout_ attributes. The root must be a
		// ViewGroup for the cast. Routing through the View overload records it for cleanup.
		setContentView((ViewGroup) LayoutInflater.from(this).inflate(layoutResID, null));
	}

	/**
	 * Root of the content tree, kept so onDestroy can walk it.
	 */
	private ViewGroup mContentView = null;

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		mContentView = (ViewGroup) view;
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		mContentView = (ViewGroup) view;
	}

	/**
	 * Depth first, children before parent. A leaf View fails the ViewGroup cast; that exception is
	 * swallowed, and only the leaf's own drawables are cleared.
	 */
	private void nullViewDrawablesRecursive(View view) {
		if (view != null) {
			try {
				ViewGroup viewGroup = (ViewGroup) view;
				int childCount = viewGroup.getChildCount();
				for (int index = 0; index < childCount; index++) {
					View child = viewGroup.getChildAt(index);
					nullViewDrawablesRecursive(child);
				}
			} catch (Exception e) {
			}

			nullViewDrawable(view);
		}
	}

	@SuppressWarnings("deprecation")
	private void nullViewDrawable(View view) {
		try {
			// setBackground exists only from API 16 (JELLY_BEAN); older devices use the deprecated
			// call.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(null);
			} else {
				view.setBackground(null);
			}

			// ImageViews also hold their source drawable, which is cleared separately.
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(null);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					view.setBackgroundDrawable(null);
				} else {
					((ImageView) view).setBackground(null);
				}
			}
		} catch (Exception e) {
			// Logged and not rethrown, so one failing view does not stop the walk.
			LogUtility.info(getClass().getSimpleName(), e);
			
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
	}

	protected void startAddOrDetailActivity(Intent intent) {
		// Request code 0; onActivityResult does not check it.
		this.startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// A null intent or a missing extra gives false. Example: editMade=true sets dirty; the
		// next result without the extra clears it.
		dirty = intent != null && intent.getBooleanExtra("editMade", false);
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window goes away, so the dialog does not outlive its activity.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();

		// Runs after super.onDestroy; clearing drawables and the root reference lets their bitmaps
		// be freed, and System.gc only requests a collection.
		nullViewDrawablesRecursive(mContentView);
		mContentView = null;
		System.gc();
	}

	// By force: only this method
	@Override
	final protected void onPause() {
		// Final, so subclasses use onPauseSub; focus is cleared before the hook runs.
		super.onPause();
		focused = false;

		// Call customized method(s)
		onPauseSub();
	}

	protected void onPauseSub() {

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		LogUtility.info(getClass().toString(), "Saved instance state : " + outState);
	}

	// By force: only this method
	@Override
	final public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Restored here so currentTab and currentScreen are set before onCreateSub, since the
			// framework's own call comes after onStart.
			onRestoreInstanceState(savedInstanceState);
		}

		// Without a login the hook is skipped and the task is relaunched at LocalPostingActivity.
		if (applicationStateData.getLogin() == null) {
			LogUtility.info(getClass().toString(), "Not logged in, re-launching application");
			ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, LocalPostingActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
		} else {
			onCreateSub(savedInstanceState);
		}
	}

	public void onCreateSub(Bundle savedInstanceState) {

	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		currentTab = savedInstanceState.getInt("currentTab");
		currentScreen = savedInstanceState.getInt("currentScreen");
	}

	@Override
	public void finish() {
		// Set before super.finish so an onResume still in the queue does nothing.
		finishing = true;

		super.finish();
	}

	// By force : only this method
	@Override
	final public void onResume() {
		super.onResume();

		// While finishing, focus stays false and neither the login check nor onResumeSub runs.
		if (!finishing) {
			focused = true;

			if (applicationStateData.getLogin() == null) {
				LogUtility.info(getClass().toString(), "Not logged in, re-launching application");
				ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, LocalPostingActivity.class, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
			} else {
				// Launch your customized master activity here
				onResumeSub();
			}
		}
	}

	// Override this if needed
	public void onResumeSub() {

	}

	public ProgressDialog showProgressDialog(String title, String message, boolean indeterminate, boolean cancelable, DialogInterface.OnKeyListener keyListener) {

		// Only the latest dialog is held, so any earlier one is dismissed first.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// ProgressDialog.show creates and shows the dialog in one call.
		progressDialog = ProgressDialog.show(this, title, message, indeterminate, cancelable);

		// With a null listener the dialog keeps its default key handling.
		if (keyListener != null) {
			progressDialog.setOnKeyListener(keyListener);
		}

		return progressDialog;
	}

	public ProgressDialog showProgressDialog(String message, boolean indeterminate, boolean cancelable, DialogInterface.OnKeyListener keyListener) {
		// Same as the full overload with an empty title.
		return showProgressDialog("", message, indeterminate, cancelable, keyListener);
	}

	public ProgressDialog showProgressDialog(String title, String message, boolean indeterminate, boolean cancelable) {
		return showProgressDialog(title, message, indeterminate, cancelable, new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes only the search key; every other key, such as back, gets
				// default handling.
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}

	public ProgressDialog showProgressDialog(String message, boolean indeterminate, boolean cancelable) {
		return showProgressDialog("", message, indeterminate, cancelable, new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}

	public ProgressDialog showProgressDialog() {
		// Defaults: indeterminate, not cancelable, and the search key swallowed.
		return showProgressDialog("", "Please Wait.....", true, false, new DialogInterface.OnKeyListener() {

			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return keyCode == KeyEvent.KEYCODE_SEARCH;
			}
		});
	}

	@Override
	final protected void onListItemClick(ListView list, View view, int position, long id) {

		// Final; subclasses get the click through onListItemSelected after the framework default
		// runs.
		super.onListItemClick(list, view, position, id);

		this.onListItemSelected(list, view, position, id);
	}

	protected void onListItemSelected(ListView list, View view, int position, long id) {
	}

	@Override
	final public boolean onOptionsItemSelected(MenuItem item) {
		// Every selection is passed to onMenuOptionsItemSelected.
		// onMenuOptionsItemSelected reaches the framework default.
		return onMenuOptionsItemSelected(item);
	}

	/**
	 * Use this method instead of default onOptionsItemSelected
	 */
	public boolean onMenuOptionsItemSelected(MenuItem item) {
		// The framework default, reached when a subclass does not override this.
		return super.onOptionsItemSelected(item);
	}

	public void hideProgressDialog() {
		// While finishing, the dialog is left for onDestroy to dismiss.
		if (!isFinishing() && progressDialog != null) {

			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * @return If this list activity allows searching at server, and search at server requires registration
	 */
	protected boolean doesSearchAtServerRequireRegistration() {
		// Default: no registration needed; subclasses can override.
		return false;
	}

	/**
	 * Each subclass decides which of its menu items count as premium.
	 */
	public abstract boolean isPremiumMenuItem(MenuItem item);

	// DO NOT REMOVE THIS
	protected String getTopBarTitle() {
		// Default: no title; subclasses can override.
		return null;
	}
}
