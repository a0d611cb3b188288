/*
 * Queries PowerManager, on API 23 and later only, for whether the device is in idle (Doze) mode
 * each time a broadcast arrives, since older versions lack that call.
 */
package com.synozo.android.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

public class IdleReceiver extends BroadcastReceiver {

	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			manager.isDeviceIdleMode();
		}
	}

}
