// Stand-in for AeroGear UnifiedPush's registrar manager (no FCM here): keeps registrars; notifyHandlers hands a push to the handler.
package org.jboss.aerogear.android.unifiedpush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.jboss.aerogear.android.unifiedpush.fcm.AeroGearFCMPushJsonConfiguration;

import java.util.HashMap;
import java.util.Map;

public final class RegistrarManager {
    private static final Map<String, PushRegistrar> registrars = new HashMap<>();

    public static <T extends AeroGearFCMPushJsonConfiguration> T config(String name, Class<T> type) {
        return type.cast(new AeroGearFCMPushJsonConfiguration(name));
    }

    public static synchronized PushRegistrar getRegistrar(String name) {
        return registrars.get(name);
    }

    public static synchronized void putRegistrar(String name, PushRegistrar registrar) {
        registrars.put(name, registrar);
    }

    /** A push message from a test or the start reaches the handler class that the manifest names in the
     *  application meta-data "DEFAULT_MESSAGE_HANDLER_KEY", as FCM would deliver it. */
    public static void notifyHandlers(Context context, Bundle message)
            throws PackageManager.NameNotFoundException, ReflectiveOperationException {
        Bundle meta = context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String handler = meta == null ? null : meta.getString("DEFAULT_MESSAGE_HANDLER_KEY");
        if (handler == null) throw new ClassNotFoundException("no DEFAULT_MESSAGE_HANDLER_KEY meta-data in the manifest");
        ((MessageHandler) Class.forName(handler).getConstructor().newInstance()).onMessage(context, message);
    }
}
