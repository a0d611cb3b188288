/*
 * Sends an asynchronous Graph API GET for the current user, using the access token that is active
 * when the method is called. The response goes to the caller's callback, off the calling thread.
 */
package com.synozo.android.facebook;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

/**
 * wrapper around the facebook user request
 */
public class FaceBookUserRequest {
    private static final String ME_ENDPOINT = "/me";

    public static void makeUserRequest(GraphRequest.Callback callback) {
        Bundle parameters = new Bundle();
        // Only these five fields are requested, so the response carries nothing else about the
        // user.
        parameters.putString("fields", "picture,name,id,email,permissions");
        // The request runs in the background and its result reaches the caller only through the
        // callback.
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                ME_ENDPOINT,
                parameters,
                HttpMethod.GET,
                callback
        ).executeAsync();
    }
}
