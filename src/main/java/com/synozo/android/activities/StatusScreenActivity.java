package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.adpaters.StatusListAdapter;
import com.synozo.android.beans.Status;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.listener.EditStatusListener;
import com.synozo.android.widget.swipelistview.BaseSwipeListViewListener;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Activity zum editieren der aktuellen Stati. Neuen, nicht-aktuellen Status anlegen.
 * 
 *
 */
public class StatusScreenActivity extends QuickActionBarActivity implements EditStatusListener,
		StatusListAdapter.StatusListAdapterCallback {
	
	private static final String ANALYTICS_SETTINGS_STATUS = "settings_status";
	/*
	 * Anzeige fuer den aktuellen Status
	 */
	private TextView	currentStatusText, currentStatusHeading, selectNewStatusHeading;
	
	private LinearLayout  currentStatusLink, addMoreParent;
	
	/*
	 * ListView mit Stati
	 */
	private SwipeListView	statusList;
	
	private List<Status>	mStatusList	= new ArrayList<Status>();
	
	private String			statusText;
	
	private int editRowPosition;

	/**
	 * Sentinel id that marks the placeholder "new status" row at the top of the list.
	 */
	public static final long nonSwipeitemId = -111L;
		
	private StatusListAdapter	adapter;
	
	private Status editedStatus;

	private boolean updateCurrentStatus = false;
	
	
	/**
	 * Aufruf wenn die Activity zum ersten mal aufgerufen wird
	 */
	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.activity_status_screen);
		setActionBarTitle(this.getClass().getSimpleName());

		RenvetoManager.addEvent(this, ANALYTICS_SETTINGS_STATUS);

		// Views referenzieren
		initViews();
		
		// Stati aus der DB holen
		List<Status> allStatus = DBAdapter.getInstance().getAllStatus();
		if (statusList != null) {
			mStatusList = allStatus;
		}

		// A placeholder row with the sentinel id is inserted at index 0. It serves as the "new
		// status" entry and is never swiped.
		final Status nonSwipeStatus = new Status();
		nonSwipeStatus.setId(nonSwipeitemId);
		mStatusList.add(0,nonSwipeStatus);

		// ListAdapter registrieren
		adapter = new StatusListAdapter(this, R.layout.status_list_slideable_row, mStatusList);
		adapter.setCallback(this);

		// Listener registrieren
		statusList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onClickFrontView(final int position) {
				// Tapping the placeholder row opens the editor for a new status. Any other row
				// becomes the current status, but only while connected.
				if(isNonSwipeRow(position)){
					addNewStatus();
				}
				else if(RenvetoManager.isConnectedNotification(StatusScreenActivity.this)){
					final Status status = mStatusList.get(position);
					//just change the view
					currentStatusText.setText(status.getStatus());
					//reset to selected status
					resetStatus(status.getStatus());
				}
				
			}

			@Override
			public int onChangeSwipeMode(int position) {
				// Returning 0 disables swiping for this row. Returning -1 keeps the list's default
				// swipe mode.
				if(isNonSwipeRow(position)){
					// kein Swipe fuer die "Neuer Status"-Zeile
					return 0;
				}
				// Standard-Swipe-Modus
				return -1;
			}
		});

		// ListAdapter fuer Stati in ListView setzen.
		statusList.setAdapter(adapter);

		currentStatusLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing editedStatus makes the 4200 result change the current status instead of
				// editing a row.
				editedStatus = null;
				// Loading activity from the activity
				Intent intent = new Intent(StatusScreenActivity.this, InfoEditActivity.class);
				// Passing values into activity
				intent.putExtra("EDIT_STATUS", statusText);
				intent.putExtra("EDIT_TITILE",
						getString(R.string.title_activity_status_screen));
				intent.putExtra("EDIT_TEXT_COUNT", 140);
				// Request code 4200 is shared with editStatus. onActivityResult tells them apart
				// by whether editedStatus is null.
				startActivityForResult(intent, 4200);
			}
		});
		
	}
	
	
	private boolean isNonSwipeRow(final int position) {
		return adapter.getItem(position).isNonSwipe();
	}

	private void addNewStatus() {
		// Loading activity from the activity
		Intent intent = new Intent(StatusScreenActivity.this, InfoEditActivity.class);
		// Passing values into activity
		intent.putExtra("EDIT_TITILE", getString(R.string.title_activity_status_screen));
		intent.putExtra("EDIT_TEXT_COUNT", 140);
		// Request code 4500 adds a row without making it the current status.
		startActivityForResult(intent, 4500);
		
	}


	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 4500:
				// On adding status
				if (resultCode != RESULT_CANCELED) {
					String statusValue = data.getStringExtra(InfoEditActivity.EDIT_FIELD_KEY);
					saveNewStatus(statusValue);
				}
				break;
			case 4200:
				// On Update Status
				if (resultCode != RESULT_CANCELED) {
					String updStatusValue = data.getStringExtra(InfoEditActivity.EDIT_FIELD_KEY);
					// The current-status path runs when no row is being edited. It saves only if
					// the trimmed text differs from the DB's current status. The untrimmed text is
					// what gets stored, so "Busy " is skipped when "Busy" is current. A row saved
					// with its text unchanged changes nothing.
					if (editedStatus == null) {
						if (!updStatusValue.trim().equals(DBAdapter.getInstance().getCurrentStatus())) {
							statusText = updStatusValue;
							// Speichert neuen Status in der DB
							saveStatus(statusText);
							currentStatusText.setText(statusText);
						}
					} else if (!updStatusValue.trim().equals(editedStatus.getStatus())) {
						// Row edit path. The current status follows only if the edited row matched
						// the displayed status when editing began.
						saveEditedStatus(updStatusValue);
						if (updateCurrentStatus) {
							currentStatusText.setText(updStatusValue);
							resetStatus(updStatusValue);
						}
					}
				}
				break;
			default:
				break;
		}
	}
	
	
	/**
	 * Referenziere dynamische Objekte anhand ihrer zugeordneten IDs
	 */
	private void initViews() {
		currentStatusLink = (LinearLayout) findViewById(R.id.currentStatusParent);
		currentStatusHeading = (TextView) findViewById(R.id.currStatHeading);
		currentStatusText = (TextView) findViewById(R.id.currStat);
		selectNewStatusHeading = (TextView) findViewById(R.id.selectNewStatHeading);
		statusList = (SwipeListView) findViewById(R.id.statusList);
		// load current status from db
		statusText = DBAdapter.getInstance().getCurrentStatus();
		// With no stored current status, the default string is stored as current and added as a
		// list entry.
		if (statusText != null) {
			currentStatusText.setText(statusText);
		} else {
			statusText = getString(R.string.default_status);
			DBAdapter.getInstance().setCurrentStatus(statusText);
			currentStatusText.setText(statusText);
			final Status defaultStatus = new Status();
			defaultStatus.setCurrent(true);
			defaultStatus.setStatus(statusText);
			defaultStatus.setStatusTime(System.currentTimeMillis());
			mStatusList.add(defaultStatus);
		}
	}

	
	
	
	/**
	 * Methode, welche automatsch ausgefuehrt wird, wenn der EditorDialog
	 * geschlossen wird
	 */
	@Override
	public void onFinishEditDialog(String inputText) {
		if (inputText != null && inputText.length() > 0) {
			currentStatusText.setText(inputText);
			// Neuen Status in der DB speichern
			saveStatus(inputText);
		}
	}
	

	/*
	 * Start Methoden fuer DB modifikation etc
	 */
	public void resetStatus(String newStatus) {
		DBAdapter.getInstance().setCurrentStatus(newStatus);
		// neuen Status an den Server senden
		XmppClient.getInstance().sendStatus(newStatus);
		this.statusText = newStatus;
		
		notifyDataSetChanged();
	}
	
	
	public void saveStatus(String newStatus) {
		final Status status = new Status();
		status.setStatus(newStatus);
		DBAdapter.getInstance().replace(status);
		// Inserts before the last element. [placeholder, A, B] has size 3, so the new row goes to
		// index 2. With only the placeholder, it goes to index 0, ahead of it.
		mStatusList.add(mStatusList.size() - 1, status);
		notifyDataSetChanged();
		// Afterwards the new text becomes current and is sent to the server.
		resetStatus(newStatus);
	}
	
	
	public void saveEditedStatus(String updtedStatus) {
		final Status status = new Status();
		status.setStatus(updtedStatus);
		DBAdapter dbAdapter = DBAdapter.getInstance();
		// The old DB row is deleted and a new one stored. The in-memory row object is kept and
		// only its text changes, so its list position stays.
		dbAdapter.delete(adapter.getItem(editRowPosition));
		dbAdapter.replace(status);

		adapter.getItem(editRowPosition).setStatus(updtedStatus);
		notifyDataSetChanged();
		// Reset so that the next 4200 result counts as a current-status change.
		editedStatus = null;
	}
	
	// save new status returned from InfoEditActivity
	private void saveNewStatus(String statusValue) {
		final Status status = new Status();
		status.setStatus(statusValue);
		DBAdapter.getInstance().replace(status);
		mStatusList.add(mStatusList.size() - 1, status);
		notifyDataSetChanged();
	}
	
	private void notifyDataSetChanged() {
		// Adapter updates must run on the UI thread. On the UI thread this runs at once.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	protected void onNewReceiver(Context context, Intent intent) {
	}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent) {
	}
	
	/**
	 * Methode, welche beim anlegen des Menues aufgerufen wird. (Normalerweise
	 * muss man hier einen MenuInflater importieren. onCreateOptionsMenu wird
	 * jedesmal aufgerufen, wenn das Kontextmenue geladen wird, notwendige
	 * Aenderungen sollten also an diese Stelle ausgelagert werden)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returning false shows no options menu.
		return false;
	}


	@Override
	public void deleteStatus(int position) {
		statusList.dismiss(position);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void editStatus(int position) {
		
		// update current status if same will be updated
		updateCurrentStatus = false;
		final Status newStatus = adapter.getItem(position);
		if (newStatus != null && currentStatusText != null) {
			if (newStatus.getStatus().equals(currentStatusText.getText().toString())) {
				updateCurrentStatus = true;
			}
		}
		
		editedStatus = newStatus;
		editRowPosition = position;
		adapter.notifyDataSetChanged();

		//Edit Text als Dialog in neuer Activity
		Intent intent = new Intent(StatusScreenActivity.this, InfoEditActivity.class);
		// Stati als Extra uebergeben
		intent.putExtra("EDIT_STATUS", newStatus.getStatus());
		// Titel der Activity uebergeben
		intent.putExtra("EDIT_TITILE",
				getString(R.string.title_activity_status_screen));
		// textlaenge begrenzen
		intent.putExtra("EDIT_TEXT_COUNT", 140);
		//Activity asynchron starten
		startActivityForResult(intent, 4200);
	}
	
	
}
