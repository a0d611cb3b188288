/*
 * Collects an old and a new phone number, each from a country spinner, a dialing-code field and a
 * number field, and paired listeners with flags keep each spinner and code field in step. The
 * right action-bar button validates both numbers and asks for confirmation. A positive answer
 * checks connectivity and that the old number matches the stored login number, then locks the form
 * behind a progress dialog and posts the new number through VerifyPhoneBAL with this activity as
 * callback. A reply or a 3-second timeout unlocks the form, and success passes the new-number
 * details to ChangeNumberPinActivity.
 */
package com.synozo.android.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.bal.VerifyPhoneBAL;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.CountryCodes;
import com.synozo.android.utils.DeviceInfoUtil;
import com.synozo.android.utils.StringUtility;
import com.synozo.android.utils.ValidateFieldsUtil;

import java.util.HashMap;
import java.util.Locale;

public class ChangeNumberNewActivity extends QuickActionBarActivity implements HandleServerResponse {

    private ViewGroup rootView;
    private ViewGroup oldPhoneNumberContainer;
    private Spinner countryList;
    private EditText code;
    private EditText phoneNumber;
    private ArrayAdapter<CharSequence> adapter;

    private ViewGroup newPhoneNumberContainer;
    private Spinner countryListNew;
    private EditText codeNew;
    private EditText phoneNumberNew;
    private ArrayAdapter<CharSequence> adapterNew;


    /**
     * Computed in rightButtonEvent and later shown in the confirmation text and the progress
     * message, so it reflects the fields as they were when the button was pressed.
     */
    private String formattedNumberNew;
    private String countryCodeNew;
    private String formattedNumber;
    private String countryCode;
    /**
     * Set true after the old code field changes, and while true a spinner selection leaves the
     * code field alone; the selection handler resets it to false.
     */
    private boolean countryCodeChanged;
    /**
     * Same role as countryCodeChanged, for the new-number code field and spinner.
     */
    private boolean countryCodeChangedNew;

