/*
 * Shows a settings row with a backup button and a progress area, and switches between the two
 * depending on whether a backup or a restore is running. onCreateView inflates the custom layout,
 * keeps its views in fields and picks the initial state from ApplicationStateData and DBAdapter.
 * Button clicks are passed to a listener supplied through setExternalListener, but only after a
 * connectivity check. The public progress methods change those same view fields, so they assume
 * onCreateView has already run, and startProgress fills the label and percentage from
 * BackupService's static size counters.
 */
package com.synozo.android.activities;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.services.BackupService;
import com.synozo.android.utils.LogUtility;

public class RenvetoBackupPreference extends Preference {
    private TextView descriptionText;

    private int backgroundColor;

    private int color;

    private View backupButton;

    private ProgressBar mProgressBar;

    private View mProgressBarParent;

    private TextView mProgressBarLabel;

    private String lastLabel;

    private int lastReqMax;

    private int lastReqProgress;

    private CharSequence mTitle;

    /**
     * Optional listener set by setExternalListener; the button click is forwarded to it with this
     * preference as the argument.
     */
    private OnPreferenceClickListener mExternalListener;

    public RenvetoBackupPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RenvetoBackupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RenvetoBackupPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        final LayoutInflater layoutInflater =
                (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

        View view = layoutInflater.inflate(R.layout.pref_backup_layout, null);


        descriptionText = (TextView) view.findViewById(R.id.tvLastBackup);
        // The summary is copied into the view once, when the view is created.
        descriptionText.setText(getSummary());

        backupButton = view.findViewById(R.id.btnBackup);
        backupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                LogUtility.error("RenvetoBackupPreference", "button clicked");
                // Clicks do nothing further unless RenvetoManager.isConnectedNotification returns
                // true for this context.
                if (!RenvetoManager.isConnectedNotification(getContext())) {
                    return;
                }


                if (mExternalListener != null) {
                    mExternalListener.onPreferenceClick(RenvetoBackupPreference.this);
                }
            }
        });

        mProgressBarParent = view.findViewById(R.id.progresbarParent);

        mProgressBar = (ProgressBar) view.findViewById(R.id.preference_progress_bar);
        mProgressBarLabel = (TextView) view.findViewById(R.id.tvProgressLabel);
        // The range is fixed at 0..100 because startProgress sets a whole percentage rather than a
        // byte count.
        mProgressBar.setMax(100);

        // A running backup takes precedence over a running restore, and only when neither is
        // running is the button shown instead of the progress area.
        if (ApplicationStateData.getInstance().isBackupInProgress()) {
            mProgressBarParent.setVisibility(View.VISIBLE);
            backupButton.setVisibility(View.GONE);
            startProgress();
        } else if (DBAdapter.getInstance().isRestoreServiceRunning()) {
            mProgressBarParent.setVisibility(View.VISIBLE);
            // The restore case has no byte counts to show here, so the bar spins indeterminately
            // under the restore title.
            mProgressBar.setIndeterminate(true);
            mProgressBarLabel.setText(getContext().getString(R.string.restore_notification_title));
            backupButton.setVisibility(View.GONE);
        } else {
            mProgressBarParent.setVisibility(View.GONE);
            backupButton.setVisibility(View.VISIBLE);
        }

        return view;
    }

    public void setExternalListener(OnPreferenceClickListener mExternalListener) {
        this.mExternalListener = mExternalListener;
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
    }

    public void startProgress() {
        long size = BackupService.getUpdatedSize();
        long totalSize = BackupService.getFileSize();
        // Gives a truncated percentage, e.g. size 25 and totalSize 200 give 0.125 * 100 = 12.5,
        // cast to 12; with totalSize 0 the division yields NaN or infinity, and the branch below
        // switches to indeterminate mode for that case.
        int progress = (int) (((double) size / (double) totalSize) * 100);
        String label = "";
        if (totalSize > 0) {
            // The chosen format receives the uploaded size text, the total size text and the
            // percentage, in that order, and the string depends on whether BackupService reports a
            // backup or a restore.
            label = String.format((BackupService.isBackup()) ? getContext().getString(R.string.backup_upload_progress) : getContext().getString(R.string.backup_restore_progress), RenvetoManager.getFileSizeText(size), RenvetoManager.getFileSizeText(totalSize), progress);
            mProgressBar.setIndeterminate(false);
        } else {
            mProgressBar.setIndeterminate(true);

            label = (BackupService.isBackup()) ? getContext().getString(R.string.preparing_backup) : getContext().getString(R.string.restoring_chat_messages);
        }

        mProgressBarLabel.setText(label);
        mProgressBar.setProgress(progress);
    }

    /**
     * Puts the row into its spinning "preparing backup" state, for use before any sizes are known.
     */
    public void startBackupProgress() {
        backupButton.setVisibility(View.GONE);
        mProgressBarParent.setVisibility(View.VISIBLE);
        mProgressBar.setIndeterminate(true);
        mProgressBarLabel.setText(getContext().getString(R.string.preparing_backup));
    }


    //Sets the current progress to the specified value.
    public void setProgress(int progress) {
        if (mProgressBar != null)
            mProgressBar.setProgress(progress);
    }


    /**
     * Saves the current progress first because setMax(0) clamps progress to 0, then restores it
     * against the new maximum, where ProgressBar clamps it again if it exceeds max.
     */
    public void setMax(int max) {
        if (mProgressBar != null) {
            int current = mProgressBar.getProgress();
            mProgressBar.setMax(0);
            mProgressBar.setMax(max);
            mProgressBar.setProgress(current);
        }

    }

    //stop progress bar and hide it
    public void finishProgress() {

        // Does nothing if the view has not been created yet.
        if (mProgressBarParent != null) {
            mProgressBarParent.setVisibility(View.GONE);
            backupButton.setVisibility(View.VISIBLE);
        }
    }

    public void restoringBackup() {

        // Leaves the label text as it was and only switches to the spinning bar.
        if (mProgressBarParent != null) {
            mProgressBarParent.setVisibility(View.VISIBLE);
            mProgressBar.setIndeterminate(true);
            backupButton.setVisibility(View.GONE);
        }
    }
}
