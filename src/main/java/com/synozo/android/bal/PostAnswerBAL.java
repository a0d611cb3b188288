/*
 * Sends an answer text for a post, with a timestamp, through the posting API and relays the reply
 * to the handler given at construction: status "000" as success, and any other status as an
 * ErrorCode through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

import java.util.Date;

public class PostAnswerBAL extends BaseBAL{

    /**
     * Constant tag handed to the request builder with every answer.
     */
    public static final Object userData="PostAnswerBAL";
    private String TAG = PostAnswerBAL.class.getCanonicalName();

    private HandleServerResponse handleServerResponse;
    public PostAnswerBAL(Context context, HandleServerResponse serverResponseHandler) {
        super(context, serverResponseHandler);
        this.handleServerResponse=serverResponseHandler;
    }

    @Override
    public void postServerRequest(Object... params) {
        // params must be a post id String, an answer String and a java.util.Date, in that order; a
        // value of another type fails the cast before anything is sent.
        String postId = (String) params[0];
        String response = (String) params[1];
        Date timeStamp = (Date) params[2];
        postingAPIImpl.postAnswer(RequestBAL.getPostAnswerRequest(postId, response,timeStamp, userData), this);
    }

    @Override
    public void onSuccessResult(BaseResponse arg0, Object data) {
        String statusCode = arg0.getStatus();
        if(statusCode.equals("000")) {
            handleServerResponse.onSuccessResult(arg0, data);
        }else{
            ErrorCode error = new ErrorCode(arg0.getStatus(),"Error",arg0.getMessage());
            onFailureResult(error,data);
        }
    }

    @Override
    public void onFailureResult(ErrorCode arg0, Object data) {
        handleServerResponse.onFailureResult(arg0, data);
    }

}
