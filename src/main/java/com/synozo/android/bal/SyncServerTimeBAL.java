/*
 * Measures the client-server clock offset: postServerRequest records the send time and sends a
 * time-sync request, and onSuccessResult combines the round-trip delay with the server timestamp.
 * The offset is saved on the current Login, in the local user table and in application state. Only
 * a "000" status that carries a timestamp is acted on. Other statuses end silently, without
 * calling the handler, while transport failures are forwarded.
 */
package com.synozo.android.bal;

import android.content.Context;
import android.util.Base64;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.TimeSyncResponse;
import com.synozo.android.beans.Login;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.LogUtility;

public class SyncServerTimeBAL extends BaseBAL {

	private String TAG = SyncServerTimeBAL.class.getCanonicalName();
	private String username;
	private long delay;
	/**
	 * Send time in milliseconds, set in postServerRequest; the delay is measured from it, so the
	 * request must go out through this instance.
	 */
	private long start;

	public SyncServerTimeBAL(Context context, HandleServerResponse handleServerResponse) {
		super(context, handleServerResponse);
	}

	@Override
	public void postServerRequest(Object... params) {
		start = System.currentTimeMillis();
		renvetoImp.syncServerTime(RequestBAL.getSyncTimeRequest(), this);
	}

	@Override
	public void onSuccessResult(BaseResponse response, Object userData) {
		delay = System.currentTimeMillis() - start;
		String status = response.getStatus();
		TimeSyncResponse timeSyncResponse = (TimeSyncResponse) response;
		if (status.equals("000") && timeSyncResponse.getTimeStamp() != null) {
			Login login = ApplicationStateData.getInstance().getLogin();
			// The timestamp is Base64 text of a decimal millisecond count, and a non-numeric value
			// makes Long.parseLong throw. Example: sent at 1000, answered at 1400, giving delay
			// 400; with a server value of 5000 the offset is 1400 - (5000 + 200) = -3800.
			long timeStamp = Long.parseLong(new String(Base64.decode(timeSyncResponse.getTimeStamp(), Base64.NO_PADDING)));
			LogUtility.debug(TAG, "delay: " + delay);
			// Offset between local clock and server clock, assuming a symmetric round trip
			Long timeDiff = (System.currentTimeMillis()) - (timeStamp + delay / 2);
			// The encoded timestamp is stored exactly as received, not the decoded number.
			login.setTimeStamp(timeSyncResponse.getTimeStamp());
			login.setTimeDiff(timeDiff);
			DBAdapter.getInstance().insertLocalUser(login);
			ApplicationStateData.getInstance().setTimeDiff(timeDiff);
		}
	}

	@Override
	public void onFailureResult(ErrorCode errorCode, Object userData) {
		handleServerResponse.onFailureResult(errorCode, userData);
	}

}
