/*
 * First step of creating a broadcast: the user types a subject of at most 25 characters while a
 * counter shows how many remain. The right button checks for a connection and a non-blank subject,
 * then opens BroadCastNewParticipantsActivity with the trimmed subject as "NEW_GROUP_SUBJECT". The
 * left button closes the screen.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.views.custom.RenvetoTextView;

import java.util.HashMap;

public class BroadCastNewActivity extends QuickActionBarActivity implements CustomActionBar {

    private static final String TAG = "BroadCastNewActivity";

    /**
     * The same limit caps input through the length filter and is the starting value of the
     * counter.
     */
    private static final int charCount = 25;
    private static final boolean closeActivity = true;

    private EditText groupSubject;
    private RenvetoTextView counterText;

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // The counter is refreshed on every text change, including pastes cut short by the
            // length filter.
            updateCounter(s.length());
        }

        public void afterTextChanged(Editable s) {
        }
    };


    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.broadcast_new_layout); // Sets the layout for the screen
        initViews(savedInstanceState);
        setActionBarTitle();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.create_group, menu);
        return true;
    }


    @Override
    protected void onPauseSub() {
        super.onPauseSub();
    }


    private void initViews(Bundle savedInstanceState) {

        counterText = (RenvetoTextView) findViewById(R.id.tvCounter);
        groupSubject = (EditText) findViewById(R.id.groupsubject);
        InputFilter[] FilterArray = new InputFilter[1];
        // The filter caps the subject at charCount characters, so the counter below never falls
        // under zero.
        FilterArray[0] = new InputFilter.LengthFilter(charCount);
        groupSubject.setFilters(FilterArray);
        groupSubject.addTextChangedListener(mTextEditorWatcher);
        // Sets the counter for any text already in the field when the screen starts.
        updateCounter(groupSubject.getText().length());
    }


    @Override
    public void setActionBarTitle() {
        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(getString(R.string.BROADCAST_NEW_TITLE));
        Button bRight = (Button) findViewById(R.id.rightButton);
        bRight.setBackgroundResource(R.drawable.forward_arrow_icon);
        Button bLeft = (Button) findViewById(R.id.leftButton);
        bLeft.setBackgroundResource(R.drawable.cross_top_icon);
    }


    public void leftButtonEvent(View v) {
        ApplicationStateManagementUtility.finishActivity(this);
    }


    public void rightButtonEvent(View v) {

        // When there is no connection the method returns without validating and without launching
        // anything.
        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }

        if (isValid()) {
            HashMap<String, Object> extras = new HashMap<String, Object>();
            // The subject is trimmed before it is passed on, so leading and trailing spaces are
            // not part of the broadcast name.
            extras.put("NEW_GROUP_SUBJECT", groupSubject.getText().toString().trim());
            ApplicationStateManagementUtility.launchActivity(this, BroadCastNewParticipantsActivity.class, extras);
        }
    }


    public boolean isValid() {
        // A subject of only spaces counts as empty and shows the hint toast instead of continuing.
        if (groupSubject.getText().toString().trim().isEmpty()) {
            AlertDialogAndNotificationUtility.showToastMessageShortCentre(this, getText(R.string.BROADCAST_NEW_DESCRIPTION).toString());
            return false;
        }
        return true;
    }


    public void updateCounter(int inputLength) {
        // Shows the characters left, for example 25 - 7 = 18 after seven characters.
        counterText.setText(String.valueOf(charCount - inputLength));
    }


    @Override
    protected void onNewReceiver(Context context, Intent intent) {
    }


    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {
    }
}
