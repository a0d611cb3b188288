/*
 * Sends a reaction to a post and relays the reply to the handler given at construction, with
 * status "000" as success and any other as an ErrorCode through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

public class PostReactBAL extends BaseBAL{

    /**
     * Not final: each request overwrites this class-wide value with the reaction, so every
     * instance reads the most recent reaction sent by any of them.
     */
    public static Object userData="PostReactBAL";
    private String TAG = PostReactBAL.class.getCanonicalName();

    private HandleServerResponse handleServerResponse;
    public PostReactBAL(Context context, HandleServerResponse serverResponseHandler) {
        super(context, serverResponseHandler);
        this.handleServerResponse=serverResponseHandler;
    }

    @Override
    public void postServerRequest(Object... params) {
        // Both params go through String.valueOf, so a null becomes the text "null" rather than a
        // null value.
        String postId = String.valueOf(params[0]);
        String reaction = String.valueOf(params[1]);
        userData = reaction;
        postingAPIImpl.reactToPost(RequestBAL.getPostReactRequest(postId, reaction, userData), this);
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
