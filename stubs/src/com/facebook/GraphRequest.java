// Stand-in for the Facebook SDK's Graph request (no Facebook servers here): GET /me answers the signed-in identity's fields on the main thread.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken token;
    private final String path;
    private final Bundle parameters;
    private final Callback callback;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.path = graphPath;
        this.parameters = parameters;
        this.callback = callback;
    }

    public void executeAsync() {
        // Unlike the real SDK, which sends the request to Facebook's Graph API off the main
        // thread, this stub builds the answer locally from system properties and runs it on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject json = null;
            try {
                json = me();
            } catch (JSONException ignored) {
            }
            if (callback != null) callback.onCompleted(new GraphResponse(json));
        });
    }

    /** The asked fields of the signed-in identity: system properties "standin.facebook.id", ".name", ".email",
     *  ".picture" (a URL); null for another path or user, or with no valid token. */
    private JSONObject me() throws JSONException {
        // Any path other than /me gets a null JSON object here. The HTTP method passed to the
        // constructor is ignored.
        if (!"/me".equals(path) || token == null || token.isExpired()
                || !token.getUserId().equals(System.getProperty("standin.facebook.id"))) return null;
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> asked = Arrays.asList((fields == null ? "id,name" : fields).split(","));
        JSONObject me = new JSONObject();
        if (asked.contains("id")) me.put("id", token.getUserId());
        if (asked.contains("name")) me.putOpt("name", System.getProperty("standin.facebook.name"));
        if (asked.contains("email") && token.getPermissions().contains("email"))
            me.putOpt("email", System.getProperty("standin.facebook.email"));
        String picture = System.getProperty("standin.facebook.picture");
        if (asked.contains("picture") && picture != null)
            me.put("picture", new JSONObject().put("data", new JSONObject().put("url", picture)));
        if (asked.contains("permissions")) {
            JSONArray data = new JSONArray();
            for (String p : token.getPermissions()) data.put(new JSONObject().put("permission", p).put("status", "granted"));
            for (String p : token.getDeclinedPermissions())
                data.put(new JSONObject().put("permission", p).put("status", "declined"));
            me.put("permissions", new JSONObject().put("data", data));
        }
        return me;
    }
}
