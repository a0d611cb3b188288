/*
 * Shows the app's user feedback: toasts, alert and confirmation dialogs, status bar notifications,
 * snackbars, and list dialogs that hand off to other apps for camera, gallery, contacts and
 * invitations. Most public methods are thin overloads that fill in default text, titles or no-op
 * listeners and pass everything to one full variant per kind, such as the ten-argument
 * showConfirmationDialog or the six-argument showNotification. The app-chooser flows build three
 * parallel lists of intents, ResolveInfo rows and request codes, and openDialog indexes all three
 * by the tapped position. Results then reach the calling activity's onActivityResult under the
 * request codes defined here. One static Toast is shared across calls so a new message can update
 * the existing toast object. Several dialog helpers cast their context to Activity and return null
 * when that activity is finishing.
 */
package com.synozo.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.synozo.android.R;
import com.synozo.android.activities.AllContactsActivity;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.activities.LocalPostingActivity;
import com.synozo.android.activities.NotificationRestoreDummyActivity;
import com.synozo.android.activities.PhotoEditingActionBarActivity;
import com.synozo.android.beans.ViewHolder;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.generic.IFocusAwareActivity;
import com.synozo.android.xmppservice.WivaMessageService;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.StringUtils;

/**
 * This is a utility class for showing the toast message,notification and alert dialogs throughout the application.
 */
public abstract class AlertDialogAndNotificationUtility
{
    /**
     * Public notification id whose value differs from the ids 2 and 3 this class posts regular and
     * push notifications under.
     */
    public static final int GROUP_NOTIFICATION_ID = 4;

    /**
     * Request codes passed to startActivityForResult; each launch kind has its own value so
     * onActivityResult can tell a camera photo (500), a camera video (900) and a gallery pick
     * (600) apart.
     */
    public static final int REQUEST_CODE_FROM_CAMERA = 500;
    public static final int REQUEST_CODE_FROM_CAMERA_VIDEO = 900;
    public static final int REQUEST_CODE_FROM_STORAGE = 600;
    /**
     * REQUEST_CODE_INVITE is attached to every sharing app listed in the invite dialog,
     * REQUEST_CODE_INVITE_MORE only to its trailing More row.
     */
    public static final int REQUEST_CODE_INVITE_MORE = 4;
    public static final int REQUEST_CODE_INVITE = 6;
    /**
     * SMS and EMAIL are the values stored under INVITE_TYPE; PACKAGE_NAME, CLASS_NAME, IMAGE_URI
     * and INVITE_TYPE are the keys of the data map that openDialog hands to AllContactsActivity.
     */
    public static final String SMS = "SMS";
    public static final String EMAIL = "EMAIL";
    public static final String PACKAGE_NAME = "PACKAGE_NAME";
    public static final String CLASS_NAME = "CLASS_NAME";
    public static final String IMAGE_URI = "IMAGE_URI";
    public static final String INVITE_TYPE = "INVITE_TYPE";

    /**
     * Class.toString() puts "class " in front of the qualified name, so log lines carry that
     * prefix.
     */
    private static final String TAG = AlertDialogAndNotificationUtility.class.toString();
    /**
     * Request code used by openContactListIntent when it starts the contacts app.
     */
    private static final int REQUEST_SELECT_CONTACT = 700;
    private static final int REQUEST_SELECT_REMOVE = 800;

    public static final String ACTION_REMOVE_CONTENT = "com.synozo.REMOVE.CONTENT";
    /**
     * Posting with an id that is already on screen replaces that notification, so all regular
     * messages share slot 2 and all push messages slot 3, each cleared by its matching cancel
     * method.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int PUSH_NOTIFICATION_ID = 3;

    /**
     * Last toast made by the five-argument showToastMessage; later calls update and reshow this
     * same object instead of creating a new toast every time.
     */
    private static Toast toast;

	/**
	 * Show toast msg
	 * @param context
	 * @param msg
     * @return
     */
	
	public static Toast showToastMessage(Context context, String msg)
	{
		// Plain short toast at the default position; the five-argument overload explains how the
		// shared toast is reused.
		return showToastMessageShort(context, msg);
	}

	/**
	 * Show text area input dialog
	 * @param mContext
	 * @param mDialogTextMessage
	 * @param mResponse
	 * @param maxLength
     * @return
     */
	
