/*
 * Presents the change-number screen, whose button moves on to ChangeNumberNewActivity.
 * processNumber keeps the number in mPhoneNumber, shows a progress dialog naming it, and passes
 * this activity as both the context and the callback to VerifyPhoneNumberActivity.processNumber.
 * onSuccessResult then writes mPhoneNumber to the login and closes the screen, while
 * onFailureResult hides the progress and shows the error.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ApplicationStateManagementUtility;

public class ChangeNumberActivity extends QuickActionBarActivity {

    private Button changeNumberButton;
    private static final String ANALYTICS_SETTINGS_CHANGE_NUMBER = "settings_account_change_number";


    /**
     * Number under verification, kept so that onSuccessResult can store it after the asynchronous
     * reply.
     */
    private String mPhoneNumber;


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void processNumber(final String phoneNumber, final String regionName) {
        mPhoneNumber = phoneNumber;
        // VERIFYING_NUMBER is a format string filled with the number being checked.
        showProgressDialog(true, String.format(getText(R.string.VERIFYING_NUMBER).toString(), mPhoneNumber));
        VerifyPhoneNumberActivity.processNumber(phoneNumber, regionName, this, this);
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.change_number_layout);
        setActionBarTitle(getString(R.string.title_activity_change_number));
        RenvetoManager.addEvent(ChangeNumberActivity.this, ANALYTICS_SETTINGS_CHANGE_NUMBER);
        changeNumberButton = (Button) findViewById(R.id.auth_button);
        changeNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ChangeNumberNewActivity with no extras and the start animation, closing
                // any activities above it.
                ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(ChangeNumberActivity.this, ChangeNumberNewActivity.class, null, ApplicationStateManagementUtility.START_ANIMATION);
            }
        });
    }

    @Override
    public void setActionBarTitle(String title) {

        // As on the email screen, the parent gets the class name and the visible title is written
        // to titleText directly.
        super.setActionBarTitle(this.getClass().getSimpleName());
        TextView titleTextView = (TextView) findViewById(R.id.titleText);
        titleTextView.setText(title);
        Button rightButton = ((Button) findViewById(R.id.rightButton));
        rightButton.setVisibility(View.INVISIBLE);
        Button leftButton = ((Button) findViewById(R.id.leftButton));
        leftButton.setBackgroundResource(R.drawable.arrow_back_black);

    }

    @Override
    public void rightButtonEvent(View view) {

    }


    @Override
    public void onSuccessResult(BaseResponse response, Object response_data) {
        // Updates the in-memory login with the number kept by processNumber before the screen
        // closes.
        applicationStateData.getLogin().setPhoneNumber(mPhoneNumber);
        hideProgressDialog();
        finish();
    }

    @Override
    public void onFailureResult(ErrorCode resultErrorCode, Object response_data) {
        // The parent's failure handling runs first, then the progress dialog is dismissed and
        // RenvetoManager shows the error.
        super.onFailureResult(resultErrorCode, response_data);
        hideProgressDialog();
        RenvetoManager.showFailureDialog(this, resultErrorCode);
    }

    public void setListeners(Context con, HandleServerResponse handleServerResponse) {

    }


}
