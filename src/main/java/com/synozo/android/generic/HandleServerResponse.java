package com.synozo.android.generic;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;

/**
 * The activity which initiates the request to the server should implement this interface if it wants to receive results in the context of activity
 */
public interface HandleServerResponse {

	/**
	 * The successful Bean result in the context of an activity (e.g. Login, Logout)
	 * @param baseResponse
	 * The returned bean depending on the type of request (Must be coded which specifically converts this bean to an appropriate bean)
	 * @param customData
	 * The custom data, sent in the request (for e.g. to remember the object, from which request was fired)
	 */
	void onSuccessResult(BaseResponse baseResponse, Object customData);
	/**
	 * Failure result in the context of an activity (e.g. Login, Logout)
	 * @param errorCode
	 * The error bean containing exception information
	 * @param customData
	 * The custom data, sent in the request (for e.g. to remember the object, from which request was fired)
	 */
	void onFailureResult(ErrorCode errorCode, Object customData);

}
