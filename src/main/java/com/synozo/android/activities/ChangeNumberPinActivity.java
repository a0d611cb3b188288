/*
 * Verifies the PIN sent for a new phone number, using the map the previous screen passes in the
 * "id" extra, and shows that number in the instructions. The right button checks that a PIN was
 * entered, locks the field behind a progress dialog with a 3-second timeout, and posts the PIN
 * through VerifyPinBAL with this activity as callback. A UserPinResponse saves the new number on
 * the stored login and swaps to a success panel. On that panel the right button finishes the
 * screen.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.UserPinResponse;
import com.synozo.android.R;
import com.synozo.android.bal.VerifyPinBAL;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ValidateFieldsUtil;

import java.util.HashMap;

public class ChangeNumberPinActivity extends QuickActionBarActivity implements HandleServerResponse {

    private TextView verifyInstruction;
    private EditText pinCode;
    private ViewGroup rootView;
    private TextView viewPinCode;
    private TextView resendLink;
    private ProgressDialog dialog;
    private View container;
    private Handler handler;
    private View successContainer;
    private TextView codeText;
    private TextView phoneNumberText;
    private TextView countryText;
    /**
     * These four come from the map the previous screen sent; a missing key leaves the field null.
     */
    private String number;
    private String code;
    private String country;
    private String phoneNumber;
    private Button rightButton;
    private Button leftButton;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);

        setContentView(R.layout.change_number_pin_layout);
        setActionBarTitle(getString(R.string.title_activity_change_number));

        Intent intent = this.getIntent();
        if (intent != null) {
            // Each key is read only if the map exists and contains it.
            HashMap<String, String> hashMap = (HashMap<String, String>) intent.getSerializableExtra("id");
            if (hashMap != null && hashMap.containsKey("NUMBER"))
                number = (String) hashMap.get("NUMBER");
            if (hashMap != null && hashMap.containsKey("CODE"))
                code = (String) hashMap.get("CODE");
            if (hashMap != null && hashMap.containsKey("COUNTRY"))
                country = (String) hashMap.get("COUNTRY");
            if (hashMap != null && hashMap.containsKey("PHONE_NUMBER"))
                phoneNumber = (String) hashMap.get("PHONE_NUMBER");
        }
        initViews();
    }

    public void initViews() {
        rootView = (ViewGroup) findViewById(R.id.mainLayout);
        pinCode = (EditText) findViewById(R.id.editPinCode);
        verifyInstruction = (TextView) findViewById(R.id.tvNote);
        // If NUMBER was absent, number is null and String.format prints it as "null".
        verifyInstruction.setText(String.format(getString(R.string.verify_instruction), number));
        resendLink = (TextView) findViewById(R.id.verifyPinResendLink);
        resendLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        container = (View) findViewById(R.id.container);
        successContainer = (View) findViewById(R.id.successContainer);
        // The success panel stays hidden until onSuccessResult swaps it in for container.
        successContainer.setVisibility(View.GONE);
        codeText = (TextView) findViewById(R.id.code);
        phoneNumberText = (TextView) findViewById(R.id.phoneNumber);
        countryText = (TextView) findViewById(R.id.country);
    }

    /**
     * Checks if fields are non empty and valid
     */
    public boolean isFieldsValid(Context context) {
        // Both failure branches show the same toast; the trim check rejects a PIN made only of
        // spaces.
        if (ValidateFieldsUtil.isLyaoutFieldsFilled(context, rootView, null)) {
            if (!pinCode.getText().toString().trim().isEmpty()) {
                return true;
            } else {
                Toast.makeText(context, "Please enter the code", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Please enter the code", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public void setActionBarTitle(String title) {
        super.setActionBarTitle(getClass().getSimpleName());
        ((TextView) findViewById(R.id.titleText)).setText(title);

        rightButton = (Button) findViewById(R.id.rightButton);
        rightButton.setBackgroundResource(R.drawable.forward_arrow_icon);


        leftButton = (Button) findViewById(R.id.leftButton);
        leftButton.setBackgroundResource(R.drawable.cross_top_icon);
    }

    @Override
    public void rightButtonEvent(View view) {
        // Once the success panel shows, the same button closes the screen instead of sending the
        // PIN.
        if (successContainer.getVisibility() == View.VISIBLE) {
            this.finish();
        } else {
            if (isFieldsValid(this)) {
                showOverlay();

                String pin = pinCode.getText().toString();
                // This activity is both the context and the callback for the request.
                new VerifyPinBAL(this, this).postServerRequest(pin);
            }
        }
    }


    /**
     * Locks the PIN field behind a progress dialog and posts a 3-second timeout that unlocks it; a
     * reply that arrives first cancels the timeout in completeServerProgress.
     */
    public void showOverlay() {
        pinCode.setEnabled(false);

        dialog = new ProgressDialog(this);
        String dynamicVerifyingText = String.format(getText(R.string.VERIFYING_PINCODE).toString());
        dialog.setMessage(dynamicVerifyingText);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Give up waiting after 3 seconds
                hideOverlay();
                completeServerProgress();
            }
        }, 3000L);
    }

    public void hideOverlay() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Used by the timeout and by both reply paths to unlock the field, cancel the timeout and
     * dismiss the dialog.
     */
    public void completeServerProgress() {
        pinCode.setEnabled(true);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hideOverlay();
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object data) {

        // Only a UserPinResponse counts as verified; any other response shows the RESEND_PIN toast
        // and leaves the field locked until the timeout.
        if (response instanceof UserPinResponse) {
            completeServerProgress();
            hideOverlay();
            // Stores the number from the phone step as the login phone number, which
            // ChangeNumberNewActivity compares against when checking the old number.
            ApplicationStateData.getInstance().getLogin().setPhoneNumber(number);

            container.setVisibility(View.GONE);
            successContainer.setVisibility(View.VISIBLE);
            // The code value arrives without a "+", so one is added for display.
            codeText.setText("+" + code);
            countryText.setText(country);
            phoneNumberText.setText(phoneNumber);
            // Hiding and disabling the cancel button and switching the right icon to a tick leave
            // finishing as the only action.
            leftButton.setVisibility(View.INVISIBLE);
            leftButton.setEnabled(false);
            rightButton.setBackgroundResource(R.drawable.tickmark_top_icon);
        } else {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(ChangeNumberPinActivity.this, getText(R.string.RESEND_PIN).toString());
        }

    }

    @Override
    public void onFailureResult(ErrorCode code, Object data) {
        // Error code "600" unlocks the field and opens the dashboard; any other code shows the
        // failure dialog first.
        if (code.getErrorCode().equals("600")) {
            completeServerProgress();
            ApplicationStateManagementUtility.showDashboard(ChangeNumberPinActivity.this, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
        } else {

            RenvetoManager.showFailureDialog(ChangeNumberPinActivity.this, code);
            completeServerProgress();
        }

    }

    @Override
    protected void onDestroy() {
        // Clears the timeout so its runnable cannot run after the activity is destroyed.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hideOverlay();
    }
}