    /**
     * Set true after an old-number spinner selection, and while true a code edit skips the country
     * lookup; the code watcher resets it to false.
     */
    private boolean countryChanged;
    /**
     * Same role as countryChanged, for the new-number spinner and code watcher.
     */
    private boolean countryChangedNew;
    private ProgressDialog dialog;
    /**
     * Holds the pending 3-second timeout; completeServerProgress and onDestroy clear it.
     */
    private Handler handler;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.change_number_new_layout);
        setActionBarTitle(getString(R.string.title_activity_change_number));
        initViews();
    }


    public void initViews() {
        oldPhoneNumberContainer = (ViewGroup) findViewById(R.id.oldPhoneNumberContainer);
        rootView = (ViewGroup) findViewById(R.id.mainLayout);
        countryList = (Spinner) findViewById(R.id.country);
        code = (EditText) findViewById(R.id.code);
        phoneNumber = (EditText) findViewById(R.id.phoneNumber);

        adapter =
                ArrayAdapter.createFromResource(this,
                        R.array.CountryList,
                        android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryList.setAdapter(adapter);


        newPhoneNumberContainer = (ViewGroup) findViewById(R.id.newPhoneNumberContainer);
        countryListNew = (Spinner) findViewById(R.id.newCountry);
        codeNew = (EditText) findViewById(R.id.newCode);
        phoneNumberNew = (EditText) findViewById(R.id.newPhoneNumber);

        adapterNew =
                ArrayAdapter.createFromResource(this,
                        R.array.CountryList,
                        android.R.layout.simple_spinner_item);

        adapterNew.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        countryListNew.setAdapter(adapterNew);
        // Read once here, and both spinners start on this locale's country through setCountry
        // below.
        Locale currentloc = DeviceInfoUtil.getCurrentLocale(this);
        countryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = parent.getItemAtPosition(position).toString();

                // Showing selected spinner item
                Toast.makeText(ChangeNumberNewActivity.this, "Selected Country : " + selectedItem, Toast.LENGTH_LONG).show();

                // Writes the dialing code for the chosen country into the code field and resolves
                // countryCode from it, unless the code field was the last thing changed.
                if (countryCodeChanged == false) {

                    Locale loc = new Locale("en", CountryCodes.getCode(selectedItem.toString().trim()));
                    String countryZipCode = DeviceInfoUtil.getCountryZipCodeByCountryName(ChangeNumberNewActivity.this, selectedItem.toString().trim());
                    code.setText(countryZipCode);
                    countryCode = DeviceInfoUtil.getCountryCode(ChangeNumberNewActivity.this, countryZipCode);
                }
                // Records that the spinner changed last and clears the code flag, so the next code
                // edit skips the country lookup and the next selection writes the code again.
                countryChanged = true;
                countryCodeChanged = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        countryListNew.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedItem = parent.getItemAtPosition(position).toString();

                // Showing selected spinner item
                Toast.makeText(ChangeNumberNewActivity.this, "Selected Country : " + selectedItem, Toast.LENGTH_LONG).show();
                // Same scheme as the old-number spinner, but it writes codeNew and countryCodeNew.
                if (countryCodeChangedNew == false) {

                    Locale loc = new Locale("en", CountryCodes.getCode(selectedItem.toString().trim()));
                    String countryZipCode = DeviceInfoUtil.getCountryZipCodeByCountryName(ChangeNumberNewActivity.this, selectedItem.toString().trim());
                    codeNew.setText(countryZipCode);
                    countryCodeNew = DeviceInfoUtil.getCountryCode(ChangeNumberNewActivity.this, countryZipCode);
                }

                countryChangedNew = true;
                countryCodeChangedNew = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The listeners are already attached, so any selection event these calls cause is handled
        // by them.
        setCountry(ChangeNumberNewActivity.this, currentloc.getCountry().trim(), adapter, countryList);
        setCountry(ChangeNumberNewActivity.this, currentloc.getCountry().trim(), adapterNew, countryListNew);

        code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Unless the spinner changed last, the country matching the typed code is selected
                // in the spinner.
                if (!countryChanged) {
                    String topCountryCode = DeviceInfoUtil.getTopCountryCode(ChangeNumberNewActivity.this, s.toString().trim());
                    setCountry(ChangeNumberNewActivity.this, topCountryCode, adapter, countryList);
                }
                countryCodeChanged = true;
                countryChanged = false;
            }
        });

        codeNew.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!countryChangedNew) {
                    // Unlike the old-number watcher, this one also stores the looked-up code in
                    // countryCodeNew.
                    countryCodeNew = DeviceInfoUtil.getTopCountryCode(ChangeNumberNewActivity.this, s.toString().trim());
                    setCountry(ChangeNumberNewActivity.this, countryCodeNew, adapterNew, countryListNew);
                }
                countryCodeChangedNew = true;
                countryChangedNew = false;
            }
        });
    }

    /**
     * Turns a country code into its display name and selects the first adapter entry equal to it,
     * ignoring case; if no entry matches, the spinner keeps its current selection.
     */
    public void setCountry(Context context, String code, ArrayAdapter adapter, Spinner list) {
        String countryName = DeviceInfoUtil.getCountryDisplayName(context, code);

        int length = adapter.getCount();
        for (int i = 0; i < length; i++) {
            if (countryName.toLowerCase().equals(adapter.getItem(i).toString().toLowerCase())) {
                list.setSelection(i);
                break;
            }
        }
    }

    /**
     * Checks if fields are non empty and valid
     */
    public boolean isFieldsValid(Context context, String code, String phoneNumber, String countryCodeNew) {
        // The checks run in order and stop at the first failure, each showing one toast: the
        // fields under rootView must be filled, the code must be neither empty nor just "+", the
        // joined code and number must pass isPhoneNumberValid, and then validatePhoneNumber must
        // pass with the given country code. The first check looks at all of rootView, not only the
        // fields passed in.
        if (ValidateFieldsUtil.isLyaoutFieldsFilled(context, rootView, null)) {
            if (code.equals("+") || code.isEmpty()) {
                Toast.makeText(context, "Please choose the right Country", Toast.LENGTH_SHORT).show();
            } else {
                if (StringUtility.isPhoneNumberValid(code + phoneNumber)) {
                    if (StringUtility.validatePhoneNumber(countryCodeNew, code, phoneNumber)) {
                        return true;
                    }

                }
                // Reached when either phone check fails.
                Toast.makeText(context, "Please enter a valid phone number", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, "Please fill all fields first", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public void setActionBarTitle(String title) {
        // The class name goes to the superclass, then the visible title text is overwritten with
        // the given title.
        super.setActionBarTitle(getClass().getSimpleName());
        ((TextView) findViewById(R.id.titleText)).setText(title);


        Button rightButton = (Button) findViewById(R.id.rightButton);
        rightButton.setBackgroundResource(R.drawable.forward_arrow_icon);

        Button leftButton = (Button) findViewById(R.id.leftButton);
        leftButton.setBackgroundResource(R.drawable.cross_top_icon);
    }

    @Override
    public void rightButtonEvent(View view) {
        String phoneNumberStr = phoneNumber.getText().toString();
        String codeStr = code.getText().toString();

        // The country comes from the typed code, not from the spinner, so a code edited after a
        // country was chosen wins.
        countryCode = DeviceInfoUtil.getTopCountryCode(this, codeStr);

        formattedNumber = StringUtility.formatPhoneNumber(countryCode, codeStr, phoneNumberStr);

        String NewNumber = phoneNumberNew.getText().toString();
        String newNumberCode = codeNew.getText().toString();
        countryCodeNew = DeviceInfoUtil.getTopCountryCode(this, newNumberCode);

        formattedNumberNew = StringUtility.formatPhoneNumber(countryCodeNew, newNumberCode, NewNumber);

        // && stops at the first invalid number, so at most one error toast appears, and the old
        // number is checked first.
        if (isFieldsValid(ChangeNumberNewActivity.this, codeStr, phoneNumberStr, countryCode) && isFieldsValid(ChangeNumberNewActivity.this, newNumberCode, NewNumber, countryCodeNew)) {
            AlertDialogAndNotificationUtility.showConfirmationDialog(this,
                    formattedNumberNew + "\n\n" + getString(R.string.VERIFY_NUMBER_CONFIRMATION),
                    new VerifyOnClickListener(this),
                    getString(R.string.NUMBER_CONFIRMATION));
        }
    }

    /**
     * Both the old-number and the new-number fields are locked while waiting.
     */
    public void showOverlay(String number) {
        // All six inputs stay disabled until completeServerProgress runs, either from a server
        // reply or from the timeout posted below.
        code.setEnabled(false);
        countryList.setEnabled(false);
        phoneNumber.setEnabled(false);
        codeNew.setEnabled(false);
        countryListNew.setEnabled(false);
        phoneNumberNew.setEnabled(false);

        // Each call creates a fresh dialog; hideOverlay only dismisses the one stored last.
        dialog = new ProgressDialog(this);
        // VERIFYING_NUMBER receives the number through its format placeholder.
        String dynamicVerifyingText = String.format(getText(R.string.VERIFYING_NUMBER).toString(), number);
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
     * Shared by both server callbacks and the timeout: it re-enables all six inputs, cancels the
     * pending timeout, then dismisses the dialog.
     */
    public void completeServerProgress() {
        code.setEnabled(true);
        phoneNumber.setEnabled(true);
        countryList.setEnabled(true);
        codeNew.setEnabled(true);
        phoneNumberNew.setEnabled(true);
        countryListNew.setEnabled(true);
        if (handler != null) {
            // Passing null removes every callback and message on this handler, and the timeout is
            // the only one posted to it.
            handler.removeCallbacksAndMessages(null);
        }
        hideOverlay();
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object data) {
        completeServerProgress();

        // The result data is forwarded as text, and a null result becomes an empty string.
        String phoneNumberEnteredSucess = data != null ? data.toString() : "";

        // ChangeNumberPinActivity reads these four keys back; CODE and PHONE_NUMBER are the raw
        // new-number field values, without a "+".
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("NUMBER", phoneNumberEnteredSucess);
        hashMap.put("CODE", codeNew.getText().toString());
        hashMap.put("COUNTRY", countryListNew.getSelectedItem().toString());
        hashMap.put("PHONE_NUMBER", phoneNumberNew.getText().toString());


        // Opens ChangeNumberPinActivity with the map through the launch utility.
        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(
                ChangeNumberNewActivity.this,
                ChangeNumberPinActivity.class,
                hashMap,
                ApplicationStateManagementUtility.START_ANIMATION);

    }

    @Override
    public void onFailureResult(ErrorCode code, Object data) {
        // The form is unlocked before the failure dialog appears.
        super.onFailureResult(code, data);
        completeServerProgress();
        RenvetoManager.showFailureDialog(ChangeNumberNewActivity.this, code);
    }

    @Override
    protected void onDestroy() {
        // Clearing the timeout keeps its runnable from touching the views or the dialog after the
        // activity is destroyed.
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        hideOverlay();
    }


    /**
     * Handles the confirmation dialog's buttons and passes the stored callback on to
     * VerifyPhoneBAL.
     */
    private class VerifyOnClickListener implements DialogInterface.OnClickListener {

        private HandleServerResponse handleServerResponse;

        VerifyOnClickListener(HandleServerResponse handleServerResponse) {
            this.handleServerResponse = handleServerResponse;
        }

        @Override
        public void onClick(DialogInterface dialog, int button) {
            switch (button) {

                case DialogInterface.BUTTON_POSITIVE:


                    String newPhone = phoneNumberNew.getText().toString();
                    String newCode = codeNew.getText().toString();

                    // Compared without any "+": code "44" and number "2071234567" give
                    // "442071234567", which matches a stored "+442071234567" once its "+" is
                    // removed.
                    String enteredOldPhonNumer = code.getText().toString()
                            + phoneNumber.getText().toString();
                    String oldPrevNumber = ApplicationStateData.getInstance().getLogin().getPhoneNumber();
                    // Connectivity is checked first, then the old-number match, and the request is
                    // posted only when both pass.
                    if (!RenvetoManager.isConnected(ChangeNumberNewActivity.this)) {
                        AlertDialogAndNotificationUtility.showOKDialog(ChangeNumberNewActivity.this, getString(R.string.no_networ_try_again));
                    } else if (!enteredOldPhonNumer.equals(oldPrevNumber.replace("+", ""))) {
                        AlertDialogAndNotificationUtility.showOKDialog(ChangeNumberNewActivity.this, getString(R.string.number_not_matched));
                    } else {
                        // The overlay shows the formatted number from rightButtonEvent, while the
                        // request sends the raw fields as "+" + code + number.
                        showOverlay(formattedNumberNew);
                        new VerifyPhoneBAL(ChangeNumberNewActivity.this, handleServerResponse)
                                .postServerRequest("+" + newCode + newPhone);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //Do Nothing
                    break;
            }
        }
    }
}
