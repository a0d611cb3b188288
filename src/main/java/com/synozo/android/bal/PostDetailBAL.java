/*
 * Requests the details of one post by id through the posting API and relays the reply to the
 * handler given at construction: status "000" as success, and any other status as an ErrorCode
 * carrying the server status and message through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

public class PostDetailBAL extends BaseBAL{

    /**
     * Constant tag handed to the request builder with every detail request.
     */
    public static final Object userData="PostDetailBAL";
    private String TAG = PostDetailBAL.class.getCanonicalName();

    private HandleServerResponse handleServerResponse;
    public PostDetailBAL(Context context, HandleServerResponse serverResponseHandler) {
        super(context, serverResponseHandler);
        this.handleServerResponse=serverResponseHandler;
    }

    @Override
    public void postServerRequest(Object... params) {
        // params[0] must be a String post id or null.
        String postId = (String) params[0];
        postingAPIImpl.getPostDetails(RequestBAL.getPostDetailRequest(postId,  userData), this);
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
