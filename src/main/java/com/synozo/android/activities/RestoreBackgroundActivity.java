/*
 * Shown after a restore whose media continues in the background. Its one Next button opens
 * LocalPostingActivity with ACTION_INITIALIZE_APP and finishes this screen, and the action bar
 * shows only the restore title.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.utils.ApplicationStateManagementUtility;

public class RestoreBackgroundActivity  extends QuickActionBarActivity {

    private View btnNext;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.activity_restore_background);
        initViews();
        // setActionBarTitle is called after setContentView because the override looks up its views
        // in the inflated layout.
        setActionBarTitle(getString(R.string.activity_restore_title));

    }


    private void initViews() {

        btnNext = findViewById(R.id.btnNext);

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(RestoreBackgroundActivity.this,
                        LocalPostingActivity.class, null, "ACTION_INITIALIZE_APP", ApplicationStateManagementUtility.DEFAULT_ANIMATION);

                RestoreBackgroundActivity.this.finish();
            }
        });

    }





    /**
     * Results are ignored, and the parent implementation is not called.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Nothing to do
    }


    // Sets the title and hides both action bar buttons
    @Override
    public void setActionBarTitle(String title) {

        TextView textTitle = (TextView) findViewById(com.synozo.android.R.id.titleText);
        textTitle.setText(title);

        View rightButtonParent = findViewById(com.synozo.android.R.id.rightButtonParent);
        rightButtonParent.setVisibility(View.GONE);

        View leftButtonParent = findViewById(com.synozo.android.R.id.leftButtonParent);
        leftButtonParent.setVisibility(View.GONE);
    }
}
