/*
 * Builds a post search from thirteen positional parameters, sends it through the posting API with
 * this object as the callback, and relays the reply to the handler given at construction. Status
 * "000" is reported as success; any other status is wrapped in an ErrorCode and reported through
 * onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.Request;
import com.renveto.posting.clientapi.beans.request.FindPostRequest;
import com.synozo.android.generic.HandleServerResponse;

import java.net.URLEncoder;
import java.util.List;

public class FindPostBAL extends BaseBAL{

    /**
     * Constant tag handed to the request builder with every search.
     */
    public static final Object userData="FindPostBAL";
    private String TAG = FindPostBAL.class.getCanonicalName();

    private HandleServerResponse handleServerResponse;
    public FindPostBAL(Context context, HandleServerResponse serverResponseHandler) {
        super(context, serverResponseHandler);
        this.handleServerResponse=serverResponseHandler;
    }

    @Override
    public void postServerRequest(Object... params) {
        // params needs at least 13 slots; index 11 holds the search scope and index 12 the cursor,
        // so they are read out of order.
        List<String> tags = (List<String>) params[0];
        String searchText = params[1] == null ? null : String.valueOf(params[1]);
        try {
            // A null text makes URLEncoder throw and the empty catch keeps it null; otherwise
            // UTF-8 encoding turns "red bike" into "red+bike".
            searchText = URLEncoder.encode(searchText, "UTF-8");
        } catch (Exception ex) {
        }
        FindPostRequest.SortOrder sortOrder = params[2] == null ? null : (FindPostRequest.SortOrder) params[2];
        // Each numeric slot must be null or a Double, since an Integer fails the cast; null is
        // sent as 0.0, so an absent radius or price reads as 0.0.
        double latitude = (params[3] != null) ? (Double) params[3] : 0.0;
        double longitude = (params[4] != null) ? (Double) params[4] : 0.0;
        double searchRadius = (params[5] != null) ? (Double) params[5] : 0.0;
        double startPrice = (params[6] != null) ? (Double) params[6] : 0.0;
        double endPrice = (params[7] != null) ? (Double) params[7] : 0.0;
        double categoryId = (params[8] != null) ? (Double) params[8] : 0.0;
        String categoryName = (params[9] != null)?String.valueOf(params[9]): null;
        // A missing group id is sent as an empty string, while category name, cursor, sort order
        // and scope stay null.
        String groupId = params[10] == null?"":String.valueOf(params[10]);
        String cursor = params[12] == null?null:String.valueOf(params[12]);
        FindPostRequest.SearchScope searchScope = params[11] == null ? null : (FindPostRequest.SearchScope) params[11];
        Request findPostRequest = RequestBAL.getPostFindRequest(tags, searchText, sortOrder,latitude, longitude, searchRadius,
                startPrice, endPrice, categoryId, categoryName, groupId, searchScope, userData, cursor);
        postingAPIImpl.findPosts(findPostRequest, this);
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
