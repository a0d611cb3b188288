// Stand-in for the Facebook SDK's Graph response (the Facebook servers are not here).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject json;

    GraphResponse(JSONObject json) {
        this.json = json;
    }

    /** Null when the request failed (no valid token, or a path other than /me). */
    public JSONObject getJSONObject() {
        return json;
    }
}
