/*
 * Adapts a Graph API request callback to a simpler listener that receives a FacebookUser. The
 * constructor builds a single GraphRequest.Callback, which getCallback hands out for the caller to
 * attach to a request. When a reply carries a JSON object, jsonToUser pulls out the picture URL,
 * name, id, email and granted permissions and passes the result to the listener.
 */
package com.synozo.android.facebook;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns the Graph /me reply of FaceBookUserRequest into a FacebookUser for the screen that asked.
 * A reply without a user object (an error) reaches no one.
 */
public class GetUserCallback {

    public interface IGetUserResponse {
        void onCompleted(FacebookUser user);
    }

    private final IGetUserResponse getUserResponse;
    private final GraphRequest.Callback callback;

    public GetUserCallback(final IGetUserResponse getUserResponse) {
        this.getUserResponse = getUserResponse;
        callback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                JSONObject user = response.getJSONObject();
                if (user != null) {
                    GetUserCallback.this.getUserResponse.onCompleted(jsonToUser(user));
                }
            }
        };
    }

    public GraphRequest.Callback getCallback() {
        return callback;
    }

    /**
     * Every lookup uses the opt methods, so a missing key yields null or an empty permission list
     * instead of throwing JSONException.
     */
    private static FacebookUser jsonToUser(JSONObject user) {
        JSONObject picture = user.optJSONObject("picture");
        JSONObject pictureData = picture == null ? null : picture.optJSONObject("data");
        StringBuilder granted = new StringBuilder();
        JSONObject permissions = user.optJSONObject("permissions");
        JSONArray list = permissions == null ? null : permissions.optJSONArray("data");
        // Joins the names of permissions whose status is granted. For example, email granted,
        // user_friends declined and public_profile granted give "email,public_profile".
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject permission = list.optJSONObject(i);
            if (permission != null && "granted".equals(permission.optString("status"))) {
                // The comma goes only between entries: one granted permission has no separator,
                // and none gives an empty string.
                if (granted.length() > 0) granted.append(',');
                granted.append(permission.optString("permission"));
            }
        }
        // optString with a null fallback keeps missing fields null instead of empty. The arguments
        // go in the order picture URL, name, id, email, permissions.
        return new FacebookUser(pictureData == null ? null : pictureData.optString("url", null),
                user.optString("name", null), user.optString("id", null), user.optString("email", null),
                granted.toString());
    }
}
