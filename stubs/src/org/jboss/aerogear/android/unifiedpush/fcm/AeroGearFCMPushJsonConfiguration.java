// Stand-in for AeroGear UnifiedPush's FCM configuration (no FCM here): read from the push-config JSON in the app's assets.
package org.jboss.aerogear.android.unifiedpush.fcm;

import android.content.Context;

import org.jboss.aerogear.android.unifiedpush.PushRegistrar;
import org.jboss.aerogear.android.unifiedpush.RegistrarManager;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the server URL and the Android sender, variant and secret from the asset. asRegistrar
 * stores, under the name, a PushRegistrar that never contacts the push server, unlike AeroGear's.
 */
public class AeroGearFCMPushJsonConfiguration {
    private final String name;
    private String fileName = "push-config.json", alias, pushServerUrl, senderId, variantId, secret;

    public AeroGearFCMPushJsonConfiguration(String name) {
        this.name = name;
    }

    public AeroGearFCMPushJsonConfiguration setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public AeroGearFCMPushJsonConfiguration setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public AeroGearFCMPushJsonConfiguration loadConfigJson(Context context) {
        try (InputStream in = context.getAssets().open(fileName)) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject android = json.getJSONObject("android");
            pushServerUrl = json.getString("pushServerURL");
            senderId = android.getString("senderID");
            variantId = android.getString("variantID");
            secret = android.getString("variantSecret");
        } catch (Exception e) {
            throw new IllegalStateException("Could not read push configuration " + fileName, e);
        }
        return this;
    }

    public PushRegistrar asRegistrar() {
        PushRegistrar registrar = new PushRegistrar(pushServerUrl, senderId, variantId, secret, alias);
        RegistrarManager.putRegistrar(name, registrar);
        return registrar;
    }
}
