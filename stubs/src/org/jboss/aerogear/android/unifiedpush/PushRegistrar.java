// Stand-in for AeroGear UnifiedPush's registrar (no FCM or push server here): checks the config, keeps a device token and the alias.
package org.jboss.aerogear.android.unifiedpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.jboss.aerogear.android.core.Callback;

import java.util.UUID;

public final class PushRegistrar {
    private final String pushServerUrl, senderId, variantId, secret, alias;

    public PushRegistrar(String pushServerUrl, String senderId, String variantId, String secret, String alias) {
        this.pushServerUrl = pushServerUrl;
        this.senderId = senderId;
        this.variantId = variantId;
        this.secret = secret;
        this.alias = alias;
    }

    /** The token is made once and kept with the alias and variant in SharedPreferences "standin_push". */
    public void register(Context context, Callback<Void> callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (pushServerUrl == null || senderId == null || variantId == null || secret == null) {
            main.post(() -> callback.onFailure(new IllegalStateException("push configuration is incomplete")));
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("standin_push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) token = UUID.randomUUID().toString();
        prefs.edit().putString("token", token).putString("alias", alias).putString("variant", variantId).commit();
        main.post(() -> callback.onSuccess(null));
    }
}
