/*
 * Asks a newly registering user for a first name, then moves to the invite screen whether the name
 * is saved or skipped. Pressing next validates the field, puts the trimmed name into a new Profile
 * and runs UpdateProfileTask. That task tries to save a vCard over the XMPP connection, stores the
 * profile locally and posts it through ProfileBAL, with this activity as the response handler. On
 * success the activity goes to exit(). On failure it shows the error inline or in a dialog and
 * enables the form again.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.synozo.android.bal.ProfileBAL;
import com.synozo.android.beans.Profile;
import com.synozo.android.connection.XmppClient;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.ValidateFieldsUtil;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class RegisterAddNameActivity extends AppCompatActivity
        implements HandleServerResponse
{

    private static final String TAG = RegisterAddNameActivity.class.getCanonicalName();

    private static final String ANALYTICS_REGISTER_ADD_NAME_SKIP = "register_add_name_skip";
    private static final String ANALYTICS_REGISTER_ADD_NAME_COMPLETE = "register_add_name_complete";

    private Button nextBtn;
    private View skipBtn;
    private EditText name_et;
    private ProgressBar progressBar;
    private TextView errorText1;
    private ViewGroup mainLayout;

    private ProgressDialog progressDialog;
    private XMPPTCPConnection connection;

    // Error codes shown inline under the name field instead of in a dialog.
    public static final String[] SET_VALUES = {"103","112"};
    /**
     * Built once from SET_VALUES so that onFailureResult can test a returned code with a set
     * lookup; codes are compared as strings.
     */
    public static final Set<String> userError = new HashSet<>
            (Arrays.asList(SET_VALUES));

    /**
     * Set by Next() just before the task starts and read by doInBackground; each accepted press of
     * next replaces it.
     */
    private Profile profile;

    /**
     * Singleton taken in onCreate; exit() records the registration step in it before leaving.
     */
    private ApplicationStateData applicationStateData;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register_add_name_layout);
        initViews();

        applicationStateData = ApplicationStateData.getInstance();

    }

    private void initViews() {
        mainLayout = (ViewGroup) findViewById(R.id.mainLayout);
        name_et = (EditText) findViewById(R.id.etName);
        nextBtn = (Button) findViewById(R.id.btnNext);
        skipBtn = findViewById(R.id.btnSkip);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        errorText1 = (TextView) findViewById(R.id.tvError1);
        setListeners();
    }

    private void setListeners() {

        // Skipping logs its own analytics event and then leaves through exit(), the same path a
        // saved name takes, so the name step can be passed without sending anything.
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenvetoManager.addEvent(RegisterAddNameActivity.this, ANALYTICS_REGISTER_ADD_NAME_SKIP);
                exit();
            }
        });

        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Next();
            }
        });
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Focus is read before the touch is dispatched, so the keyboard logic runs only for
        // touches that began while a text field held focus.
        View v = getCurrentFocus();
        boolean ret = super.dispatchTouchEvent(ev);

        if (v instanceof EditText)
        {


            // Focus is read again after dispatch because the touch may have moved or cleared it;
            // with no focused view there is nothing to hide the keyboard from.
            View w = getCurrentFocus();

            if (w == null) {
                return ret;
            }
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts the raw screen position into the focused view's parent coordinates so it
            // can be compared with getLeft/getTop/getRight/getBottom. Example: raw x 500, view
            // left 40, view drawn at screen x 60 gives x = 500 + 40 - 60 = 480.
            float x = ev.getRawX() + w.getLeft() - scrcoords[0];
            float y = ev.getRawY() + w.getTop() - scrcoords[1];

            LogUtility.debug("Activity", "Touch event " + ev.getRawX() + ","+ev.getRawY() + " "+x+","+y+" rect "+w.getLeft()+","+w.getTop()+"," +w.getRight()+","+w.getBottom()+" coords "+scrcoords[0] + ","+ scrcoords[1] );
            // Hide the keyboard when a touch ends outside the focused field
            if (ev.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y >= w.getBottom()) ) {

                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().
                        getWindowToken(), 0);
            }
        }
        // The normal dispatch result is returned in every case, so hiding the keyboard never
        // consumes the touch.
        return ret;


    }

    public boolean isFieldsValid() {

        // Hidden first so that a message from an earlier attempt disappears once the field passes.
        errorText1.setVisibility(View.GONE);

        // The error shows when the utility finds an empty field or the trimmed name is empty. A
        // whitespace-only name counts as empty.
        if (!ValidateFieldsUtil.isLyaoutFieldsFilled(this, mainLayout, null)
                || name_et.getText().toString().trim().isEmpty()) {
            errorText1.setVisibility(View.VISIBLE);
            return false;
        }


        return true;
    }

    private void Next() {
        if (isFieldsValid()) {
            profile= new Profile();
            profile.setFirstName(name_et.getText().toString().trim());
            // Runs only after validation passed; otherwise the inline error stays visible and
            // nothing is sent.
            new UpdateProfileTask(RegisterAddNameActivity.this).execute();
        }
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object caller) {
        RenvetoManager.addEvent(this, ANALYTICS_REGISTER_ADD_NAME_COMPLETE);
        exit();
    }

    private void exit() {
        // Stores the registration step before leaving. It then launches the invite screen with the
        // ACTION_I_AM_HERE extra and the ACTION_INITIALIZE_APP action, closes the activities above
        // it and finishes this one.
        applicationStateData.setLastRegistrationState(8);

        HashMap<String, Serializable> newExtras = new HashMap<>();
        newExtras.put("ACTION_I_AM_HERE", true);
        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(this, RegisterInviteActivity.class, newExtras, "ACTION_INITIALIZE_APP", ApplicationStateManagementUtility.DEFAULT_ANIMATION);
        this.finish();
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object caller) {

        // Codes in userError appear under the name field in the error colour; any other code opens
        // a failure dialog. In both cases the form is enabled again afterwards.
        if (RegisterAddNameActivity.userError.contains((errorCode.getErrorCode()))) {
            String msg = RenvetoManager.getErrorMessage(this, errorCode);
            errorText1.setText(msg);
            errorText1.setTextColor(ContextCompat.getColor(this, R.color.preference_error_color));
            errorText1.setVisibility(View.VISIBLE);
        } else {
            RenvetoManager.showFailureDialog(this, errorCode);
        }

        completeServerProgress();
    }

    public void updateProfile(Profile profile) {

        // The profile goes into the local database before the server request is posted. When the
        // task calls this method, only the first name has been set on the Profile, and the last
        // name, gender and birth date are read from it as they are.
        DBAdapter dbInstance = DBAdapter.getInstance();
        dbInstance.insertLocalProfile(profile);
        new ProfileBAL(this, this).postServerRequest(profile.getFirstName(), profile.getLastName(), profile.getGender(), profile.getDateOfBirth());
    }

    /**
     * Disables the field and the button while a request is running, so the name cannot be sent
     * twice; completeServerProgress reverses this after a failure.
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
        protected Void doInBackground(String... params) {


            try {

                XmppClient xmppClient = XmppClient.getInstance(RegisterAddNameActivity.this);
                // The connection is kept in the activity field, and the vCard carries only the
                // first name.
                connection = xmppClient.getXMPPConnection();
                VCard vcard = new VCard();

                vcard.setFirstName(profile.getFirstName());

                VCardManager.getInstanceFor(connection).saveVCard(vcard);

            } catch (Exception e) {
                // A failed vCard update does not stop the profile update
            }

            // Called on the background thread, so the local insert and the ProfileBAL request both
            // start off the UI thread. ProfileBAL receives this activity as its response handler.
            updateProfile(profile);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

        }
    }

}
