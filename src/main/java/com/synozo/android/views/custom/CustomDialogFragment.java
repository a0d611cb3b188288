/*
 * Shows a dialog built from a custom layout with a title, a message and up to three buttons, all
 * set through the fragment's argument Bundle under the public key constants. onCreateView reads
 * those arguments, inflates the layout, connects each button to the matching listener callback and
 * hides any button that has no text. onCreateDialog removes the standard window title so that only
 * the layout's own title appears. A listener has to be supplied through setListener for the
 * buttons to respond; without one, clicks neither notify anyone nor close the dialog.
 */
package com.synozo.android.views.custom;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.synozo.android.R;

public class CustomDialogFragment extends DialogFragment {

    public static final String TITLE = "TITLE";
    public static final String MESSAGE = "MESSAGE";
    public static final String POSITIVE_BUTTON_TEXT = "POSITIVE_BUTTON_TEXT";
    public static final String NEGATIVE_BUTTON_TEXT = "NEGATIVE_BUTTON_TEXT";
    public static final String NEUTRAL_BUTTON_TEXT = "NEUTRAL_BUTTON_TEXT";
    public static final String ALL_CATEGORY_ID = "ALL_CATEGORY_ID";

    private TextView title;
    private String alertTitle;
    private String alertMessage;
    private String positiveButtonText;
    private String negativeButtonText;
    private String neutralButtonText;
    private TextView message;
    private Button positiveButton;
    private Button negativeButton;
    private ImageView backButton;
    private CustomDialogListener mListener;
    private Button neutralButton;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Each key is copied only when present, so an absent key leaves its field as it was (null
        // on a fresh instance), while a key stored with a null value sets the field to null.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            if (bundle.containsKey(TITLE)) {
                alertTitle = bundle.getString(TITLE);
            }
            if (bundle.containsKey(MESSAGE)) {
                alertMessage = bundle.getString(MESSAGE);
            }
            if (bundle.containsKey(POSITIVE_BUTTON_TEXT)) {
                positiveButtonText = bundle.getString(POSITIVE_BUTTON_TEXT);
            }
            if (bundle.containsKey(NEGATIVE_BUTTON_TEXT)) {
                negativeButtonText = bundle.getString(NEGATIVE_BUTTON_TEXT);
            }
            if (bundle.containsKey(NEUTRAL_BUTTON_TEXT)) {
                neutralButtonText = bundle.getString(NEUTRAL_BUTTON_TEXT);
            }
        }

        // attachToRoot is false because the returned view is placed into the dialog by the
        // fragment, not added to the container here.
        View tRootView = inflater.inflate(R.layout.custom_alert_dialog, container, false);
        title = tRootView.findViewById(R.id.tvTitle);
        message = tRootView.findViewById(R.id.tvMessage);
        positiveButton = tRootView.findViewById(R.id.btnPositive);
        negativeButton = tRootView.findViewById(R.id.btnNegative);
        neutralButton = tRootView.findViewById(R.id.btnNeutral);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is called before dismiss, so it still runs while the dialog is
                // showing; with no listener set the click is ignored and the dialog stays open.
                if (mListener != null) {
                    mListener.onPositiveListener(view);
                    CustomDialogFragment.this.dismiss();
                }
            }
        });

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onNegativeListener(view);
                    CustomDialogFragment.this.dismiss();
                }
            }
        });

        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onNeutralListener(view);
                    CustomDialogFragment.this.dismiss();
                }
            }
        });

        // A null title or message leaves whatever text the layout defines for that view.
        if (alertTitle != null) {
            title.setText(alertTitle);
        }

        if (alertMessage != null) {
            message.setText(alertMessage);
        }

        // Buttons without a text are hidden
        if (positiveButtonText != null) {
            positiveButton.setText(positiveButtonText);
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        if (negativeButtonText != null) {
            negativeButton.setText(negativeButtonText);
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        if (neutralButtonText != null) {
            neutralButton.setText(neutralButtonText);
        } else {
            neutralButton.setVisibility(View.GONE);
        }

        return tRootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This has to run before the dialog's content is set, which happens after onCreateDialog
        // returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The listener is kept only in this field and is not stored in the arguments, so a fragment
     * recreated by the system starts with no listener until this is called again.
     */
    public void setListener(CustomDialogListener mListener) {
        this.mListener = mListener;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // Adds nothing beyond the superclass behaviour.
        super.onDismiss(dialog);
    }

    /**
     * Each callback receives the button view that was clicked, and the dialog is dismissed right
     * after the callback returns.
     */
    public interface CustomDialogListener {
        void onPositiveListener(View view);

        void onNegativeListener(View view);

        void onNeutralListener(View view);
    }
}
