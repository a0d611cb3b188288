// Stand-in for the Facebook SDK's login button (no Facebook app or servers here): a click signs in the identity a setting names.
package com.facebook.login.widget;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class LoginButton extends Button {
    private static final long DAY = 24L * 3600 * 1000;
    private List<String> readPermissions = new ArrayList<>();
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A click here signs in at once with no login screen, unlike the real button, which opens
        // Facebook's login flow.
        super.setOnClickListener(v -> logIn());
    }

    public void setReadPermissions(List<String> permissions) {
        readPermissions = new ArrayList<>(permissions);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callbackManager argument is ignored in this stub. The real SDK delivers the login
        // result through it, via onActivityResult.
        this.callback = callback;
    }

    /** Signs in the identity that system property "standin.facebook.id" names (name, email, picture: see
     *  GraphRequest); with none set the login counts as cancelled; email is declined when the identity has none. */
    private void logIn() {
        String id = System.getProperty("standin.facebook.id");
        if (id == null || id.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (callback != null) callback.onCancel();
            });
            return;
        }
        Set<String> granted = new HashSet<>(), declined = new HashSet<>();
        granted.add("public_profile");
        for (String p : readPermissions)
            (p.equals("email") && System.getProperty("standin.facebook.email") == null ? declined : granted).add(p);
        long now = System.currentTimeMillis();
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), applicationId(), id, granted, declined,
                new Date(now + 60 * DAY), new Date(now), new Date(now + 90 * DAY));
        AccessToken.setCurrentAccessToken(token);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) callback.onSuccess(new LoginResult(token));
        });
    }

    private String applicationId() {
        try {
            Bundle meta = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : meta.getString("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
