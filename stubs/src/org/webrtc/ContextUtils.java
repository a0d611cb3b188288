// Stand-in for WebRTC's ContextUtils (part of WebRTC's Android library, which can't load on this JVM): the application context it was given.
package org.webrtc;

import android.content.Context;

public class ContextUtils {
    private static Context applicationContext;

    public static void initialize(Context context) {
        applicationContext = context;
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }
}
