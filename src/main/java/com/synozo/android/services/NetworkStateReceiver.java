/*
 * Passes every network change broadcast to ConnectivityUtility.onNetworkChange, unless
 * ApplicationStateData reports that connecting is not allowed, in which case the broadcast is
 * ignored.
 */
package com.synozo.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.ConnectivityUtility;

public class NetworkStateReceiver extends BroadcastReceiver {
    private static final String TAG = "NetworkStateReceiver";

    private static boolean firstConnectWifi = true;
    private static String lastNetworkName = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(ApplicationStateData.getInstance().connectionNotAllowed())return;
        ConnectivityUtility.getInstance().onNetworkChange(context);
    }
}
