/*
 * Runs the contact upload in the background: on first run it copies the device address book into
 * the local database, then starts a ContactsSyncBAL that posts the unsynced contacts to the server
 * in chunks. The task registers itself as the BAL's response handler, so each chunk's outcome
 * reaches onSuccessResult or onFailureResult, which only log it.
 */
package com.synozo.android.asynctask.impl;

import android.content.Context;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.asynctask.AsyncResult;
import com.synozo.android.asynctask.AsyncServerTask;
import com.synozo.android.bal.ContactsSyncBAL;
import com.synozo.android.beans.RenvetoContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.exceptions.RenvetoException;
import com.synozo.android.exceptions.ServerException;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.LogUtility;

import java.util.List;
import java.util.Map;

public class AsyncContactsSyncTask<T extends Context> extends AsyncServerTask<Context> implements HandleServerResponse
{
    private String TAG = AsyncContactsSyncTask.class.getSimpleName();

    /**
     * This constructor is used to initialize the task.
     * 
     * @param context
     * @param progress
     */
    public AsyncContactsSyncTask(Context context, String progress) {
        super(context, true, false, false, progress);
    }

    @Override
    protected void onBeforeExecute() {
        super.onBeforeExecute();
        LogUtility.debug(TAG, "Fetching local contacts ...");
    }

    @Override
    protected AsyncResult doServerTaskInBackground(Map<String, Object> postParamMap) throws ServerException,
            RenvetoException {

        // The import is skipped once ApplicationStateData reports contacts as synced, which
        // ContactsSyncBAL sets when its last call finds nothing left; later runs then only push
        // contacts the database still holds as unsynced.
        if (!ApplicationStateData.getInstance().isContactsSynced())
        {
            // -1 fetches all records
            LogUtility.error(TAG,
                    " synced list: "
                            + DBAdapter.getInstance()
                                    .getSyncedContactsList(RenvetoContactBean.Status.NORMALISED,
                                            -1).size());

            // Numbers are read from the address book through the task's context and inserted into
            // the database, where ContactsSyncBAL picks them up by status.
            ContactsManagerUtil contactsManagerUtil = new ContactsManagerUtil();
            List<RenvetoContactBean> localAddressBookList = contactsManagerUtil.fetchNumbersList(this.getContext());
            DBAdapter.getInstance(this.getContext()).insertLocalContactsList(localAddressBookList);

            LogUtility.error(TAG,
                    " synced list after insert: "
                            + DBAdapter.getInstance()
                                    .getSyncedContactsList(RenvetoContactBean.Status.NORMALISED,
                                            -1).size());
        }
        // The context goes in as the first parameter so the BAL keeps using it for every chunk;
        // the task returns success right after this call, whatever the chunks later report.
        new ContactsSyncBAL(this.getContext(), this).postServerRequest(this.getContext());

        return new AsyncResult(true);
    }

    @Override
    protected void onServerSuccess(AsyncResult result) {

    }

    @Override
    protected void onServerError(String errorDescription) {
        super.onServerError(errorDescription);

    }

    /**
     * Called once for each chunk that came back with status "000", on the BAL's worker thread,
     * before the next chunk is posted.
     */
    @Override
    public void onSuccessResult(BaseResponse data, Object userData) {
        LogUtility.debug(TAG, "Sync chunk completed successfully");
    }

    @Override
    public void onFailureResult(ErrorCode erroCode, Object userData) {
        LogUtility.debug(TAG, "Sync chunk failed");
    }

}
