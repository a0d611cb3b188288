/*
 * Creates a new post or updates an existing one from eighteen positional parameters, choosing the
 * call by the boolean in params[17], and relays the reply to the handler given at construction.
 * Free-text fields are URL-encoded before the request is built. Status "000" is reported as
 * success; any other status becomes an ErrorCode sent through onFailureResult.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.generic.HandleServerResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class NewPostBAL extends BaseBAL {

    public static final Object userData="NewPostBAL";
    private String TAG = NewPostBAL.class.getCanonicalName();

    private HandleServerResponse handleServerResponse;
    public NewPostBAL(Context context, HandleServerResponse serverResponseHandler) {
        super(context, serverResponseHandler);
        this.handleServerResponse=serverResponseHandler;
    }

    @Override
    public void postServerRequest(Object... params) {
        String categoryId = (String) params[0];
        List<String> tags = (List<String>) params[1];
        String title = (String) params[2];
        String desc = (String) params[3];
        // Slots 4 to 8 are unboxed directly, so each must be a non-null Double; a null there
        // throws before any request is sent.
        double latitude = (Double) params[4];
        double longitude = (Double) params[5];
        double searchRadius = (Double) params[6];
        double startPrice = (Double) params[7];
        double endPrice = (Double) params[8];
        String location = (String) params[9];
        String city = (String) params[10];
        String country = (String) params[11];
        String postalCode = (String) params[12];
        String phoneNumber = (String) params[13];
        String postId = (String) params[14];
        // Expiry may be any object or null; it is sent in its string form, so a Long 1700 becomes
        // "1700".
        Object expiryDate = params[15];
        try {
            // Each value is encoded on its own; a null value is passed on as null and the
            // others are still encoded.
            title = encodeValue(title);
            desc = encodeValue(desc);
            location = encodeValue(location);
            city = encodeValue(city);
            country = encodeValue(country);
        }catch (Exception ex){

        }
        String expiry = expiryDate == null?null:String.valueOf(expiryDate);
        // alertFlag may be null because it stays boxed, but params[17] is unboxed and must not be
        // null.
        Boolean alertFlag = (Boolean) params[16];
        boolean isUpdate = (Boolean) params[17];
        // An update sends the post id but neither prices nor expiry; a new post sends prices and
        // expiry but no post id.
        if(isUpdate){
            postingAPIImpl.updatePost(RequestBAL.getUpdatedPostRequest(postId,categoryId, tags, title, desc,latitude, longitude, searchRadius, location, city,
                    country, postalCode,phoneNumber, alertFlag, userData), this);
        }else {
            postingAPIImpl.addNewPost(RequestBAL.getNewPostRequest(categoryId, tags, title, desc, latitude, longitude, searchRadius,
                    endPrice, startPrice, location, city, country, postalCode, phoneNumber, expiry,alertFlag, userData), this);
        }
    }

    /**
     * Uses UTF-8, so "a b&c" becomes "a+b%26c".
     */
    private String encodeValue(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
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
