/*
 * Shows the individual conversations marked blocked in the database as a swipeable, searchable
 * list, and lets the user replace or shrink that set. The add button opens the contact picker with
 * the current list as extras. On a successful return, every listed contact is unblocked, the list
 * is replaced by the picked members, and each of those is blocked. Removing a row unblocks that
 * contact straight away. All blocking changes are written back as chat windows through
 * applicationStateData.setChatWindow.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.adpaters.SelectParticipantListAdapter;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.swipelistview.SwipeListView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockedContactsActivity extends QuickActionBarActivity implements HandleServerResponse, SelectParticipantListAdapter.SParticipantListAdapterCallback {

    private SelectParticipantListAdapter adapter;
    /**
     * Extras handed to the picker. The "participantsToRemove" entry holds the blockedContacts list
     * object itself, so later edits to that list are seen the next time the picker opens.
     */
    private Map<String, Serializable> renvetoContactsIntentPutExtra = new HashMap<String, Serializable>();
    /**
     * Contacts currently shown as blocked; each entry wraps a chat window whose blocked flag is
     * toggled in place.
     */
    List<ContactBean> blockedContacts = new ArrayList<>();
    private String fromJid;
    private List<ContactBean> groupContactsList;
    private SearchView searchBar;
    private SwipeListView list;
    private View activityRootView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 400 is the request code used when picking contacts to block
        if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
            // Unblock the old set before clearing it; otherwise contacts left out of the new pick
            // would stay blocked.
            unblockAllContacts();

            blockedContacts.clear();
            // The picked list replaces the old set wholesale rather than being merged into it.
            groupContactsList = (List<ContactBean>) intent.getSerializableExtra("GROUP_MEMBER_LIST");
            blockedContacts.addAll(groupContactsList);
            renvetoContactsIntentPutExtra.put("participantsToRemove", (Serializable) blockedContacts);
            adapter.setItemList(blockedContacts);
            adapter.notifyDataSetChanged();
            // Runs after the list is replaced, so only the new picks end up blocked; a contact in
            // both sets is unblocked and then blocked again.
            blockAllContacts();
        }
        // Runs for every result, including a cancelled pick.
        UIUtility.hideKeyboard(this);
    }

    /**
     * Clears the blocked flag on each listed contact's chat window and stores it back; it must run
     * while blockedContacts still holds the old set.
     */
    private void unblockAllContacts() {
        for (ContactBean blockedContact : blockedContacts) {
            ChatWindow chatWindow = blockedContact.getChatWindow();
            chatWindow.setBlocked(false);
            applicationStateData.setChatWindow(chatWindow);
        }
    }

    /**
     * Mirror of unblockAllContacts; called once the list holds the newly picked contacts.
     */
    private void blockAllContacts() {
        for (ContactBean blockedContact : blockedContacts) {
            ChatWindow chatWindow = blockedContact.getChatWindow();
            chatWindow.setBlocked(true);
            applicationStateData.setChatWindow(chatWindow);
        }
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.blocked_contacts_layout);
        initViews(savedInstanceState);
        setActionBarTitle();
        ShowBlockedContacts();
    }

    /**
     * Only INDIVIDUAL chat windows are listed; blocked windows of other chat types are skipped.
     * Entries are appended to blockedContacts, with the source JID as each contact's id.
     */
    private void ShowBlockedContacts() {
        List<ChatWindow> blockedChatWindows = DBAdapter.getInstance().getAllBlockedConversations();
        for (ChatWindow chatWindow : blockedChatWindows) {
            if (chatWindow.getChatType().equals(ChatWindow.ChatType.INDIVIDUAL)) {
                ContactBean contactBean = new ContactBean(chatWindow);
                contactBean.setIsRenvetoContact(true);
                contactBean.setId(chatWindow.getSourceJid());
                contactBean.setIsRenvetoContact(true);
                blockedContacts.add(contactBean);
            }
        }
        renvetoContactsIntentPutExtra.put("participantsToRemove", (Serializable) blockedContacts);
        adapter.setItemList(blockedContacts);
        adapter.notifyDataSetChanged();
    }

    private void initViews(Bundle savedInstanceState) {
        activityRootView = findViewById(R.id.mainLayout);
        searchBar = (SearchView) findViewById(R.id.searchBox);
        // The filter is applied both on submit and on every keystroke. Returning false leaves the
        // SearchView's default handling in place.
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });
        list = (SwipeListView) findViewById(R.id.groupContactsList);
        // The adapter starts empty and is filled by ShowBlockedContacts.
        adapter = new SelectParticipantListAdapter(this, R.layout.renveto_select_contact_list_item, new ArrayList<ContactBean>(), true);
        adapter.setCallback(this);
        list.setAdapter(adapter);
        Button addContactBtn = (Button) findViewById(R.id.btnAddParticipant);
        addContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 400 matches the check in onActivityResult, and the current blocked
                // list goes along as extras.
                ApplicationStateManagementUtility.launchActivityForResult(BlockedContactsActivity.this, 400, AllContactsActivity.class, renvetoContactsIntentPutExtra, "MULTICAST");
            }
        });
    }

    public void setActionBarTitle() {
        TextView titleTextBarTV = (TextView) findViewById(R.id.titleTextBar);
        titleTextBarTV.setText(getString(R.string.pref_account_privacy_blocked_title));
        TextView rightButtonTextBarTV = (TextView) findViewById(R.id.rightButtonTextBar);
        // The right bar button is hidden and disabled on this screen.
        rightButtonTextBarTV.setVisibility(View.INVISIBLE);
        rightButtonTextBarTV.setEnabled(false);
    }

    @Override
    public void leftButtonEvent(View view) {
        ApplicationStateManagementUtility.finishActivity(this);
    }

    @Override
    public void rightButtonEvent(View view) {
        if (!RenvetoManager.isConnectedNotification(this)) {
            return;
        }
    }


    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object serviceName) {

    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object serviceName) {

    }

    @Override
    public void deleteParticipant(int pos, ContactBean contact) {
        blockedContacts.remove(pos);
        adapter.removeItem(contact);
        ChatWindow chatWindow = contact.getChatWindow();
        chatWindow.setBlocked(false);
        applicationStateData.setChatWindow(chatWindow);
        adapter.notifyDataSetChanged();
    }
}
