// Stand-in for Google Mobile Ads (the Play services app is not here): no ads are served; start-up is logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {
    public static void initialize(Context context, String applicationId) {
        Log.i("MobileAds", "initialize " + applicationId + ": no ads are served here");
    }
}
