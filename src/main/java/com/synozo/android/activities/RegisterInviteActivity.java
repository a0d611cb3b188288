/*
 * Runs the last invite step of registration: the user is asked to share an invite, and the screen
 * closes through exit. exit records registration state 3, logs a show-invite or skip event, and
 * opens LocalPostingActivity on top of a cleared stack. Next starts the share and sets
 * inviteShown, so the onResume after the share screen returns leaves through exit(true). The skip
 * button opens a confirm dialog whose Invite button goes to Next and whose other button skips.
 * Contact-permission results either start contact syncing or fall back to that dialog, and server
 * profile results arrive through the HandleServerResponse callbacks.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.asynctask.impl.AsyncContactsSyncTask;
import com.synozo.android.bal.ProfileBAL;
import com.synozo.android.beans.Profile;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.services.ContactObserverService;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class RegisterInviteActivity extends AppCompatActivity implements HandleServerResponse {

    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                 Constants                                               //
    /////////////////////////////////////////////////////////////////////////////////////////////

    public static final String ANALYTICS_INVITE_TWITTER_SELECTED = "invite_twitter_selected";
    public static final String ANALYTICS_INVITE_COPY_SELECTED = "invite_copy_selected";
    public static final String ANALYTICS_REGISTER_INVITE_SKIP = "register_invite_skip";
    public static final String ANALYTICS_REGISTER_SHOW_INVITE = "register_show_invite";
    public static final String ANALYTICS_INVITE_FACEBOOK_SELECTED = "invite_facebook_selected";


    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                 Class variables                                             //
    /////////////////////////////////////////////////////////////////////////////////////////////
    private static final String TAG = RegisterInviteActivity.class.getCanonicalName();
    private ViewGroup mainLayout;
    private ApplicationStateData applicationStateData;
    private EditText name_et;
    private Button nextBtn;
    private TextView errorText1;
    private View skipBtn;
    private ProgressDialog progressDialog;
    private Profile profile;
    private XMPPTCPConnection connection;
    private ProgressBar progressBar;
    /**
     * Set by Next before the share screen opens; onResume reads it so that returning from that
     * screen moves on instead of leaving the user here.
     */
    private boolean inviteShown = false;
    /**
     * One listener instance, handed to the contacts permission prompt from onActivityResult.
     */
    private SettingsOnClickListener settingsOnClickListener = new SettingsOnClickListener();


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only cancelled results are handled. The two invite request codes re-show the contacts
        // permission prompt, but only while it counts as shown for the first time.
        // REQUEST_CODE_CONTACTS is the app settings screen opened by SettingsOnClickListener;
        // coming back from it goes on to the invite share, posted so that the onResume that
        // follows this call runs before Next() marks the invite as shown.
        if (resultCode == RESULT_CANCELED) {
            switch (requestCode) {
                case AlertDialogAndNotificationUtility.REQUEST_CODE_INVITE_MORE:
                case AlertDialogAndNotificationUtility.REQUEST_CODE_INVITE:
                    ApplicationStateData applicationStateData = ApplicationStateData.getInstance();
                    if (applicationStateData.isPermissionsShownFirstTime(Manifest.permission_group.CONTACTS)) {
                        RenvetoManager.showContactPermissions(this, settingsOnClickListener);
                    }
                    break;
                case PermissionJustificationActivity.REQUEST_CODE_CONTACTS:
                    mainLayout.post(this::Next);
                    break;
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only this request code is handled; results for any other code are ignored.
        if (requestCode == 112) {
            // An empty result array, which comes when the request is interrupted, is treated like
            // a denial and shows the invite-or-skip dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                OnGrantedPermissions();
            } else {
                displayConfirmDialog();
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    //                                 Overrides                                               //
    /////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_invite_layout);
        initViews();
        applicationStateData = ApplicationStateData.getInstance();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the share screen opened by Next finds the flag set and leaves with
        // showInvite true; on the first resume after onCreate it is false, so the screen stays.
        if (this.inviteShown) {
            exit(inviteShown);
        }
    }

    private void initViews() {
        mainLayout = findViewById(R.id.mainLayout);
        name_et = findViewById(R.id.etName);
        nextBtn = findViewById(R.id.btnNext);
        skipBtn = findViewById(R.id.btnSkip);
        progressBar = findViewById(R.id.progressBar);
        errorText1 = findViewById(R.id.tvError1);

        setListeners();

    }

    private void setListeners() {
        skipBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displayConfirmDialog();
            }
        });
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Next();
            }
        });
    }

    /**
     * Shared by both dialog buttons: the positive Invite button goes to Next, and any other button
     * value skips through exit(false).
     */
    private class InviteOnClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                Next();
            } else {
                exit(false);
            }
        }
    }

    private void displayConfirmDialog() {
        InviteOnClickListener inviteOnClickListener = new InviteOnClickListener();
        // Title and button labels come from string resources; Invite and Skip both route to the
        // same InviteOnClickListener.
        AlertDialogAndNotificationUtility.showConfirmationDialog(this, getString(R.string.wiva_is_more_fun), getString(R.string.invite), getString(R.string.skip), null, inviteOnClickListener, inviteOnClickListener, null, "", false);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Focus is read before the event is dispatched so the keyboard check runs only when an
        // EditText held focus as the touch began; it is read again afterwards because dispatching
        // may move or clear it.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText) {
            View w = getCurrentFocus();
            if (w == null)
                return ret;
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen point into the coordinate space of the view's parent, the
            // same space as getLeft and getTop. Example: a view at screen x 100 with left 20 and a
            // touch at raw x 90 gives 90 + 20 - 100 = 10, which is below left 20, so the touch is
            // outside.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];
            LogUtility.debug("Activity", "Touch event " + ev.getRawX() + "," + ev.getRawY() + " " + x + "," + y + " rect " + w.getLeft() + "," + w.getTop() + "," + w.getRight() + "," + w.getBottom() + " coords " + scrcoords[0] + "," + scrcoords[1]);
            // Only a finger-up outside the focused field hides the soft keyboard; touches inside
            // leave it open.
            if (ev.getAction() == MotionEvent.ACTION_UP && (x < w.getLeft() || x >= w.getRight() || y < w.getTop() || y >= w.getBottom())) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
            }
        }
        return ret;
    }

    /**
     * Disables Next and shows progress on the UI thread, then in the background saves a vCard
     * holding the profile's first name over the XMPP connection and posts the profile through
     * updateProfile; the server's answer comes back through onSuccessResult or onFailureResult.
     */
    private class UpdateProfileTask extends AsyncTask<String, Void, Void> {

        private WeakReference<Context> mContext;

        public UpdateProfileTask(Context context) {
            mContext = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            nextBtn.setEnabled(false);
            initializeServerProgress();
        }

        @Override
        protected Void doInBackground(String... Strings) {

            // Any exception from the vCard step is caught here so the profile update below still
            // runs.
            try {
                // The connection is also kept in the activity field.
                XmppClient xmppClient = XmppClient.getInstance(RegisterInviteActivity.this);
                connection = xmppClient.getXMPPConnection();
                VCard vCard = new VCard();
                VCardManager vCardManager;
                vCard.setFirstName(profile.getFirstName());
                vCardManager = VCardManager.getInstanceFor(connection);
                vCardManager.saveVCard(vCard);
            } catch (Exception e) {

            }
            updateProfile(profile);
            return null;
        }

        @Override
        protected void onPostExecute(Void Void) {
            super.onPostExecute(Void);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    //                                 Business Logic                                          //
    /////////////////////////////////////////////////////////////////////////////////////////////

    private void Next() {
        // Set before the share screen is launched, so the onResume that follows its return calls
        // exit(true).
        inviteShown = true;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The share dialog's button, whichever is pressed, leaves with showInvite true.
                exit(true);
            }
        };
        RenvetoManager.ShareInvite(this, getString(R.string.invite_friends_family), onClickListener);
    }

    /**
     * The positive button opens this app's system settings page with request code
     * REQUEST_CODE_CONTACTS. A cancelled return from there is picked up in onActivityResult. The
     * negative button cancels the dialog and leaves the screen.
     */
    private class SettingsOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
                startActivityForResult(intent, PermissionJustificationActivity.REQUEST_CODE_CONTACTS);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                setResult(RESULT_CANCELED);
                dialog.cancel();
                RenvetoManager.addEvent(RegisterInviteActivity.this, ANALYTICS_REGISTER_INVITE_SKIP);
                exit(false);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)

    private void OnGrantedPermissions() {
        // If contacts are not yet synced, a sync task is started; if they are, this only makes
        // sure ContactObserverService is running, starting it if not. Either way the screen then
        // exits with showInvite true.
        if (!ApplicationStateData.getInstance().getLogin().isContactsSynced()) {
            AsyncContactsSyncTask asyncContactsSyncTask = new AsyncContactsSyncTask(this, null);
            asyncContactsSyncTask.execute();
        } else if (!ApplicationStateManagementUtility.isServiceRunning(ContactObserverService.class, this)) {
            ApplicationStateManagementUtility.startService(ContactObserverService.class, this);
        }
        exit(true);
    }


    @Override
    public void onSuccessResult(BaseResponse response, Object refObject) {
        exit(true);
    }


    private void exit(boolean showInvite) {
        // Records registration state 3 before moving on, whether or not the invite was shown.
        applicationStateData.setLastRegistrationState(3);
        HashMap<String, Serializable> extras = new HashMap<>();
        // Marks the LocalPostingActivity launch as coming from registration.
        extras.put("ACTION_REGISTRATION", true);

        if (showInvite) {
            RenvetoManager.addEvent(this, ANALYTICS_REGISTER_SHOW_INVITE);
        } else {
            RenvetoManager.addEvent(this, ANALYTICS_REGISTER_INVITE_SKIP);
        }
        // Opens LocalPostingActivity with the ACTION_INITIALIZE_APP action and closes every
        // activity above it; finish then removes this screen.
        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, LocalPostingActivity.class, extras, "ACTION_INITIALIZE_APP", ApplicationStateManagementUtility.DEFAULT_ANIMATION);

        finish();
    }

    public static final String[] SET_VALUES = new String[]{
            "103",
            "112"
    };

    /**
     * Error codes are matched as strings against ErrorCode.getErrorCode; a match is shown inline
     * under the form rather than in a dialog.
     */
    public static final Set<String> userError = new HashSet<String>(Arrays.asList(SET_VALUES));

    @Override
    public void onFailureResult(ErrorCode errorCode, Object refObject) {

        // For example, code "103" is in the set, so its message fills errorText1 in the error
        // color; any code outside the set opens the failure dialog instead. Either way input is
        // re-enabled below.
        if (userError.contains(errorCode.getErrorCode())) {
            errorText1.setText(RenvetoManager.getErrorMessage(this, errorCode));
            errorText1.setTextColor(ContextCompat.getColor(this, R.color.preference_error_color));
            errorText1.setVisibility(View.VISIBLE);
        } else {
            RenvetoManager.showFailureDialog(this, errorCode);
        }

        completeServerProgress();
    }

    public void updateProfile(final Profile profile) {
        // The profile is saved in the local database before the server request, so it is kept
        // locally even when the request fails.
        DBAdapter.getInstance().insertLocalProfile(profile);
        // This activity is passed as both context and response handler, so the request's outcome
        // lands in onSuccessResult or onFailureResult.
        ProfileBAL profileBAL = new ProfileBAL(this, this);

        profileBAL.postServerRequest(profile.getFirstName(), profile.getLastName(), profile.getGender(), profile.getDateOfBirth());
    }

    /**
     * Shows the spinner and locks the name field and Next button while a server request runs;
     * completeServerProgress undoes each of these.
     */
    public void initializeServerProgress() {
        progressBar.setVisibility(View.VISIBLE);
        name_et.setEnabled(false);
        nextBtn.setEnabled(false);
    }

    public void completeServerProgress() {
        progressBar.setVisibility(View.GONE);
        name_et.setEnabled(true);
        nextBtn.setEnabled(true);
    }


}
