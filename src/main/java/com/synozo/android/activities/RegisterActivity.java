/*
 * Shows the registration screen and keeps the RegisterFragment that is declared in its
 * create_login layout. On creation it shows the production container and hides the development
 * container. Activity results go to the base class first and are then passed to that fragment,
 * because the activity itself does nothing with them. The Facebook user callback and the server
 * response callbacks have empty bodies, so nothing happens in this activity when they fire.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.facebook.FacebookUser;
import com.synozo.android.facebook.GetUserCallback;
import com.synozo.android.generic.HandleServerResponse;

public class RegisterActivity extends AppCompatActivity implements GetUserCallback.IGetUserResponse, HandleServerResponse {
    private static final String TAG = RegisterActivity.class.getCanonicalName();

    private View devContainer, prodContainer;
    private RegisterFragment registerFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // findFragmentById returns null when the layout holds no fragment with that id, so a
        // result is forwarded only when the fragment was found.
        if (registerFragment != null) {
            registerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.create_login);
        initViews();

    }


    private void initViews() {

        devContainer = findViewById(R.id.devContainer);
        prodContainer = findViewById(R.id.prodContainer);
        registerFragment = (RegisterFragment) getSupportFragmentManager().findFragmentById(R.id.registerFragment);

        // The production view is always visible and the development view gone, because nothing in
        // this class switches them.
        prodContainer.setVisibility(View.VISIBLE);
        devContainer.setVisibility(View.GONE);
    }

    @Override
    public void onCompleted(FacebookUser user) {
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object caller) {
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object caller) {
    }

}
