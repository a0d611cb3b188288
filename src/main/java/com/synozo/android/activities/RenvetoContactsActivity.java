/*
 * Lists the contacts stored locally, loads them on a background AsyncTask behind a progress
 * dialog, and filters the list as the user types in a SearchView. An intent action of "MULTICAST"
 * switches it into multi-select mode, where the done menu item or the right action-bar button
 * returns the adapter's item list as "GROUP_MEMBER_LIST" with RESULT_OK. In single mode, tapping a
 * contact makes sure it is in the shared friend list and then opens ChatActivity for it. onCreate
 * sets the mode before initView, because the adapter receives the mode when it is built.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import com.synozo.android.R;
import com.synozo.android.adpaters.CustomActionBar;
import com.synozo.android.adpaters.RenvetoContactsAdapter;
import com.synozo.android.adpaters.RenvetoContactsBaseAdapter;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.LogUtility;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @description Activity class showing Contacts List.
 */
public class RenvetoContactsActivity extends AppCompatActivity implements CustomActionBar {

    /*class level constant variable*/
    private static final String TAG = RenvetoContactsActivity.class.getSimpleName();
    private ListView list;
    /**
     * Id of the last tapped contact, as a string.
     */
    private String jistid;
    private RenvetoContactsBaseAdapter adapter;
    /**
     * Decided once in onCreate from the intent action and fixed for the activity's lifetime.
     */
    private boolean isMultiSelectList = false;
    /**
     * Kept so onDestroy can cancel the load and close its dialog.
     */
    private LoadContactsAyscn loadContactsTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.renveto_contacts_listview);
        setActionBarTitle();
        Intent intent = getIntent();
        // A missing intent or any other action leaves the list in single-select mode.
        if (intent != null && "MULTICAST".equals(intent.getAction())) {
            isMultiSelectList = true;
        }
        initView();
        loadContactsTask = new LoadContactsAyscn(RenvetoContactsActivity.this);
        loadContactsTask.execute();
    }

    @Override
    protected void onDestroy() {
        if (loadContactsTask != null) {
            // cancel(false) does not interrupt doInBackground, but a cancelled AsyncTask skips
            // onPostExecute, so the adapter is not updated after destruction.
            loadContactsTask.cancel(false);
            if (loadContactsTask.pd != null && loadContactsTask.pd.isShowing()) {
                // Dismissed here so the dialog does not outlive the activity's window.
                loadContactsTask.pd.dismiss();
            }
        }
        super.onDestroy();
    }


    /**
     * This method is used to initialize the views and other widgets
     */
    private void initView() {
        list = (ListView) findViewById(R.id.listAllContacts);
        SearchView search = (SearchView) findViewById(R.id.searchBox);
        LogUtility.error(TAG, "CallingActivity:: " + getCallingActivity());
        // The adapter starts with an empty list, and LoadContactsAyscn fills it once loading
        // finishes.
        adapter = new RenvetoContactsAdapter(this, R.layout.renveto_contact_list_item, new ArrayList<ContactBean>(), isMultiSelectList);
        list.setOnItemClickListener(new FriendOnClickListner());
        LogUtility.error(TAG, "isMultiSelectList:: " + isMultiSelectList);
        list.setAdapter(adapter);
        // Both callbacks run the adapter's filter, so the list narrows on each keystroke as well
        // as on submit; returning false leaves the SearchView's default handling in place.
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                LogUtility.debug("SearchView -> onQueryTextSubmit", "Called");
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                LogUtility.debug("SearchView -> onQueryTextChange", "Called");
                adapter.getFilter().filter(newText);
                return false;
            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only multi-select mode gets the menu with the done action; returning false shows no
        // menu.
        if (isMultiSelectList) {
            getMenuInflater().inflate(R.menu.renveto_contacts_activity_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result is whatever adapter.getItemList returns, cast to Serializable so it can
        // travel as an intent extra.
        if (item.getItemId() == R.id.action_done) {
            Intent intent = new Intent();
            intent.putExtra("GROUP_MEMBER_LIST", (Serializable) adapter.getItemList());
            LogUtility.debug("groupMembersListSize", "" + adapter.getItemList().size());
            setResult(Activity.RESULT_OK, intent);
            ApplicationStateManagementUtility.finishActivity(RenvetoContactsActivity.this);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * set the Action bar Title and labels
     */
    @Override
    public void setActionBarTitle() {
        ((TextView) findViewById(R.id.titleTextBar)).setText(getString(R.string.BROADCAST_ADD_PARTICIPANTS));
        Button btnLeft = (Button) findViewById(R.id.leftButton);
        btnLeft.setText(R.string.action_bar_left_cancel);
        Button btnRight = (Button) findViewById(R.id.rightButton);
        btnRight.setText(R.string.action_bar_right_done);
    }

    @Override
    public void leftButtonEvent(View v) {
        ApplicationStateManagementUtility.finishActivity(RenvetoContactsActivity.this);
    }

    @Override
    public void rightButtonEvent(View v) {
        // Builds the same result as the done menu action.
        Intent intent = new Intent();
        intent.putExtra("GROUP_MEMBER_LIST", (Serializable) adapter.getItemList());
        LogUtility.debug("groupMembersListSize", "" + adapter.getItemList().size());
        setResult(Activity.RESULT_OK, intent);
        ApplicationStateManagementUtility.finishActivity(RenvetoContactsActivity.this);
    }

    /**
     * @description Item Onclick Listner
     */
    private class FriendOnClickListner implements AdapterView.OnItemClickListener {
        private ContactBean contact;
        /**
         * Set once a matching friend entry is found, and kept on the listener instance between
         * clicks.
         */
        private boolean isConversation = false;

        @Override
        public void onItemClick(AdapterView<?> adpterView, View convertView,
                                int pos, long arg3) {
            // In multi-select mode the chosen members are returned through the done action.
            if (isMultiSelectList) {
                // Taps are ignored here, and members are returned through the done action instead.
                return;
            }
            // The position refers to the adapter's current, possibly filtered, list.
            jistid = String.valueOf(adapter.getItem(pos).getId());
            // Compares the tapped id with each friend's chat-window source JID, ignoring case, and
            // stops at the first match.
            for (int i = 0; i < ApplicationStateData.getInstance().getFriendArrayList().size(); i++) {
                contact = ApplicationStateData.getInstance().getFriendArrayList().get(i);
                LogUtility.info(TAG, "inside loop : " + contact.getChatWindow().getNickname());
                if (contact.getChatWindow().getSourceJid().equalsIgnoreCase(jistid)) {
                    isConversation = true;
                    break;
                }
            }

            if (!isConversation) {
                // When no friend entry matches, a new ContactBean is wrapped around the contact's
                // chat window, and the main activity is told to refresh its list.
                contact = new ContactBean(adapter.getItem(pos).getChatWindow());
                ApplicationStateData.getInstance().addFriend(contact);
                RenvetoMainActivity.sendMessage(RenvetoMainActivity.REFRESH_LIST);

            }
            LogUtility.debug(TAG, "Starting chat with: " + jistid);

            HashMap<String, String> values = new HashMap<>();
            // ChatActivity receives the contact id under the key "JITID_VALUE".
            values.put("JITID_VALUE", jistid);
            ApplicationStateManagementUtility.launchActivity(RenvetoContactsActivity.this, ChatActivity.class, values);

            // Finishing means that leaving the chat goes back past this picker.
            finish();
        }
    }

    /**
     * Loads contacts off the main thread and hands them to the activity's adapter, holding the
     * context only through a weak reference for the dialog.
     */
    class LoadContactsAyscn extends AsyncTask<Void, Void, List<ContactBean>> {
        private WeakReference<Context> contextRef;
        private ProgressDialog pd;

        public LoadContactsAyscn(final Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the background work, so the dialog is visible during
            // loading.
            pd = ProgressDialog.show(contextRef.get(), "Loading Contacts", "Please Wait");
        }

        @Override
        protected List<ContactBean> doInBackground(final Void... voids) {
            // Runs on a worker thread, so the local contact query does not block the UI.
            return ContactsManagerUtil.getAllContactsRenvetoLocally();
        }

        @Override
        protected void onPostExecute(final List<ContactBean> contactBeans) {
            super.onPostExecute(contactBeans);
            // Closes the dialog, replaces the adapter's items with the loaded list and redraws it.
            pd.cancel();
            adapter.setItemList(contactBeans);
            adapter.notifyDataSetChanged();
        }
    }


}
