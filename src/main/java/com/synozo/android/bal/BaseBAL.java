package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.RenvetoAPIImpl;
import com.renveto.clientapi.RenvetoResponseHandler;
import com.renveto.clientapi.bean.Response;
import com.renveto.posting.clientapi.PostingAPIImpl;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.generic.HandleServerResponse;

/**
 * This class is superclass of all the BAL classes to handle server response and request.
 * 
 */
public abstract class BaseBAL implements RenvetoResponseHandler, HandleServerResponse {

    PostingAPIImpl postingAPIImpl;
    HandleServerResponse handleServerResponse;
    RenvetoAPIImpl renvetoImp;
    protected Context context;

    /**
     * This constructor is used to initialize the BAL and all other classes used inside the BAL.
     */
    BaseBAL(Context context, HandleServerResponse handleServerResponse) {
        this.context = context;
        this.handleServerResponse = handleServerResponse;
        // The servers and environment are read from RenvetoManager once, here. Changes made
        // afterwards only affect BALs constructed later.
        this.renvetoImp = new RenvetoAPIImpl(RenvetoManager.getAuthenticationServer(), "/",
                RenvetoManager.getEnvironment(), context);
        this.postingAPIImpl = new PostingAPIImpl(RenvetoManager.getPostAuthenticationServer(), "/",
                RenvetoManager.getEnvironment(), context);
    }

    /**
     * A response without an error code goes to onSuccessResult even when its body reports a
     * failure status, so each subclass checks the status itself. userData stays null when the
     * response has no user info.
     */
    @Override
    public void onResponseComplete(Response response) {
        Object userData = null;
        if (response.getUserInfo() != null) {
            userData = response.getUserInfo().getUserData();
        }

        if (response.getErrorCode() == null) {
            onSuccessResult(response.getBody(), userData);
        }
        else {
            onFailureResult(response.getErrorCode(), userData);
        }

    }

    /**
     * Abstract method to create the request and post it to the server in all BAL classes.
     * 
     * @param object
     */
    public abstract void postServerRequest(Object... object);

}
