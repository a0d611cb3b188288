/*
 * Requests the category list for a last sync time through the posting API, and on status "000"
 * passes the reply to RenvetoManager.saveCategoryList before notifying the handler. Both callbacks
 * skip the handler when it is null, so with a null handler a successful list is still saved and
 * nothing else happens. Other statuses become an ErrorCode sent through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.posting.clientapi.beans.response.CategoryListResponse;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.generic.HandleServerResponse;

/**
 * Fetches the category list under a category id and caches it through RenvetoManager.
 */
public class PostCategoryBAL extends BaseBAL {

    public static final Object userData="PostCategoryBAL";
    private String TAG = PostCategoryBAL.class.getCanonicalName();

    private HandleServerResponse handleServerResponse;
    public PostCategoryBAL(Context context, HandleServerResponse serverResponseHandler) {
        super(context, serverResponseHandler);
        this.handleServerResponse=serverResponseHandler;
    }

    @Override
    public void postServerRequest(Object... params) {
        // params[0] must be a Long or null; it is passed on as is.
        Long lastSyncTime = (Long) params[0];
        postingAPIImpl.getCategories(RequestBAL.getPostCategoryListRequest(lastSyncTime, userData), this);
    }

    @Override
    public void onSuccessResult(BaseResponse arg0, Object data) {
        String statusCode = arg0.getStatus();
        if(statusCode.equals("000")) {
            // The reply is cast to CategoryListResponse and saved before the handler is notified.
            RenvetoManager.saveCategoryList((CategoryListResponse) arg0);
            if(null != handleServerResponse){
                handleServerResponse.onSuccessResult(arg0, data);
            }
        }else{
            ErrorCode error = new ErrorCode(arg0.getStatus(),"Error",arg0.getMessage());
            onFailureResult(error,data);
        }
    }

    @Override
    public void onFailureResult(ErrorCode arg0, Object data) {
        if(null != handleServerResponse){
            handleServerResponse.onFailureResult(arg0, data);
        }
    }

}
