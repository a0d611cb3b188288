/*
 * Runs the PIN-verification screen: it binds the views, writes the phone number into the
 * instruction text, and on a verify tap checks that a code was typed, shows a blocking
 * ProgressDialog, disables input and posts the code through VerifyPinBAL. The dialog closes itself
 * after 3000 ms via a Handler, and hideOverlay then calls completeServerProgress, which clears the
 * code field and re-enables it, whether or not the server has answered. The Context is held
 * through a WeakReference, and the overlay methods read it back with get().
 */
package com.synozo.android.views.holders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synozo.android.R;
import com.synozo.android.bal.VerifyPinBAL;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ValidateFieldsUtil;

import java.lang.ref.WeakReference;

public class VerifyPinActivityHolder {

    private ViewGroup mainLayout;
    private EditText code;
    private Button verifyBtn;
    private ProgressBar progressBar;
    private TextView resendLink;
    private TextView verifyInstruction;
    private ProgressDialog dialog;
    private TextView viewPinCode;
    private WeakReference<Context> mContext;
    private String phoneNumber;
    private RelativeLayout relativelayoutProgress;

    /**
     * phoneNumber is assigned before setViews because setViews formats it into the instruction
     * text.
     */
    public VerifyPinActivityHolder(Activity activity, String number) {
        mContext = new WeakReference<Context>(activity);
        phoneNumber = number;
        setViews(activity);
    }

    public void setViewPinCode(String pinCode) {
        viewPinCode.setText(pinCode);
    }

    public void setViews(final Activity activity) {
        mainLayout = (ViewGroup) activity.findViewById(R.id.mainLayout);
        code = (EditText) activity.findViewById(R.id.pincode);
        viewPinCode = (TextView) activity.findViewById(R.id.viewpincode);
        verifyBtn = (Button) activity.findViewById(R.id.verifyBtn);
        progressBar = (ProgressBar) activity.findViewById(R.id.progressBar);
        resendLink = (TextView) activity.findViewById(R.id.verifyPinResendLink);
        verifyInstruction = (TextView) activity.findViewById(R.id.verifyInstruction);
        relativelayoutProgress = (RelativeLayout) activity.findViewById(R.id.relativelayout_progress);

        // The number is inserted with String.format into the verify_instruction resource, so that
        // string's placeholder must match a String argument.
        verifyInstruction.setText(String.format(activity.getString(R.string.verify_instruction), phoneNumber));
        code.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * The handler is not stored in a field; the click listener captures the parameter directly and
     * gives it to each new VerifyPinBAL.
     */
    public void setListeners(final Context context, HandleServerResponse handleServerResponse) {

        verifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFieldsValid(context)) {
                    // Both showOverlay and initializeServerProgress hide the verify button; the
                    // dialog also blocks touches outside it until it closes.
                    showOverlay();
                    initializeServerProgress();
                    // The code is sent as typed without trimming, while isFieldsValid checks the
                    // trimmed text, so " 1234" passes and is sent with its leading space.
                    String verifyPinCode = code.getText().toString();
                    VerifyPinBAL verifyPinBAL = new VerifyPinBAL(context,
                            handleServerResponse);
                    verifyPinBAL.postServerRequest(verifyPinCode);
                }
            }
        });
        resendLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * True only if the layout fill check passes and the trimmed code is not empty; every false
     * result shows the same fixed toast text.
     */
    public boolean isFieldsValid(Context context) {
        boolean isValid = false;
        if (ValidateFieldsUtil.isLyaoutFieldsFilled(context, mainLayout, null)) {
            if (!code.getText().toString().trim().isEmpty()) {
                isValid = true;
            }
        }
        if (!(isValid)) {
            Toast.makeText(context, "Please enter the code", Toast.LENGTH_SHORT).show();
        }
        return isValid;
    }

    /**
     * Only hides the button and disables the field; the progress bar is left as it is, while
     * completeServerProgress hides it.
     */
    public void initializeServerProgress() {
        verifyBtn.setVisibility(View.GONE);
        code.setEnabled(false);
    }

    /**
     * Clears the entered code, so after each attempt the user has to type the PIN again.
     */
    public void completeServerProgress() {
        progressBar.setVisibility(View.GONE);
        verifyBtn.setVisibility(View.VISIBLE);
        code.setText("");
        code.setEnabled(true);
    }

    public ViewGroup getMainLayout() {
        return mainLayout;
    }

    public void setMainLayout(ViewGroup mainLayout) {
        this.mainLayout = mainLayout;
    }

    public EditText getCode() {
        return code;
    }

    public void setCode(EditText code) {
        this.code = code;
    }

    public Button getVerifyBtn() {
        return verifyBtn;
    }

    public void setVerifyBtn(Button verifyBtn) {
        this.verifyBtn = verifyBtn;
    }

    /**
     * Returns the same verifyBtn as getVerifyBtn; both setter pairs write the one field.
     */
    public Button getSignupBtn() {
        return verifyBtn;
    }

    public void setSignupBtn(Button verifyBtn) {
        this.verifyBtn = verifyBtn;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Reads the context with mContext.get() and uses it directly, so it relies on the Activity
     * still being reachable. new Handler() binds to the calling thread's Looper, which is the UI
     * thread when this runs from the click listener; 3000 ms later it calls hideOverlay.
     */
    public void showOverlay() {
        verifyBtn.setVisibility(View.GONE);
        dialog = new ProgressDialog(mContext.get());
        dialog.setMessage(mContext.get().getText(
                R.string.VERIFYING_PINCODE).toString());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideOverlay();
            }
        }, 3000);


    }

    /**
     * Dismisses only a dialog that is still showing, but completeServerProgress runs on every
     * call, so each extra call clears the code field again.
     */
    public void hideOverlay() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        completeServerProgress();
    }

}
