/*
 * Uploads locally stored contacts to the server in chunks and records which of them belong to
 * server users. postServerRequest reads up to CHUNK_SIZE unsynced normalised and un-normalised
 * contacts from the database and posts them; each successful reply is handled on a new thread that
 * stores the matches, marks the chunk synced, notifies the handler and calls postServerRequest
 * again. The loop ends when both lists come back empty, which sets the contacts-synced flag and
 * starts ContactObserverService, or when a reply fails.
 */
package com.synozo.android.bal;

import android.content.Context;

import com.renveto.clientapi.bean.AddressBookInfoResponse;
import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.RenvetoContact;
import com.renveto.clientapi.bean.Request;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.services.ContactObserverService;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ListUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsSyncBAL extends BaseBAL {

    private String TAG = ContactsSyncBAL.class.getSimpleName();
    /**
     * Separate from the base class's context; set by the first postServerRequest call and kept for
     * the repeat calls, which pass no parameters.
     */
    private Context context;

    /**
     * Limit per status, so one request carries up to 200 contacts; for example 250 normalised and
     * 30 un-normalised contacts go out as 100+30, then 100, then 50, and the fourth call finds
     * both lists empty and finishes.
     */
    private static final int CHUNK_SIZE = 100;
    private List<RenvetoContactBean> normalisedList;
    private List<RenvetoContactBean> unNormalisedList;

    public ContactsSyncBAL(Context context, HandleServerResponse handleServerResponse) {
        super(context, handleServerResponse);
    }

    @Override
    public void postServerRequest(Object... params) {
        if (params.length > 0)
            this.context = (Context) params[0];
        // Falls back to the application context when no context was ever given.
        if (this.context == null)
            this.context = ApplicationStateData.getInstance().getApplicationContext();

        normalisedList = DBAdapter.getInstance().getUnSyncedContactsList(
                RenvetoContactBean.Status.NORMALISED, CHUNK_SIZE);
        unNormalisedList = DBAdapter.getInstance().getUnSyncedContactsList(
                RenvetoContactBean.Status.UN_NORMALISED, CHUNK_SIZE);

        if (normalisedList.size() <= 0 && unNormalisedList.size() <= 0) {
            ApplicationStateData.getInstance().setContactsSynced(true);
            ApplicationStateManagementUtility.startService(ContactObserverService.class, context);
        }
        else {
            Request contactSyncRqust = RequestBAL.getContactsSyncRequest(
                    ListUtil.convertListIntoSet(normalisedList),
                    ListUtil.convertListIntoSet(unNormalisedList));
            renvetoImp.updateContactNumbers(contactSyncRqust, this);
        }
    }

    @Override
    public void onSuccessResult(final BaseResponse bResp, final Object uData) {
        // A null body is reported as 502 and any status other than "000" as a failure; in both
        // cases no further chunk is posted and this chunk is not marked synced here.
        if (bResp != null) {
            if (bResp.getStatus().equals("000")) {
                // store this chunk's result, then post the next chunk until nothing is left
                Thread thread = new Thread(new Runnable() {

                    // Order matters: the chunk is marked synced in the database before
                    // postServerRequest runs, otherwise the next fetch of unsynced contacts could
                    // return the same chunk.
                    @Override
                    public void run() {
                        AddressBookInfoResponse addressBookResponse = (AddressBookInfoResponse) bResp;
                        fetchAndUpdateUsersData(addressBookResponse);
                        handleServerResponse.onSuccessResult(bResp, uData);
                        postServerRequest();
                    }
                });
                thread.start();
            }
            else {
                onFailureResult(new ErrorCode(bResp.getStatus(), "Error",
                        bResp.getMessage()), uData);
            }
        }
        else {
            onFailureResult(new ErrorCode("502", "Error",
                    "Bad Gateway"), uData);
        }
    }

    /**
     * Only normalised contacts are matched, keyed by number, so a duplicate number keeps the last
     * bean; a server user whose number matches gets its jid stored, a chat window and the
     * contact's name as nickname. Both lists are then marked synced and written back even when the
     * server returned no users.
     */
    private void fetchAndUpdateUsersData(AddressBookInfoResponse addressBookResponse) {
        if (addressBookResponse != null) {
            List<RenvetoContact> usersList = addressBookResponse.getRenvetoUsers();
            if (usersList != null && usersList.size() > 0) {
                Map<String, RenvetoContactBean> contacts = new HashMap<String, RenvetoContactBean>();
                for (int i = 0; i < normalisedList.size(); i++) {
                    contacts.put(normalisedList.get(i).getNumber(), normalisedList.get(i));
                }
                for (int i = 0; i < usersList.size(); i++) {
                    if (contacts.containsKey(usersList.get(i).getNumber())) {
                        String userName = usersList.get(i).getJid();
                        contacts.get(usersList.get(i).getNumber()).setJid(userName);
                        ApplicationStateData.getInstance().getAddChatWindow(userName);
                        updateConversationList(usersList.get(i).getJid(), contacts.get(usersList
                                .get(i).getNumber()).getName());
                    }
                }
            }

            for (int i = 0; i < normalisedList.size(); i++) {
                normalisedList.get(i).setSynced(true);
            }
            for (int i = 0; i < unNormalisedList.size(); i++) {
                unNormalisedList.get(i).setSynced(true);
            }
            DBAdapter.getInstance().updateLocalContactsList(normalisedList);
            DBAdapter.getInstance().updateLocalContactsList(unNormalisedList);
        }
    }

    /**
     * Relies on the chat window for this jid having been obtained just before through
     * getAddChatWindow.
     */
    private void updateConversationList(String jid, String nickname) {
        ChatWindow tmpChatWindow = ApplicationStateData.getInstance().getChatWindow(jid);
        tmpChatWindow.setNickname(nickname);
        ApplicationStateData.getInstance().setChatWindow(tmpChatWindow);
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object userData) {
        handleServerResponse.onFailureResult(errorCode, userData);
    }
}
