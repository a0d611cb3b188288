/*
 * Runs the first step of creating a group: the user types a subject, can pick an avatar, and sees
 * the participants chosen in a contact picker. Tapping the avatar goes through openCamera, which
 * checks connectivity and storage permission, then opens a dialog to choose a picture source.
 * onActivityResult sorts the results by request code into the crop, camera, gallery, permission
 * and contact-picker paths, and each path ends in setAvatar or in updating the adapter. The right
 * action bar button checks the subject and passes it, with any chosen image path, to
 * GroupNewParticipantActivity.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.adpaters.BroadCastParticipantListAdapter;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.CroppingUtils;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.views.custom.RenvetoTextView;
import com.synozo.android.widget.swipelistview.SwipeListView;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;

public class GroupNewActivity extends PhotoEditingActionBarActivity implements CustomActionBar,
        BroadCastParticipantListAdapter.ParticipantListAdapterCallback{
	private ProgressDialog dialog; 
	private XMPPTCPConnection connection;
	
	private View activityRootView;	
	private String subject;
	private EditText groupSubject;
	private ImageView avatarPic;
	private String avatarPath;
	private String avatarThumbnailPath;
	private RenvetoTextView counterText;
	private String groupJid;
	private static Uri fullImagePath;	
	private SwipeListView list;
	private BroadCastParticipantListAdapter adapter;
	/**
	 * Passed as the close flag to showDialogOrNotification. Being true, it asks that dialog to
	 * close the activity.
	 */
	private static final boolean closeActivity = true;
	/**
	 * Stays false until setAvatar first runs. It is then handed to openChoosePictureDialog, so the
	 * dialog knows an avatar is already set.
	 */
	private boolean removeItem;
    private List<ContactBean> groupContactsList;
    /**
     * Each accepted contact-picker result adds to this list and nothing here clears it. A second
     * pick therefore adds to the participants already shown.
     */
    private List<ContactBean> selecttedParticipants = new ArrayList<ContactBean>();
	private String fromJid;
	private RelativeLayout upperPartition;
    /**
     * This is both the subject's maximum length and the base of the remaining-characters counter.
     * For example, 10 typed characters show 15.
     */
    private static final int charCount = 25;
	private static final String TAG = GroupNewActivity.class.getCanonicalName();
    /**
     * Holds the selected participants under "participantsToRemove". rightButtonEvent builds its
     * own local map of the same name and does not read this one.
     */
    private Map<String, Serializable> renvetoContactsIntentPutExtra = new HashMap<String, Serializable>();
	/**
	 * A no-op click handler passed to the failure dialog, so pressing its button only dismisses
	 * it.
	 */
	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		}
	};

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result passes through this switch. The keyboard is hidden at the end whatever the
		// request code or result.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CroppingUtils.REQUEST_CODE_CROP:

			// handleCrop returns true once it has applied the cropped image to avatarPic.
			// setAvatar() then only changes the view's layout and scale.
			if(CroppingUtils.handleCrop(GroupNewActivity.this, resultCode, data, avatarPic))
				setAvatar();
			break;

		case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_CAMERA:
			// The camera-open flag is cleared before the result is checked, so it resets on cancel
			// as well as on success.
			WivaMessageService.setCameraOpen(false);
			if (resultCode == RESULT_OK) {
				// When the camera returns a Uri and no extras, the image from the last photo path
				// is shown without cropping. When data or its Uri is null, the last photo taken is
				// sent to the cropper instead.
				if(data != null && (data == null || data.getData() != null)) {
					if(data.getExtras() == null) {
						String photoPath = null;
						if(getUriOfLastPhotoTaken() != null) {
							photoPath = getUriOfLastPhotoTaken().getPath();
						}
						if(photoPath != null) {
							setAvatar(new BitmapDrawable(getResources(), photoPath));
							avatarPath = data.getData().getPath();
						}
					}
				}
				else {
					CroppingUtils.beginCrop(this, getUriOfLastPhotoTaken(), null);
				}
			}
			break;

		case AlertDialogAndNotificationUtility.REQUEST_CODE_FROM_STORAGE:
			if (resultCode == RESULT_OK) {
				String filemanagerstring = null;

				// Tries to turn the gallery Uri into a file path through the MediaStore DATA
				// column. If a row is found, that file is cropped. Otherwise the Uri's own path is
				// shown directly, without cropping.
				Cursor cursor = ImageUtility.getMediaStoreCursor( this, data.getData());

				if (cursor != null && cursor.moveToFirst()) {
					int column_index = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					filemanagerstring = cursor.getString(column_index);
					CroppingUtils.beginCrop(this, Uri.fromFile(new File(filemanagerstring)), null);
					cursor.close();

				} else {
					if (cursor != null)
						cursor.close();
					setAvatar(new BitmapDrawable(getResources(), data.getData().getPath()));
					avatarPath = data.getData().getPath();	
				}
			}
			break;
		// This is the permission justification screen returning. OK asks for permissions with code
		// 114, which onRequestPermissionsResult handles. Any other result calls openCamera(false),
		// which checks again but does not show the justification a second time.
		case PermissionJustificationActivity.REQUEST_CODE_GALLERY:
			if(resultCode == RESULT_OK)
			{
				RenvetoManager.requestPermissions(this, 114);
			}else
			{
				openCamera(false);
			}
			break;	
		case  ApplicationStateManagementUtility.ADD_GROUP_CONTACTS_REQ_CODE:
			
			if (resultCode == RESULT_OK) {
				
				// The picker sends back the whole contact list with selection flags, and only the
				// contacts flagged as selected are added. A null extra here would throw in the
				// loop.
				groupContactsList = (List<ContactBean>) data.getSerializableExtra("GROUP_MEMBER_LIST");
				
				for (ContactBean contact : groupContactsList) {
					
					if (contact.isSelected()) {
						
						selecttedParticipants.add(contact);
					}
				}
				renvetoContactsIntentPutExtra.put("participantsToRemove", (Serializable) selecttedParticipants);
    			adapter.setItemList(selecttedParticipants);
    			adapter.notifyDataSetChanged();
			}		
			break; 
		}
		UIUtility.hideKeyboard(GroupNewActivity.this);
	}	
	
	/**
	 * Sets the avatar's layout, then shows the given drawable in it.
	 */
	private void setAvatar(BitmapDrawable bitmap) {
		setAvatar();
		avatarPic.setImageDrawable(bitmap);
	}

	/**
	 * Marks that an avatar now exists and makes the image fill its parent, center-cropped, in
	 * place of its initial size.
	 */
	private void setAvatar() {
		removeItem = true;		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		avatarPic.setLayoutParams(lp);
		avatarPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
	}
	
	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.group_new_layout);
		initViews(savedInstanceState);
		fromJid = ApplicationStateData.getInstance().getLogin().getUserJid();
	    activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

		        @Override
		        public void onGlobalLayout() {
		            activityRootView.getRootView().getHeight();
		            activityRootView.getHeight();
		         } });
  		setActionBarTitle();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_group, menu);
		return true;
	}

	/**
	 * Initialize views
	 */
	private void initViews(Bundle savedInstanceState) {
		avatarPic = (ImageView) findViewById(R.id.avatarPic);
		avatarPic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openCamera();
			}
		});
		activityRootView = findViewById(R.id.mainLayout);
		counterText = (RenvetoTextView)findViewById(R.id.tvCounter);
		groupSubject = (EditText)findViewById(R.id.groupsubject);
		// The LengthFilter cuts input at charCount characters, including pasted text. The counter
		// is set once here because the watcher only fires on later edits.
		groupSubject.setFilters(new InputFilter[] { new InputFilter.LengthFilter(charCount) });
		groupSubject.addTextChangedListener(mTextEditorWatcher);
		updateCounter(groupSubject.getText().length());
        list = (SwipeListView)findViewById(R.id.groupContactsList);
        // The adapter starts with an empty list. It is filled later from the contact-picker result
        // in onActivityResult.
        adapter = new BroadCastParticipantListAdapter(GroupNewActivity.this, R.layout.renveto_slideable_contact_list_item, new ArrayList<ContactBean>(), true);
    	adapter.setCallback(this);
        list.setAdapter(adapter);
	}

	private void openCamera() {
		openCamera(true);
	}
	
	/**
	 * Returns early if there is no connection, or if storage permission is missing. isAsk decides
	 * whether the missing-permission case shows the justification screen or ends silently.
	 */
	private void openCamera(boolean isAsk) {

		if(RenvetoManager.isConnectedNotification(GroupNewActivity.this) == false)
		{
			return;
		}
		
		if (ImageUtility.checkSelfPermission(GroupNewActivity.this) == false) {
			if(isAsk){
				RenvetoManager.showStoragePermissions(this, PermissionJustificationActivity.REQUEST_CODE_GALLERY, 114, settingsOnClickListener);
			}

			return;
		}
		
		AlertDialogAndNotificationUtility
		.openChoosePictureDialog(GroupNewActivity.this, removeItem);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
	    

	    switch (requestCode) {
	    // Only request codes 113 and 114 are handled here. Other codes fall through and do nothing.
	    case 113:
	    case 114: {
	            // If request is cancelled, the result arrays are empty.
	        if (grantResults.length > 0
	            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Calls openCamera() again with asking allowed. When the permission check now
				// passes, the picture-source dialog opens.
				openCamera();
	        }
	        else
	        {
		    	// Runs when the user denies the permission or the request was cancelled with empty
		    	// result arrays.
		    	RenvetoManager.ShowOnDenyMessage(GroupNewActivity.this, activityRootView);
	        }
	        return;
	    }
	    }
	}
	

	@Override
	protected void onPauseSub() {
		super.onPauseSub();
	}

	@Override
	public void setActionBarTitle() {
		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText(getString(R.string.title_activity_group_new));
		Button rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setBackgroundResource(R.drawable.forward_arrow_icon);
		Button leftButton = (Button) findViewById(R.id.leftButton);
		leftButton.setBackgroundResource(R.drawable.cross_top_icon);

	}

	@Override
	public void leftButtonEvent(View v) {

		ApplicationStateManagementUtility.finishActivity(GroupNewActivity.this);
	}

	@Override
	public void rightButtonEvent(View v) {

		// As in openCamera, going on to the next step needs a connection. Otherwise the call
		// returns here.
		if(RenvetoManager.isConnectedNotification(GroupNewActivity.this) == false)
		{
			return;
		}

		if(isValid()){
	        HashMap<String, Object> renvetoContactsIntentPutExtra = new HashMap<String, Object>();
			
			renvetoContactsIntentPutExtra.put("NEW_GROUP_SUBJECT", groupSubject.getText().toString().trim());
			
			// The avatar path comes from the base class's last activity-result Uri, not from the
			// avatarPath field. If that Uri is null, the key is left out.
			if(getUriOfOnActivityResult() != null)
				
				renvetoContactsIntentPutExtra.put("GROUP_AVATAR_PATH", getUriOfOnActivityResult().getPath());
							
			ApplicationStateManagementUtility.launchActivity(GroupNewActivity.this, GroupNewParticipantActivity.class,	renvetoContactsIntentPutExtra);

		}
	}
	
	/**
	 * Validates the group subject
	 */
	public boolean isValid() {
		
		// The subject is trimmed first, so a subject of only spaces is rejected with a toast, just
		// like an empty one.
		if(groupSubject.getText().toString().trim().isEmpty()) {
			AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.NEW_GROUP_DESCRIPTION).toString());
			return false;
		}
		
		return true;
	}
	
	
	private void showLoginFailureDialog(String title, String body) {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		AlertDialogAndNotificationUtility.showDialogOrNotification(GroupNewActivity.this, title,
				body, closeActivity, listener);
	}

	@Override
	protected void onNewReceiver(Context context, Intent intent) {}

	@Override
	protected void onUpdateReceiver(Context context, Intent intent) {}
	


	@Override
	public void deleteParticipant(int position, ContactBean contact) {
		// Only asks the swipe list to dismiss the row at this position and then refreshes the
		// adapter. selecttedParticipants is not changed here.
		list.dismiss(position);
		
		adapter.notifyDataSetChanged();
	}
	
	
    /**
     * Sends a broadcast with the action "com.synozo.android.services" that carries the given
     * ChatWindow under "NEW_CHAT".
     */
    private static void broadcastIntent(Context context, ChatWindow row) {
        Intent intent = new Intent("com.synozo.android.services");
        intent.putExtra("NEW_CHAT", row);
        context.sendBroadcast(intent);
    }
	
    public void updateCounter(int s) {
    	
    	// Shows how many characters remain out of charCount. With the length filter in place, the
    	// result goes from 25 down to 0.
    	counterText.setText(String.valueOf(charCount - s));
    }
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        // Runs on every edit, so the counter follows typing, deletions and paste.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateCounter(s.length());
        }

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
        
    };

	@Override
	public void doMore(View v, int position, ContactBean contact) {
		
	}

}