	public static AlertDialog showTextAreaInputDialog(Context mContext,String mDialogTextMessage,String mResponse,final WhiteAlertDialog.OnResultListener mResultListener, Integer maxLength)
	{
		// A null context shows nothing and returns null.
		if (mContext!=null)
		{
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
            alert.setTitle(mDialogTextMessage);

            // Set an EditText view to get user input 
            final EditText input = new EditText(mContext);

            // A null maxLength leaves the text unlimited; otherwise setFilters installs a single
            // LengthFilter, so maxLength 140 stops input at the 140th character.
            if (maxLength != null) {
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(maxLength);
                input.setFilters(filterArray);
            }

            // At least three visible lines and multi-line input make the field behave as a text
            // area; mResponse is prefilled so the user edits an existing answer.
            input.setMinLines(3);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setText(mResponse);
            input.setGravity(Gravity.TOP);
            input.setScrollbarFadingEnabled(true);

            alert.setView(input);

            // Both buttons dismiss the dialog and report the current text; a back press closes it
            // without calling mResultListener at all.
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {

                    String value = input.getText().toString();
                    // The listener gets null as the dialog argument, and mResultListener must not be
                    // null or the click throws.
                    mResultListener.onOK(null,input,value);
                }
            });

            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Cancel also delivers what was typed, so the caller sees the edited
                            // text even when the user backs out.
                            String value = input.getText().toString();
                            mResultListener.onCancel(null,input,value);
                        }
            });

            // Consumes only the first press of the search key (repeat count 0) so it does not act
            // over the dialog; repeated events and every other key return false and get default
            // handling.
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    }
                    return false;
                }
            });

            // show() creates and displays the dialog in one step and returns it, so the caller can
            // dismiss it later.
            return alert.show();
		}

		return null;
	}
	
	/**
	 * 
	 * @param mContext
	 * @param mToastMessage
	 */
	public static Toast showToastMessageLong(Context mContext, String mToastMessage)
	{
		// Delegates with LENGTH_LONG to the three-argument overload, which goes through the shared
		// toast.
		return showToastMessage(mContext, mToastMessage,Toast.LENGTH_LONG);
	}

	
	/**
	 * 
	 * @param mContext
	 * @param mToastMessage
	 */
	public static Toast showToastMessageShort(Context mContext, String mToastMessage)
	{
		return showToastMessage(mContext, mToastMessage, Toast.LENGTH_SHORT);
	}
	
	
	 /**
     * Shows a short toast message at the centre of the screen.
     * 
     * @param mContext
     * @param mToastMessage
     */
    public static Toast showToastMessageShortCentre(Context mContext, String mToastMessage)
    {
    	// Builds a fresh centred toast rather than reusing the shared one.
    	return showToastMessageCentre(mContext, mToastMessage, Toast.LENGTH_SHORT);
    }
    
    /**
     * Shows the no network error toast at the centre of the screen.
     * 
     * @param mContext
     */
    public static Toast showToastMessageNetWorkerror(Context mContext)
    {
    	// Short centred toast carrying the R.string.ERROR_NO_NETWORK text.
    	return showToastMessageCentre(mContext, mContext.getString(R.string.ERROR_NO_NETWORK), Toast.LENGTH_SHORT);
    }
    
    public static Toast showToastMessageCustomCentre(Context mContext, String mToastMessage)
    {
    	 // Long, centred toast using the custom colours applied in the custom branch below.
    	 return showToastMessage(mContext, mToastMessage, Toast.LENGTH_LONG, Gravity.CENTER, true);
    }
    
    public static Toast showToastMessage(Context mContext, String mToastMessage, int toastLength, int gravity, boolean custom)
    {
        // A null context shows nothing and returns null.
        if (mContext!=null)
        {
        	try
        	{
    			// The custom branch always builds a new toast and restyles its default layout: the
    			// message TextView found by android.R.id.message gets the gallery text colour and
    			// a zero shadow, and the whole view gets the gallery background colour.
    			if(custom){
    				toast = Toast.makeText(mContext, mToastMessage, toastLength);
    				toast.setGravity(gravity, 0, 0);
        			View view = toast.getView();
        			TextView textView = (TextView)view.findViewById(android.R.id.message);
        			textView.setTextColor(mContext.getResources().getColor(R.color.image_gallery_toast_text_color));
        	        textView.setShadowLayer(0, 0, 0, 0);
        	        
        	        view.setBackgroundResource(R.color.image_gallery_toast_background_color);
    			}
				// Probes the shared toast: if no toast has been made yet, or getView() gives null,
				// this throws and the catch below builds a new one; otherwise the existing toast
				// is reused.
				toast.getView().isShown();
	            // The reuse path only replaces the text, so the toast keeps the duration and
	            // gravity it was created with; a LENGTH_LONG toast reused by a short call stays
	            // long.
	            toast.setText(mToastMessage);
        	}
	        catch (Exception e) {
	        	// Fallback for any exception above, including failures while restyling in the
	        	// custom branch: a plain toast with the requested gravity, e.g. Gravity.CENTER
	        	// from showToastMessageCustomCentre or 0 from the three-argument overload.
	        	toast = Toast.makeText(mContext, mToastMessage, toastLength);
	        	toast.setGravity(gravity, 0, 0);
			}
			toast.show();
			return toast;
        }
        
        return null;
    }
	
	/**
	 * 
	 * @param mContext
	 * @param mToastMessage
	 * @param toastLength
	 */
	
	public static Toast showToastMessage(Context mContext, String mToastMessage, int toastLength)
	{
		// Gravity 0 and custom false, so only the shared-toast reuse path or the plain fallback
		// can run.
		return showToastMessage(mContext, mToastMessage, toastLength, 0, false);
	}
	
	/**
	 * @param mContext
	 * @param mToastMessage
	 * @param toastLength
     * @return
     */
	
	public static Toast showToastMessageCentre(Context mContext, String mToastMessage, int toastLength)
	{
		// This local Toast hides the shared field, so centred toasts are never picked up and
		// reused by the other overloads.
		if (mContext!=null)
		{
	        Toast toast = Toast.makeText(mContext, mToastMessage, toastLength);
	        toast.setGravity(Gravity.CENTER,0,0);
	        toast.show();
	        return toast;
		}
		
		return null;
	}
	
	/**
	 * 
	 * @param mContext
	 * @param mTitle
	 * @param mMessage
	 */
	
	public static void showDialogOrNotification(Context mContext, String mTitle, String mMessage)
	{
		// The overloads below supply mFinishActivity false and a null listener where the caller
		// leaves them out.
		showDialogOrNotification(mContext, mTitle, mMessage, false, null);
	}

	/**
	 *
	 * @param mContext
	 * @param mTitle
	 * @param mMessage
	 * @param mFinishActivity
     */
	
	public static void showDialogOrNotification(Context mContext, String mTitle, String mMessage, boolean mFinishActivity)
	{
		showDialogOrNotification(mContext, mTitle, mMessage, mFinishActivity, null);
	}

	/**
	 *
	 * @param mContext
	 * @param mTitle
	 * @param mMessage
	 * @param mRunnable
     */
	
	public static void showDialogOrNotification(Context mContext, String mTitle, String mMessage, OnClickListener mRunnable)
	{
		showDialogOrNotification(mContext, mTitle, mMessage, false, mRunnable);
	}

    public static void showDialogOrNotification(Context mContext, String mTitle, String mMessage, boolean mFinishActivity, final OnClickListener mRunnable)
    {
		if (mContext!=null)
		{
			// A dialog is shown only when the context is an IFocusAwareActivity that reports
			// focus; any other context, including a plain Activity, gets a notification instead.
			// With mFinishActivity true the foreground path uses showCloseDialog, whose OK button
			// finishes the activity.
			if (mContext instanceof IFocusAwareActivity && ((IFocusAwareActivity)mContext).isFocused())
			{
				// Activity running in foreground
				if (mFinishActivity)
					showCloseDialog(mContext, mMessage,mRunnable);
				else
					showOKDialog(mContext, mMessage,mRunnable);
			}
			else
			{
				// Background path: a notification opening NotificationRestoreDummyActivity,
				// followed by the finish and listener steps that a dialog button would otherwise
				// have triggered.
				showNotification(mContext, mTitle, mMessage);

                if (mFinishActivity && (mContext instanceof Activity))
					((Activity)mContext).finish();

                // The listener runs at once with a null dialog and BUTTON_POSITIVE, so listeners
                // passed here must cope with dialog being null.
                if (mRunnable!=null)
					mRunnable.onClick(null, DialogInterface.BUTTON_POSITIVE);
			}
		}
    }

	/**
	 *
	 * @param mContext
	 * @param mTitle
	 * @param mMessage
     * @return
     */
	public static NotificationCompat.Builder showNotification(Context mContext, String mTitle, String mMessage)
	{
        // Tapping opens NotificationRestoreDummyActivity, not the LocalPostingActivity fallback
        // that the full overload uses for a null intent.
        return showNotification(mContext, mTitle, mMessage, false, new Intent(mContext.getApplicationContext(), NotificationRestoreDummyActivity.class));
    }

	/**
	 *
	 * @param mContext
	 * @param mTitle
	 * @param mMessage
	 * @param isImageRemoveNotification
     * @return
     */
	public static NotificationCompat.Builder showNotification(Context mContext, String mTitle, String mMessage, boolean isImageRemoveNotification)
	{
        return showNotification(mContext, mTitle, mMessage, isImageRemoveNotification, new Intent(mContext.getApplicationContext(), NotificationRestoreDummyActivity.class));
    }

	/**
	 * To handle the push notification by the application
	 * @param mContext
	 * @param mTitle
	 * @param mMessage
	 * @param isImageRemoveNotification
	 * @param mResultIntent
     * @return
     */
	public static NotificationCompat.Builder showNotificationOnPush(Context mContext, String mTitle, String mMessage, boolean isImageRemoveNotification, Intent mResultIntent)
	{
        // Push messages post under PUSH_NOTIFICATION_ID, so they replace each other but leave the
        // regular notification in place.
        return showNotification(mContext, mTitle, mMessage, isImageRemoveNotification, mResultIntent, PUSH_NOTIFICATION_ID);
    }

	/**
	 *
	 * @param mContext
	 * @param mTitle
	 * @param mMessage
	 * @param isImageRemoveNotification
	 * @param mResultIntent
     * @return
     */
	public static NotificationCompat.Builder showNotification(Context mContext, String mTitle, String mMessage, boolean isImageRemoveNotification, Intent mResultIntent)
	{
        // Regular notifications all post under NOTIFICATION_ID, so each new one replaces the
        // previous one.
        return showNotification(mContext, mTitle, mMessage, isImageRemoveNotification, mResultIntent, NOTIFICATION_ID);
    }
	
	/**
     * Shows the user a status notification message.
     * 
     * @param mContext
     * @param mTitle
     * @param mMessage
     * @param isImageRemoveNotification
     * @param mResultIntent
     * @param notifyId
     * @return
     */
    public static NotificationCompat.Builder showNotification(Context mContext, String mTitle, String mMessage, boolean isImageRemoveNotification, Intent mResultIntent, int notifyId)
    {
        // A null context posts nothing and returns null.
        if (mContext!=null)
        {
			int color = ContextCompat.getColor(mContext, R.color.notification_color);
			// The channel id must equal the one registered in createNotificationChannel; on API
			// 26+ a notification posted to an unregistered channel is not displayed. Lights blink
			// blue 600 ms on and 50 ms off, and auto-cancel removes the notification when it is
			// tapped.
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext, "wiva_channel_id")
                    .setSmallIcon(R.drawable.android_status_notification)
					.setColor(color)
                    .setContentText(mMessage)
                    .setSound(RenvetoManager.getSoundUri(mContext))
                    .setLights(Color.BLUE, 600, 50)
                    .setAutoCancel(true)
					.setPriority(NotificationCompat.PRIORITY_HIGH);

            // Null, empty or whitespace-only titles are left off, so the notification shows only
            // the message.
            if(mTitle != null && !mTitle.trim().isEmpty())
                mBuilder.setContentTitle(mTitle);

			final Class<?> mClassToLaunchOnNotificationSelection = LocalPostingActivity.class;
			// Creates an explicit intent for an Activity in your app
            
			if (mResultIntent==null)
				mResultIntent = new  Intent(mContext, mClassToLaunchOnNotificationSelection);

            // Request code 0 with FLAG_UPDATE_CURRENT: notifications whose intents match share one
            // PendingIntent, and the newest extras overwrite the older ones.
            PendingIntent mResultPendingIntent = PendingIntent.getActivity(mContext, 0, mResultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(mResultPendingIntent);

            // Gets an instance of the NotificationManager service
			NotificationManager mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is registered before every notify; registering an id that already exists
			// keeps its importance and behaviour, so repeating the call is harmless.
			createNotificationChannel(mContext, mNotificationManager);
            // Builds the notification and issues it.
            if (mNotificationManager!=null)
                mNotificationManager.notify(notifyId, mBuilder.build());

            // The builder is returned after posting; changing it has no visible effect unless the
            // caller notifies again.
            return mBuilder;
        }

        return null;
    }

	public static void createNotificationChannel(Context context, NotificationManager notificationManager) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
			// IMPORTANCE_HIGH on the channel matches the PRIORITY_HIGH set on the builder, which
			// older versions use instead of channels.
			CharSequence name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel("wiva_channel_id", name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
     * Clears the notification from the notification bar.
     * @param mContext
     */
    public static void cancelNotification(Context mContext, int id)
    {
		// Removes the notification posted under id; cancelling an id that is not shown does
		// nothing.
		if (mContext!=null)
        {
            NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(id);
        }
	}

	/**
	 * 
	 * @param context
	 */
	public static void cancelNotification(Context context)
	{
		// Clears the regular notification slot used by showNotification.
		cancelNotification(context, NOTIFICATION_ID);
	}

	/**
	 * 
	 * @param context
	 */
	public static void cancelNotificationOnPush(Context context)
	{
		cancelNotification(context, PUSH_NOTIFICATION_ID);
	}
	
	/**
	 * 
	 * @param context
	 * @param message
	 */
	
	public static AlertDialog showOKDialog(Context context, String message)
	{
		// No title and no listener; the four-argument overload then supplies a no-op OK listener.
		return showOKDialog(context, null, message, null);
	}

	/**
	 *
	 * @param context
	 * @param title
	 * @param message
     * @return
     */
	
	public static AlertDialog showOKDialog(Context context, String title, String message)
	{
		return showOKDialog(context, title, message, null);
	}

	/**
	 * 
	 * @param context
	 * @param message
	 * @param onOKListener
	 */
	
	public static AlertDialog showOKDialog(Context context, String message, final OnClickListener onOKListener)
	{
		return showOKDialog(context, null, message, onOKListener);
	}
	
	/**
	 * resolveActivity guards against ActivityNotFoundException: with no app able to show contacts
	 * the call silently does nothing. The result arrives under REQUEST_SELECT_CONTACT.
	 */
	public static void openContactListIntent(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		if (intent.resolveActivity(activity.getPackageManager()) != null) 
			activity.startActivityForResult(intent, REQUEST_SELECT_CONTACT);
	}

	/**
	 * 
	 * @param activity
	 * @param nameAndPhone_Email
	 * @param extras
	 */
	public static void openInsertContactIntent(Activity activity, ArrayList<ContentValues> nameAndPhone_Email, Bundle extras)
	{
		 // Extras are added first and the DATA list after, so when both are given, a DATA entry
		 // inside extras is overwritten by nameAndPhone_Email.
		 Intent intent =new Intent(Intent.ACTION_INSERT);
		 intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		
		 if (extras!=null)
			 intent.putExtras(extras);

		 if (nameAndPhone_Email!=null)
			 intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, nameAndPhone_Email);
		 
		// Started only when some app resolves the intent; no result is requested.
		if (intent.resolveActivity(activity.getPackageManager()) != null) 
			activity.startActivity(intent);
	}
	
	/**
	 * 
	 * @param activity
	 * @param nameAndPhone_Email
	 * @param extras
	 */
	
	public static void openEditContactIntent(Activity activity, ArrayList<ContentValues> nameAndPhone_Email, Bundle extras)
	{
		// INSERT_OR_EDIT with the single-contact item type lets the user add the data to an
		// existing contact or create a new one.
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
	    intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

	    if (extras!=null)
	    	intent.putExtras(extras);

	    if (nameAndPhone_Email!=null)
	    	intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, nameAndPhone_Email);
		 
		if (intent.resolveActivity(activity.getPackageManager()) != null) 
			activity.startActivity(intent);
	}


	/**
	 * 
	 * @param context
	 */
	
	public static void openDefaultCameraIntent(PhotoEditingActionBarActivity context)
	{
		//Dispatch Image Capture Intent
		final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With a null file the intent goes out without EXTRA_OUTPUT and the activity records a
		// null last-photo URI.
		File file = CameraUtility.getOutputMediaFile(CameraUtility.MEDIA_TYPE_IMAGE);

		if (file != null)
		{
			Uri imageUri;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Context applicationContext = ApplicationStateData.getInstance().getApplicationContext();
				imageUri = FileProvider.getUriForFile(applicationContext, applicationContext.getPackageName() + ".provider", file);
			}
			else
				imageUri = Uri.fromFile(file);

			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
		}

		Uri imageUri = file != null ? Uri.fromFile(file) : null;

		// The flag and the URI are set before the launch so both are in place when the result
		// returns under REQUEST_CODE_FROM_CAMERA.
		WivaMessageService.setCameraOpen(true);
		context.setUriOfLastPhotoTaken(imageUri);
		context.startActivityForResult(cameraIntent, REQUEST_CODE_FROM_CAMERA);
	}

	/**
	 * 
	 * @param context
	 */
	
	public static void openDefaultCameraVideoIntent(PhotoEditingActionBarActivity context)
	{
		//Dispatch Video Capture Intent
		final Intent cameraIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);

		// Same output-URI handling as openDefaultCameraIntent, applied to a video file.
		File file = CameraUtility.getOutputMediaFile(CameraUtility.MEDIA_TYPE_VIDEO);

		if (file != null)
		{
			Uri imageUri;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Context applicationContext = ApplicationStateData.getInstance().getApplicationContext();
				imageUri = FileProvider.getUriForFile(applicationContext, applicationContext.getPackageName() + ".provider", file);
			}
			else
				imageUri = Uri.fromFile(file);

			cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, imageUri);
		}


		// EXTRA_VIDEO_QUALITY 1 asks for high quality, EXTRA_DURATION_LIMIT caps recording at 60
		// seconds, and FLAG_GRANT_READ_URI_PERMISSION grants read access to URIs the intent
		// carries.
		Uri imageUri = file != null ? Uri.fromFile(file) : null;
		cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,1);
		cameraIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
		cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		WivaMessageService.setCameraOpen(true);
		context.setUriOfLastPhotoTaken(imageUri);
		context.startActivityForResult(cameraIntent, REQUEST_CODE_FROM_CAMERA_VIDEO);
	}
	
	/**
	 * 
	 * @param context
	 */
	
	public static void openDefaultGalleryIntent(PhotoEditingActionBarActivity context)
    {
		// Asks for images only; the result arrives under REQUEST_CODE_FROM_STORAGE.
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		context.startActivityForResult(intent, REQUEST_CODE_FROM_STORAGE);
    }


	/**
	 * Open the dialog for displaying installed apps list for sending email
	 * @param mActivity
	 * @param dialogTitle
	 * @param to
	 * @param bcc
	 * @param isShowMore
	 * @param bodySms
	 * @param bodyEmail
	 * @param subject
	 */
	public static AlertDialog openInviteDialog(final Activity mActivity, String dialogTitle, String to, String bcc, boolean isShowMore, String bodySms, String bodyEmail, String subject, Uri imageUri, final DialogInterface.OnClickListener onClickListener)
	{
		// Builds a custom list dialog of allowed email and SMS apps, ordered by
		// R.array.sharingAppsToShow and followed by a More row that opens a system chooser.
		// Working lists collect the candidates; the *Ordered lists are what openDialog receives,
		// and they must stay equal in length and aligned by position.
		final Resources resources = mActivity.getResources();
		
		// resolveInfos, allowedIntents, allowedAppNames and requestCodes grow together, one entry
		// per allowed app, so an index found in allowedAppNames locates the matching intent, row
		// and request code.
		List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();
		
		List<ResolveInfo> resolveInfosOrdered = new ArrayList<ResolveInfo>();
		List<Intent> intentsOrdered = new ArrayList<Intent>();
		
		List<Integer> requestCodes = new ArrayList<Integer>();
		List<Integer> requestCodesOrdered = new ArrayList<Integer>();
		
		final PackageManager pm = mActivity.getPackageManager();

		final List<Intent> allowedIntents = new ArrayList<Intent>();

		final List<CharSequence> allowedAppNames = new ArrayList<CharSequence>();
		
		// intentList feeds the chooser behind More; totalAppNames holds every label seen so far
		// and drops repeats, e.g. an app with two matching activities or one that handles both
		// email and text sends.
		final List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		
		final List<CharSequence> totalAppNames = new ArrayList<CharSequence>();

		// for Email/Gmail
		Intent intent = new Intent();         
		// Template email intent; below API 23 it is also the chooser's base intent, and the SMS
		// loop may pin it to a package.
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, bodyEmail);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (imageUri != null){
			intent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
		}
		// bcc is a comma-separated string split into the array EXTRA_BCC expects, so "one,two"
		// becomes two entries.
		intent.putExtra(Intent.EXTRA_BCC, StringUtils.commaDelimitedListToStringArray(bcc));
		intent.setType("message/rfc822");
		
		// Each activity accepting message/rfc822 sends gets its own explicit intent carrying the
		// same extras.
		final List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
         
        for (int i = 0; i < activities.size(); i++) 
		{
            final ResolveInfo ri = activities.get(i);
            final String packageName = ri.activityInfo.packageName;
            final CharSequence appName = ri.loadLabel(pm);

			Intent intent_temp = new Intent(Intent.ACTION_SEND);
			intent_temp.setComponent(new ComponentName(packageName, ri.activityInfo.name));
			intent_temp.setType("message/rfc822");
			
			intent_temp.putExtra(Intent.EXTRA_TEXT, bodyEmail);
			intent_temp.putExtra(Intent.EXTRA_SUBJECT, subject);
			// EXTRA_STREAM is set here even when imageUri is null, unlike on the template intent.
			intent_temp.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
			intent_temp.putExtra(Intent.EXTRA_BCC, StringUtils.commaDelimitedListToStringArray(bcc));
			
			// The first activity with a given label wins; later ones with the same label are
			// skipped, though their label is still recorded.
			if (totalAppNames.contains(appName)==false)
			{
				// Email entries join the chooser list only on API 23+, since below that the
				// chooser wraps the template email intent itself.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					intentList.add(new LabeledIntent(intent_temp, packageName, appName, ri.icon));
			
				// Only labels accepted by RenvetoManager.isPresentInAllowedSharingApps become rows
				// in the custom dialog.
				if (RenvetoManager.isPresentInAllowedSharingApps(mActivity, appName.toString()))
				{
					allowedAppNames.add(appName);
					allowedIntents.add(intent_temp);
					
					requestCodes.add(REQUEST_CODE_INVITE);
					
					resolveInfos.add(ri);
				}
			}
			
			totalAppNames.add(appName);
		}
        
        //for SMS
        Intent intent_temp = new Intent(Intent.ACTION_SEND);
		// Queries every app that takes plain-text sends; each one except email packages becomes an
		// SMS entry.
		intent_temp.setType("text/plain");
		// All recipients go into the smsto: URI as one string, into EXTRA_PHONE_NUMBER split on
		// commas, and into the "address" extra.
		Uri smsUri = Uri.parse("smsto:" + to );
		
		final List<ResolveInfo> activitiesForSMS = pm.queryIntentActivities(intent_temp, 0);
		for (int i = 0; i < activitiesForSMS.size(); i++) 
		{
            final ResolveInfo ri = activitiesForSMS.get(i);
            final String packageName = ri.activityInfo.packageName;
            final CharSequence appName = ri.loadLabel(pm);
           
            // A text handler whose package contains "android.email" is not listed as SMS; instead
            // the template email intent is pinned to it, which matters below API 23, where that
            // intent backs the chooser.
            if (packageName.contains("android.email"))
            {
            	intent.setPackage(packageName);
            }
            else
            {
				Intent intent_smsTemp = new Intent(Intent.ACTION_SEND, smsUri);
				intent_smsTemp.setComponent(new ComponentName(packageName, ri.activityInfo.name));
				intent_smsTemp.setType("text/plain");
				intent_smsTemp.putExtra(Intent.EXTRA_TEXT, bodySms);
				intent_smsTemp.putExtra(Intent.EXTRA_PHONE_NUMBER, StringUtils.commaDelimitedListToStringArray(to));
				if (imageUri != null){
					intent_smsTemp.putExtra(android.content.Intent.EXTRA_STREAM, imageUri);
				}
				intent_smsTemp.putExtra("address", to);

				// Labels already seen in either loop are skipped, so an app handling both email
				// and text sends appears once, as its email entry.
				if (totalAppNames.contains(appName)==false)
				{
					intentList.add(new LabeledIntent(intent_smsTemp, packageName, ri.loadLabel(pm), ri.icon));

					if (RenvetoManager.isPresentInAllowedSharingApps(mActivity, appName.toString())) {
						allowedAppNames.add(appName);
						allowedIntents.add(intent_smsTemp);
						resolveInfos.add(ri);

						requestCodes.add(REQUEST_CODE_INVITE);
					}
				}

				totalAppNames.add(appName);
            }
		}
		
		// Rows follow the order of this resource array: for allowed labels [A, B, C] and array [C,
		// A] the ordered lists hold C then A, and B gets no row; a label listed twice in the array
		// yields two rows.
		final String[] array = resources.getStringArray(R.array.sharingAppsToShow);
		
		for (int i = 0; i < array.length; i++) 
		{
			String arrVal = array[i];
			
			if(allowedAppNames.contains(arrVal))
			{
				final int index = allowedAppNames.indexOf(arrVal);
				
				intentsOrdered.add(allowedIntents.get(index));
				resolveInfosOrdered.add(resolveInfos.get(index));

				requestCodesOrdered.add(requestCodes.get(index));
			}
		}
		
		// The working lists are emptied once copied; only the ordered lists are passed on.
		allowedIntents.clear();
		resolveInfos.clear();
		requestCodes.clear();
		
		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
		
		// On API 23+ the chooser wraps an empty intent, so it lists only the labeled intents;
		// below that it lists apps for the template email intent plus the SMS entries.
		Intent chooser = Intent.createChooser(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new Intent() : intent, dialogTitle);
		chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);	
		
		// More is appended last to all three ordered lists, keeping their indexes aligned.
		requestCodesOrdered.add(REQUEST_CODE_INVITE_MORE);
		
		// Synthetic entry for the More row: buildAdapter recognises it by activityInfo.name equal
		// to R.string.activity_more and draws its labelRes and icon from this app's resources
		// instead of asking the package manager.
		ResolveInfo resolveInfo = new ResolveInfo();
		
		ActivityInfo activityInfo = new ActivityInfo();
		activityInfo.packageName = mActivity.getPackageName();
		activityInfo.name = mActivity.getString(R.string.activity_more);
		
		resolveInfo.activityInfo = activityInfo;
		resolveInfo.labelRes = R.string.more;
		resolveInfo.icon = R.drawable.invite_more;
		
		resolveInfosOrdered.add(resolveInfo);
		intentsOrdered.add(chooser);
		
		// Uses the invite row layout, and isShowMore becomes multipleInvite, which enables the
		// contact-picker routing in openDialog.
		return openDialog(mActivity, intentsOrdered, resolveInfosOrdered, requestCodesOrdered, dialogTitle, R.layout.invite_intent_listview_row, isShowMore, onClickListener);
	}

	public static AlertDialog openChoosePictureDialog(final PhotoEditingActionBarActivity mActivity, boolean needCamera)
	{
		// The output URI is stored on the activity before the dialog opens, so the result handler
		// can find the photo whichever camera app is chosen.
		final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		Uri outputFileUri = CameraUtility.getOutputMediaFileUri(CameraUtility.MEDIA_TYPE_IMAGE, null);

		mActivity.setUriOfLastPhotoTaken(outputFileUri);
		
		// Intent for gallery
		final Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
		pickIntent.setType("image/*");

		List<ResolveInfo> resolveInfos = new ArrayList<ResolveInfo>();
		List<Intent> intents = new ArrayList<Intent>();
		List<Integer> requestCodes = new ArrayList<Integer>();
		
		final PackageManager pm = mActivity.getPackageManager();

		// Get list of camera apps
		List<ResolveInfo> listCam = pm.queryIntentActivities(takePictureIntent, 0);
		// Every camera app is listed, each with a copy of the capture intent pinned to its
		// component and carrying the same output URI.
		for (ResolveInfo res : listCam) 
		{
			final Intent intent = new Intent(takePictureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			intents.add(intent);
			requestCodes.add(REQUEST_CODE_FROM_CAMERA);
			
			resolveInfos.add(res);
		}
		
		// Get only list of allowed gallery apps
		List<ResolveInfo> listAppsGallery = pm.queryIntentActivities(pickIntent, PackageManager.MATCH_DEFAULT_ONLY);
		
		// Gallery apps that pass the default-category query are listed only if their label is in
		// R.array.galleryAppsToShow.
		for (ResolveInfo resolveInfo : listAppsGallery)
		{
			Intent intent = new Intent(pickIntent);
			intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			
			final CharSequence appName = resolveInfo.loadLabel(pm);
			
			if(isPresentInAllowedGalleryApps(mActivity, appName.toString()))
			{
				intents.add(intent);
				requestCodes.add(REQUEST_CODE_FROM_STORAGE);
				
				resolveInfos.add(resolveInfo);
			}
		}
		
		final Resources resources = mActivity.getResources();
		
		final String dialogTitle =  resources.getString(R.string.group_icon);
		
		// Standard row layout, no multi-invite routing and no cancel listener.
		return openDialog(mActivity, intents, resolveInfos, requestCodes, dialogTitle, null);
	}
	
	/**
	 * Case-insensitive exact match of the app label against R.array.galleryAppsToShow; an empty
	 * array admits no app.
	 */
	private static boolean isPresentInAllowedGalleryApps(Context context, String appName)
	{
		final String[] array = context.getResources().getStringArray(R.array.galleryAppsToShow);
		for (String string : array) 
		{
			if(appName.equalsIgnoreCase(string))
				return true;
		} 
		
		return false;
	}

	/**
	 * Opens a dialog listing the given apps and starts the intent of the chosen one.
	 * @param mActivity
	 * @param intents
	 * @param resolveInfos
	 * @param requestCodes
	 */
	private static AlertDialog openDialog(final Activity mActivity, final List<Intent> intents, final List<ResolveInfo> resolveInfos, final List<Integer> requestCodes, final String dialogTitle, final DialogInterface.OnClickListener onClickListener)
	{
		// Fills in the standard row layout and multipleInvite false, so a tapped row always starts
		// its intent directly.
		return openDialog(mActivity, intents, resolveInfos, requestCodes, dialogTitle, R.layout.intent_listview_row, false, onClickListener);
	}
	
	private static AlertDialog openDialog(final Activity mActivity, final List<Intent> intents, final List<ResolveInfo> resolveInfos, final List<Integer> requestCodes, final String dialogTitle, final int listViewResId, final boolean multipleInvite, final DialogInterface.OnClickListener onClickListener)
	{
		// A finishing activity gets no dialog and null is returned.
		if(!mActivity.isFinishing())
		{
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
			dialogBuilder.setCancelable(true);

			String title = dialogTitle;

			// A null or empty title falls back to R.string.select_an_action.
			if (title == null || title.isEmpty()) {
				title = mActivity.getResources().getString(R.string.select_an_action);
			}

			dialogBuilder.setTitle(title);
			ArrayAdapter<ResolveInfo> adapter = buildAdapter(mActivity, resolveInfos, listViewResId);
			dialogBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() 
			{
				// item is the tapped position and indexes intents, resolveInfos and requestCodes
				// alike, so the three lists must match in order and length.
				public void onClick(DialogInterface dialog, int item) 
				{
					CharSequence appName = resolveInfos.get(item).loadLabel(mActivity.getPackageManager());
					
					Intent intent = intents.get(item);
					
					int requestCode = requestCodes.get(item);
					
					// Intents without an explicit component, such as the More chooser, leave
					// package and class as empty strings.
					String packageName = "";
					String className =  "";
					if(intent.getComponent() != null)
						packageName = intent.getComponent().getPackageName();
					if(intent.getComponent() != null)
						className = intent.getComponent().getClassName();

					// Any shared image is passed on to the contact picker as a string.
					Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
					String imageUri = streamUri != null ? streamUri.toString() : null;

					boolean isInviteEmailApp =  RenvetoManager.isInviteEmailApps(mActivity, appName.toString());
					boolean isInviteSmsApp =  RenvetoManager.isInviteSmsApps(mActivity, appName.toString());

					// Contact-picker routing applies only in multi-invite mode and only to apps
					// classed as email or SMS invite apps. With READ_CONTACTS granted it is used
					// only when contacts of the matching kind exist; without the permission it is
					// always used.
					boolean isGetContactPermission = false;
					if(multipleInvite && (isInviteEmailApp || isInviteSmsApp))
					{
						if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) 
						{
							if(isInviteEmailApp)
								isGetContactPermission = ContactsManagerUtil.emailContactsExist(mActivity, mActivity.getContentResolver());
							else if(isInviteSmsApp)
								isGetContactPermission = ContactsManagerUtil.phoneContactsExist(mActivity, mActivity.getContentResolver());
						}
						else
							isGetContactPermission = true;
					}

					LogUtility.error(TAG, "imageUri: "+ imageUri);

					if (isGetContactPermission)
					{
						// Carries the chosen app and the invite type to AllContactsActivity,
						// launched for ADD_SELECT_CONTACTS_REQ_CODE with the "ACTION_INVITE"
						// action string.
						final Map<String, Serializable> dataMap = new HashMap<>();
						dataMap.put(PACKAGE_NAME, packageName);
						dataMap.put(CLASS_NAME, className);

						if(imageUri != null)
							dataMap.put(IMAGE_URI, imageUri);

						if(isInviteEmailApp)
							dataMap.put(INVITE_TYPE, EMAIL);
						else if(isInviteSmsApp)
							dataMap.put(INVITE_TYPE, SMS);

						ApplicationStateManagementUtility.launchActivityForResult(mActivity, ApplicationStateManagementUtility.ADD_SELECT_CONTACTS_REQ_CODE, AllContactsActivity.class, dataMap, "ACTION_INVITE");
					}
					else
					{
						// Otherwise the intent starts directly with its own request code, after
						// logging an event when the label matches one of three string resources,
						// compared case-insensitively.
						String inviteEvent = null;
						if (appName.toString().equalsIgnoreCase(mActivity.getString(R.string.facebook)))
							inviteEvent = "invite_facebook_selected";
						else if (appName.toString().equalsIgnoreCase(mActivity.getString(R.string.tweet)))
							inviteEvent = "invite_twitter_selected";
						else if (appName.toString().equalsIgnoreCase(mActivity.getString(R.string.copy_to_clipboard)))
							inviteEvent = "invite_copy_selected";

						if(inviteEvent != null)
							RenvetoManager.addEvent(mActivity, inviteEvent);

						mActivity.startActivityForResult(intent, requestCode);
					}
				}
			});

			// Cancel sits in the neutral slot; it dismisses and then forwards to onClickListener.
			// A back press cancels the dialog without calling it.
			String negativeButtonTitle = mActivity.getResources().getString(R.string.cancel);

			dialogBuilder.setNeutralButton(negativeButtonTitle, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					
					if (onClickListener!=null)
						onClickListener.onClick(dialog, which);
				}
			});

			final AlertDialog dialog = dialogBuilder.show();
			return dialog;
		}
		
		return null;
	}
	
	private static ArrayAdapter<ResolveInfo> buildAdapter(Context mContext, List<ResolveInfo> resolveInfos, final int listViewResId) 
	{
		// R.id.title is given to ArrayAdapter, but getView below inflates and binds every row
		// itself and never calls the base implementation.
		ArrayAdapter<ResolveInfo> arrayAdapter = new ArrayAdapter<ResolveInfo>(mContext, listViewResId, R.id.title, resolveInfos) 
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) 
			{
				if (convertView == null) 
				{
					 // This cast requires mContext to be an Activity; every caller here passes
					 // one. A recycled convertView skips the inflate.
					 LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
					 convertView = inflater.inflate(listViewResId, parent, false);
				}
				
				ResolveInfo item = resolveInfos.get(position);
				ImageView imageViewIcon = (ImageView) convertView.findViewById(R.id.icon);
				TextView textViewAppName = (TextView) convertView.findViewById(R.id.action);
				// The synthetic More entry is matched by its activity name; real apps load their
				// icon and label from the package manager.
				if(mContext.getString(R.string.activity_more).equals(item.activityInfo.name))
				{
					imageViewIcon.setImageDrawable(ContextCompat.getDrawable(mContext, item.icon));
					textViewAppName.setText(mContext.getString(item.labelRes));
				}
				else
				{
					imageViewIcon.setImageDrawable(item.loadIcon(mContext.getPackageManager()));
					textViewAppName.setText(item.loadLabel(mContext.getPackageManager()).toString());
				}
				
				return convertView;
			}
		}; 
		
		return arrayAdapter;
	}
	
	/**
     * Shows an alert dialog with an OK button.
     * 
     * @param context
     * @param message
	 * @return the {@link AlertDialog} shown
     */
    public static AlertDialog showOKDialog(Context context, String title, String message, final OnClickListener onOKListener)
    {
    	// context must be an Activity, since it is cast to check isFinishing; a finishing one gets
    	// no dialog.
    	if (context!=null && !((Activity)context).isFinishing())
    	{
    		try {
				AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	    		// Not cancellable, so only the OK button closes it.
	    		alertDialog.setCancelable(false);
	    		
	    		if (title!=null && title.length()>0)
	                alertDialog.setTitle(title);
	                
	    		alertDialog.setMessage(message);
	    		
	    		// Without a caller listener a no-op one is used; clicking OK dismisses the dialog
	    		// either way.
	    		OnClickListener listener = onOKListener!=null ? onOKListener : new OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
					}
				};

	    		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.ok), listener);
	    		// Consumes only the first search key press, as in showTextAreaInputDialog.
	    		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
	            {
	                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	                {
	                    if(keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
	                    	return true;
					return false;
	                }
	            });
	    		
	    		alertDialog.show();
	    		
	    		return alertDialog;
			} catch (WindowManager.BadTokenException e) {
				// show() throws BadTokenException when the window token is no longer valid, e.g.
				// after the activity's window is gone; the error is logged and the method falls
				// through to return null.
				LogUtility.error(TAG, "Error showing dialog", e);
			}
    	}
    	
		return null;
    }
    
    /**
     * Shows a dialog asking the user to confirm close. When the user presses yes the finish method is invoked on the passed activity.
     * @param activity
	 * @return the {@link AlertDialog} shown
     */
    public static AlertDialog showCloseConfirmationDialog(Activity activity)
    {
        // Empty title, so the ten-argument showConfirmationDialog substitutes
        // R.string.textConfirmationTitle.
        return showCloseConfirmationDialog(activity, StringUtility.getTextResource(activity, R.string.textConfirmClose), "");
    }
    
    public static AlertDialog showCloseConfirmationDialog(Activity activity, String message)
    {
        return showCloseConfirmationDialog(activity, message, "");
    }
    
    /**
     * Shows a dialog asking the user to confirm close. When the user presses yes the finish method is invoked on the passed activity.
     * Message can also be specified for dialog.
     * @param context
     * @param message
	 * @return the {@link AlertDialog} shown
     */
    public static AlertDialog showCloseConfirmationDialog(final Activity context, String message, String title)
    {
    	// Yes finishes the activity; No gets a no-op listener because a button is added only when
    	// both its label and its listener are non-null.
    	return showConfirmationDialog(context, message, new OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				context.finish();
			}
		}, new OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {

                    }
                }, title);
    }
    
    /**
     * Shows a dialog asking the user to confirm. The provided {@link OnClickListener} is invoked on positive click.
     * @param activity
     * @param message
     * @param onClickYesListener
	 * @return the {@link AlertDialog} shown
     */
    public static AlertDialog showConfirmationDialog(Activity activity, String message, final OnClickListener onClickYesListener)
    {
    	// The empty title becomes the default confirmation title in the ten-argument overload.
    	return showConfirmationDialog(activity, message, StringUtility.getTextResource(activity, R.string.textYes), StringUtility.getTextResource(activity, R.string.textNo), onClickYesListener, "");
    }

	/**
	 * Shows a dialog asking the user to confirm. The provided {@link OnClickListener} is invoked on positive click.
	 * @param activity
	 * @param message
	 * @param onClickYesListener
	 * @param title
	 * @return the {@link AlertDialog} shown
	 */

	public static AlertDialog showConfirmationDialog(Activity activity, String message, final OnClickListener onClickYesListener, String title)
	{
		return showConfirmationDialog(activity, message, StringUtility.getTextResource(activity, R.string.textYes), StringUtility.getTextResource(activity, R.string.textNo), onClickYesListener, title);
	}

	/**
	 * Shows a dialog asking the user to confirm. The provided {@link OnClickListener} is invoked on positive click.
	 * @param activity
	 * @param message
	 * @param title
	 * @return the {@link AlertDialog} shown
	 */

	public static AlertDialog showConfirmationDialog(Activity activity, String message, final OnClickListener onClickYesListener, OnClickListener onClickNoListener, String title)
	{
		// Yes/No labels from resources, and cancellable.
		return showConfirmationDialog(activity, message, StringUtility.getTextResource(activity, R.string.textYes), StringUtility.getTextResource(activity, R.string.textNo), onClickYesListener, onClickNoListener, title, true);
	}

	/**
     * Shows a dialog asking the user to confirm. The provided {@link OnClickListener} is invoked on positive click.
     * @param title
	 * @return the {@link AlertDialog} shown
     */
    public static AlertDialog showConfirmationDialog(Activity activity, String message, String textForYesButton, String textForNoButton, final  OnClickListener onClickYesListener, String title)
    {
        // A no-op No listener makes the negative button appear; a null listener would leave it
        // out.
        return showConfirmationDialog(activity, message, textForYesButton, textForNoButton, onClickYesListener, 
        new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        }, title,
        true);
    }

	/**
	 * Shows a dialog asking the user to confirm. The provided {@link OnClickListener} is invoked on positive click.
	 * @param positiveListener provide this listener to listen for positive confirmation
	 * @param negativeListener provide this listener to listen for negative confirmation
	 * @param cachable set cachable to false if click outside dialog should not cancel it
     * @return the {@link AlertDialog} shown
     */
    public static AlertDialog showConfirmationDialog(Activity activity, String message, String positive, String negative, final  OnClickListener positiveListener, final OnClickListener negativeListener, String title, boolean cachable)
    {
        // No neutral button: its label and listener are both null.
        return showConfirmationDialog(activity, message, positive, negative, null, positiveListener, negativeListener, null, title, cachable);
    }

    /**
     * Shows a dialog asking the user to confirm. The provided {@link OnClickListener} is invoked on positive click.
     * @param positive positive button text label
     * @param negative negative button text label
     * @param neutral neutral button text label
     * @param positiveListener provide this listener to listen for positive confirmation
     * @param negativeListener provide this listener to listen for negative confirmation
     * @param neutralListener provide this listener to listen for neutral confirmation
     * @param cachable set cachable to false if click outside dialog should not cancel it
     * @return the {@link AlertDialog} shown
     */
    public static AlertDialog showConfirmationDialog(Activity activity, String message, String positive, String negative, String neutral, final  OnClickListener positiveListener, final OnClickListener negativeListener, final OnClickListener neutralListener, String title, boolean cachable)
    {
        // A finishing activity gets no dialog. title must not be null because it is trimmed; blank
        // titles, e.g. the "" passed by the shorter overloads, become
        // R.string.textConfirmationTitle.
        if(!activity.isFinishing())
    	{
			if(title.trim().isEmpty())
				title = activity.getString(R.string.textConfirmationTitle);

    		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
    		// cachable false keeps a back press or outside tap from cancelling the dialog.
    		dialogBuilder.setCancelable(cachable);
			dialogBuilder.setMessage(message);

			// Each button is added only when both its label and its listener are given, so a null
			// listener removes that button entirely.
			if (positive!=null && positiveListener!=null)
                dialogBuilder.setPositiveButton(positive, positiveListener);

            if (negative!=null && negativeListener!=null)
                dialogBuilder.setNegativeButton(negative, negativeListener);

            if(neutral != null && neutralListener != null)
                dialogBuilder.setNeutralButton(neutral, neutralListener);

            final AlertDialog dialog = dialogBuilder.show();

            return dialog;
        }

        return null;
    }
    
    /**
     * Shows a alert dialog with an OK button. When this button is pressed the finish method is invoked on the passed activity.
     * 
     * @param context
     * @param message
	 * @return the {@link AlertDialog} shown
     */
    
    public static AlertDialog showCloseDialog(Activity context, String message)
    {
        // No extra listener: OK only finishes the activity.
        return showCloseDialog(context, null, message, null);
    }

	/**
	 *
	 * @param context
	 * @param title
	 * @param message
     * @return
     */
    
    public static AlertDialog showCloseDialog(Activity context, String title, String message)
    {
        return showCloseDialog(context, title, message, null);
    }

	/**
	 *
	 * @param context
	 * @param message
	 * @param clickListener
     * @return
     */
    
    public static AlertDialog showCloseDialog(Context context, String message, final OnClickListener clickListener)
    {
        return showCloseDialog(context, null, message, clickListener);
    }
    
    /**
     * Shows a alert dialog with an OK button. When this button is pressed the finish method is invoked on the passed activity.
     * 
	 * @param context
	 * @param clickListener This listener is triggered after {@link Activity#finish()} is called.
     * @return  the {@link AlertDialog} shown
     */
    public static AlertDialog showCloseDialog(final Context context, String title, String message, final OnClickListener clickListener)
    {
		if (context!=null)
		{
			// Reuses showOKDialog with a listener that finishes the context if it is an Activity
			// and then calls clickListener, so the activity is already finishing when
			// clickListener runs.
			return showOKDialog(context, title, message, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(context instanceof Activity)
                        ((Activity)context).finish();

                    if (clickListener !=null)
                        clickListener.onClick(dialog, which);
                }
            });
		}
		
		return null;
    }

	/**
	 *
	 * @param context
	 * @param clickListener
	 * @return
     */
    
    public static AlertDialog showLoggedOutDialog(Context context, final OnClickListener clickListener) {
        return showLoggedOutDialog(context, clickListener, true);
    }

	/**
	 *
	 * @param mContext
	 * @param clickListener
	 * @param isLogged
     * @return
     */
    
    public static AlertDialog showLoggedOutDialog(Context mContext, final OnClickListener clickListener, boolean isLogged)
    {
		// mContext must be an Activity; a finishing one gets no dialog.
		if (!((Activity)mContext).isFinishing())
		{
			// Title only, no message, and not cancellable, so the OK button with clickListener is
			// the only way to close it.
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(false);
			
			builder.setTitle(mContext.getString(R.string.logged_out));
			
			builder.setPositiveButton(R.string.ok, clickListener);
			
			final AlertDialog alertDialog = builder.show();
			return alertDialog;
		}
		
		return null;
    }

	/**
	 *
	 * @param context
	 * @param title
	 * @param message
     * @return
     */
    
    public static AlertDialog showDashboardDialog(final Context context, String title, String message)
    {
		// When non-null, context must be an Activity, and a finishing one gets no dialog.
		if (context != null && !((Activity)context).isFinishing()) 
		{
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setMessage(message);
			// OK finishes the activity and then opens the dashboard with the default animation;
			// the dialog stays cancellable, so a back press closes it without either step.
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					if(context instanceof Activity){
						((Activity)context).finish();
					}
					
					ApplicationStateManagementUtility.showDashboard(context, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
				}
			});
			
			alertDialog.show();
			
			return alertDialog;
		}
		
		return null;
    }

	public static <T> AlertDialog showMultiSelectAlertDialog(final Activity mActivity, final View buttonNearest, final ViewHolder viewHolder)
	{
		// A null or finishing activity gets no dialog and null is returned.
		if(mActivity != null && !mActivity.isFinishing())
		{
			// On OK, the tags of the checked boxes in viewHolder.getList() are collected in list
			// order into a List<T> stored as buttonNearest's tag; the cast to T is unchecked, so a
			// wrong tag type only fails where the list is read.
			final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					final List<CheckBox> views  = viewHolder.getList();
					final List<T> selected = new ArrayList<T>();
					for (CheckBox view : views) 
					{
						if(view.isChecked())
						{
							@SuppressWarnings("unchecked")
							final T obj = (T)view.getTag();
							selected.add(obj);
						}
					}
					
					if(buttonNearest != null)
						buttonNearest.setTag(selected);
				}
			};
	
			final String headerTitle = "Please Select";
			// Cancel has a null listener, so it only dismisses and leaves buttonNearest's tag
			// unchanged.
			final AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setTitle(headerTitle)
			.setView(viewHolder.getV())
			.setPositiveButton("Ok", okListener)
			.setNegativeButton("Cancel", null).create();
			alertDialog.show();
			
			return alertDialog;
		}
		
		return null;
	}
	
	/**
	 * Returns the tags of the checked boxes held by the group's {@link ViewHolder}.
	 * @param buttonNearest
	 * @return
	 */
	public static <T> List<T> showMultiSelectAlertDialog(final ViewGroup buttonNearest)
	{
		// Reads the ViewHolder stored as the group's tag; with no holder the result is an empty
		// list, never null.
		final List<T> selected = new ArrayList<T>();
		final ViewHolder viewHolder = (ViewHolder) buttonNearest.getTag();
		
		if (viewHolder!=null)
		{
			final List<CheckBox> views  = viewHolder.getList();
			
			// Collects the tags of checked boxes in list order, e.g. boxes [checked, unchecked,
			// checked] tagged a, b, c give [a, c].
			for (int i = 0; i < viewHolder.getList().size(); i++) 
			{
				final CheckBox view = views.get(i);
			
				if(view.isChecked())
				{
					@SuppressWarnings("unchecked")
					final T obj = (T)view.getTag();
					selected.add(obj);
				}
			}
		}

		return selected;
	}

	/**
	 *
	 * @param mActivity
	 * @param message
	 * @param onClickYesListener
	 * @param onClickNOListener
     * @return
     */
    
    public static AlertDialog showDialogSettings(final Activity mActivity, String message, final OnClickListener onClickYesListener, final OnClickListener onClickNOListener)
	{
		// Button labels come from the settings strings; the caller's listeners decide what each
		// button does, and a null one leaves its button out.
		return showDialog(mActivity, message, StringUtility.getTextResource(mActivity, R.string.settings_positive), StringUtility.getTextResource(mActivity, R.string.settings_negative), null, onClickYesListener, onClickNOListener, null);
	}

	/**
	 *
     * @param activity
     * @param message
	 * @param onClickYesListener
     * @return
     */

	public static AlertDialog showDialogPermission(Activity activity, String message, final OnClickListener onClickYesListener)
	{
		// A no-op negative listener makes the negative button appear even though it only
		// dismisses.
		return showDialog(activity, message, StringUtility.getTextResource(activity, R.string.permission_positive), StringUtility.getTextResource(activity, R.string.permission_negative), null, onClickYesListener, 
		new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {

            }
        }, null);
	}

	public static AlertDialog showDialog(Activity activity, String message, String positive, String negative, String neutral, final OnClickListener onClickYesListener, final OnClickListener onClickNOListener, final OnClickListener onClickNeutralListener)
	{
		// Null title and icon -1, so the dialog shows neither.
		return showDialog(activity, message, positive, negative, neutral, onClickYesListener, onClickNOListener, onClickNeutralListener, null, -1);
	}

	/**
	 *
	 * @param activity
	 * @param message
	 * @param positive
	 * @param negative
	 * @param onClickYesListener
	 * @param onClickNOListener
     * @return
     */
    
    public static AlertDialog showDialog(Activity activity, String message, String positive, String negative, String neutral, final OnClickListener onClickYesListener, final OnClickListener onClickNOListener, final OnClickListener onClickNeutralListener, String title, int icon)
	{
		// A finishing activity gets no dialog and null is returned.
		if(!activity.isFinishing())
    	{
    		final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

            if(title!= null && !title.trim().isEmpty())
                dialogBuilder.setTitle(title);

            dialogBuilder.setMessage(message);
    			
    		// An icon is set only for a positive resource id; -1 and 0 mean none.
    		if (icon>0)
    			dialogBuilder.setIcon(icon);
    			
            // Same rule as showConfirmationDialog: a button needs both its label and its listener.
            if (positive!=null && onClickYesListener!=null)
                dialogBuilder.setPositiveButton(positive, onClickYesListener);
            
            if (negative!=null && onClickNOListener!=null)
                dialogBuilder.setNegativeButton(negative, onClickNOListener);

            if(neutral != null && onClickNeutralListener != null)
                dialogBuilder.setNeutralButton(neutral, onClickNeutralListener);
            
            final AlertDialog dialog = dialogBuilder.show();
            return dialog;
    	}
	
		return null;
	}

    public static void showPermissionSnackBar(final Context context, View view)
    {
        // Long snackbar with the permissions-not-granted text and a settings action.
        showSnackBar(context, view, R.string.permissions_not_granted, Snackbar.LENGTH_LONG, context.getString(R.string.permission_settings));
    }

    public static void showSnackBar(final Context context, View view, int textResId, int length, CharSequence action)
    {
        // The action opens this app's page in system settings, where permissions can be granted;
        // the "package:" URI names the app.
        Snackbar snackbar = Snackbar.make(view, textResId, length).setAction(context.getString(R.string.permission_settings), new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                final String PACKAGE_URL_SCHEME = "package:";
                Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appSettingsIntent.setData(Uri.parse(PACKAGE_URL_SCHEME + context.getApplicationContext().getPackageName()));
                context.startActivity(appSettingsIntent);

            }
        });

        // The message may wrap up to three lines; the background and action text use the app's
        // theme colours.
        final View snackbarLayout = snackbar.getView();
        final TextView textView = (TextView) snackbarLayout.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);

        snackbarLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.renveto_primary_color));
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.renveto_button_text_color));

        snackbar.show();
    }

    /**
     * Full-screen text-input dialog with its own layout; the caller sets an OnResultListener, and
     * OK, Cancel and a back press each report the current text to it.
     */
    public static class WhiteAlertDialog extends Dialog
    {
        private String title = null;
        private String text = null;
        private EditText textInput;
        private Button buttonOK;
		private Button buttonCancel;
		private TextView textTitle;
			private Context context;
			private int maxLength; 

        private OnResultListener onResultListener;

        public WhiteAlertDialog(Context context, String dialogTitle, String dialogText){
						// maxLength -1 means no length limit.
						this(context, dialogTitle, dialogText, -1);
        }

				public WhiteAlertDialog(Context context, String dialogTitle, String dialogText, int maxLength)
        {
            // android.R.style.Theme makes the dialog cover the whole screen.
            super(context, android.R.style.Theme);
            text = dialogText;
            title = dialogTitle;
						this.context = context;
						this.maxLength = maxLength;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Views exist only after setContentView, so these fields stay null until onCreate
            // runs, that is, until the dialog is first shown.
            setContentView(R.layout.full_screen_alert_dialog);

            buttonOK = (Button) findViewById(R.id.buttonOK);
			buttonCancel = (Button)findViewById(R.id.buttonCancel);
            textInput = (EditText)findViewById(R.id.dialogEditTextArea);
			textTitle = (TextView)findViewById(R.id.alertTitle);
            textTitle.setText(title);
            textInput.setText(text);

						// Any value other than -1 installs a length filter, e.g. 200 caps input at
						// 200 characters.
						if (this.maxLength != -1) {
							InputFilter[] filterArray = new InputFilter[1];
							filterArray[0] = new InputFilter.LengthFilter(this.maxLength);
							textInput.setFilters(filterArray);
						}

            buttonOK.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String value = textInput.getText().toString();
					// Hides the soft keyboard and dismisses before reporting, so the listener runs
					// after the dialog is gone.
					final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
					dismiss();
					
                    if (onResultListener!=null)
                    	onResultListener.onOK(WhiteAlertDialog.this, view, value);
                }
            });
			buttonCancel.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
                    String value = textInput.getText().toString();
					final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
					dismiss();
					
					if (onResultListener!=null)
						onResultListener.onCancel(WhiteAlertDialog.this, view, value);
				}
			});
        }
        
        /**
         * The listener is read at click time, so it can be set before or after the dialog is
         * shown.
         */
        public void setOnResultListener(OnResultListener result)
        {
        	onResultListener = result;
        }
        
        /**
         * Both callbacks receive the dialog, the view that triggered them and the text;
         * showTextAreaInputDialog passes null as the dialog.
         */
        public static interface OnResultListener
        {
        	void onOK(WhiteAlertDialog whiteAlertDialog, View view, String value);
        	void onCancel(WhiteAlertDialog whiteAlertDialog, View view, String value);
        }
        
        @Override
        public void onBackPressed() 
        {
        	// A back press dismisses first, then reports a cancel with the text field as the view;
        	// the keyboard is not hidden explicitly on this path.
        	super.onBackPressed();
        	if (onResultListener!=null)
            	onResultListener.onCancel(this, textInput, textInput.getText().toString());
        }
    }
    
    
}
