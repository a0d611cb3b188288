/*
 * Shows a searchable, side-indexed contact list whose behaviour depends on the launching intent's
 * action: multi-select for multicast or invite, pick-one for sharing or calling, or plain
 * browsing. onCreateSub reads the extras and sets the mode flags, then initViews builds the
 * adapter and widgets. After that it loads one contact source. Every list load goes through
 * setIndexList, which sorts and indexes the contacts and refreshes the shared adapter. Row taps
 * come back through rowClicked and either return a contact as the activity result, open contact
 * info, or reset the search. Invite mode ends in sendInvite, which hands the selected contacts to
 * an email or SMS app. READ_CONTACTS denials are resumed through onActivityResult and
 * onRequestPermissionsResult.
 */
package com.synozo.android.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

import com.synozo.android.R;
import com.synozo.android.adpaters.RenvetoContactsAdapter;
import com.synozo.android.beans.ContactBean;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;
import com.synozo.android.utils.AllContactsBottomBar;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ContactsManagerUtil;
import com.synozo.android.utils.DescendNonAlphabetsForContactBeans;
import com.synozo.android.utils.LogUtility;
import com.synozo.android.utils.UIUtility;
import com.synozo.android.widget.indexedlist.CustomListIndex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends CustomListIndex for the side index, gesture and display-list support. The bottom bar
 * calls openAllContacts, openRenvetoContacts and openFavourites, and the adapter reports taps
 * through rowClicked and infoClicked.
 */
public class AllContactsActivity extends CustomListIndex implements AllContactsBottomBar, RenvetoContactsAdapter.RenvetoContactsAdapterCallback {

    public static final String SELECTED_CONTACTS = "SELECTED_CONTACTS";
    /**
     * Compared against the intent action in onCreateSub, together with the literal "MULTICAST".
     * Any other action, including a missing one, falls through to plain browsing.
     */
    public static final String ACTION_CONTACT_SHARING = "ACTION_CONTACT_SHARING";
    public static final String ACTION_CONTACT_CALL = "ACTION_CONTACT_CALL";
    public static final String ACTION_INVITE = "ACTION_INVITE";

    private static final String ANALYTICS_INVITE_CONTACTS_GRANTED = "Invite_contacts_granted";
    private static final String ANALYTICS_INVITE_EMAIL_SELECTED = "invite_email_selected";
    private static final String ANALYTICS_REGISTER_INVITE_COMPLETE = "register_invite_complete";
    private static final String ANALYTICS_CONTACTS_SCREEN_SUCESSFUL = "contacts_screen_successful";
    private static final String ANALYTICS_INVITE_SMS_SELECTED = "invite_sms_selected";
    private static final String ANALYTICS_INVITE_EMAIL_SENT = "invite_email_sent";
    private static final String ANALYTICS_INVITE_SMS_SENT = "invite_sms_sent";

    private TextView selectedIndex;
    private LinearLayout sideIndex;
    private ListView list;
    /**
     * Assigned the logged-in user's jid only in multi-select mode. In the other modes its current
     * value, null unless set, is passed to the contact queries.
     */
    private String ignoreSouceJid;
    /**
     * True for MULTICAST and ACTION_INVITE. It must be set before initViews, because the adapter
     * constructor receives it.
     */
    private boolean isMultiSelectList = false;

    private ImageButton allContactsButton;
    private ImageButton renvetoContactsButton;
    private ImageButton favouritesBtn;
    private View inviteFriendsContainer;
    private View inviteFriendsParent;
    private Button addContact;
    private LinearLayout addContactParent, toolbarIcon, toolbarBottom, toolbarBottomInvite, toolbarText;
    private Button sendButton;
    private Button selectionButton;
    private SearchView searchView;
    /**
     * Holds the three bottom-bar buttons, so setOptionSelected can clear the highlight on each of
     * them.
     */
    private ImageButton[] bottomOptions;
    private LinearLayout bottomSpace;

    /**
     * Never null after onCreateSub, which replaces a missing action with an empty string. This
     * lets later code call action.equals directly.
     */
    private String action;
    /**
     * Set from the INVITE_TYPE extra. Only "EMAIL" and "SMS" are compared, and anything other than
     * "EMAIL" takes the phone/SMS path in ShowInviteContacts and sendInvite.
     */
    private String inviteType;
    /**
     * This and className name the component the email invite intent is sent to, via setClassName.
     */
    private String packageName;
    private String className;
    private Uri imageUri;
    private View rootView;
    /**
     * Set in rowClicked for sharing and call modes. ForwardOnClickListener reads it later, after
     * the confirmation dialog closes.
     */
    private ContactBean selectedContact;
    private TextView inviteText;
    private RenvetoContactsAdapter adapter;

    private String TAG = AllContactsActivity.class.getSimpleName();

    /**
     * Contacts passed in through the participantsToRemove extra. Matching list entries, found with
     * contains and so ContactBean.equals, are marked selected when a list loads.
     */
    private List<ContactBean> selectedParticipantsToFilter = new ArrayList<>();
    /**
     * Select-all toggle state. It starts true to match the initial "deselect all" label set in
     * invite mode.
     */
    private boolean selected = true;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        // The base class setup runs before the layout is inflated.
        super.onCreateSub(savedInstanceState);
        setContentView(R.layout.all_contacts_listview);

        Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();

            if (intent.hasExtra("INVITE_TYPE")) {
                inviteType = intent.getStringExtra("INVITE_TYPE");
            }
            if (intent.hasExtra("PACKAGE_NAME")) {
                packageName = intent.getStringExtra("PACKAGE_NAME");
            }
            if (intent.hasExtra("CLASS_NAME")) {
                className = intent.getStringExtra("CLASS_NAME");
            }
            if (intent.hasExtra("IMAGE_URI")) {
                imageUri = Uri.parse(intent.getStringExtra("IMAGE_URI"));
            }
            // Only the two multi-select modes read participantsToRemove. Entries that are not
            // ContactBean are skipped without error.
            if ("MULTICAST".equals(action) || ACTION_INVITE.equals(action)) {
                isMultiSelectList = true;
                Serializable serializableParticipants = intent.getSerializableExtra("participantsToRemove");
                if (serializableParticipants instanceof List) {
                    for (int i = 0; i < ((List) serializableParticipants).size(); i++) {
                        Object o = ((List) serializableParticipants).get(i);
                        if (o instanceof ContactBean)
                            selectedParticipantsToFilter.add((ContactBean) o);
                    }
                }
            }

        }
        if (action == null) {
            action = "";
        }

        // Runs after action and isMultiSelectList are known, because initViews uses both: the
        // adapter constructor takes the flag, and the send button is wired only for ACTION_INVITE.
        initViews();

        // Default title, which the mode branches below may overwrite.
        setActionBarTitle(getString(R.string.action_renveto_contacts));

        if (isMultiSelectList) {
            String selectparti = getString(R.string.SELECT_PARTICIPANTS);

            toolbarBottom.setVisibility(View.GONE);
            inviteFriendsContainer.setVisibility(View.GONE);

            bottomSpace.setVisibility(View.VISIBLE);

            // The user's own jid, so the app-contact queries can leave the user out.
            ignoreSouceJid = ApplicationStateData.getInstance().getLogin().getUserJid();

            if (ACTION_INVITE.equals(action)) {
                getString(R.string.contacts);
                bottomSpace.setVisibility(View.GONE);
                inviteText.setText(getString(R.string.deselect_all));
                toolbarText.setVisibility(View.VISIBLE);

                // Invite view is switched on before ShowInviteContacts fills the adapter.
                adapter.setInviteView(true);
                ShowInviteContacts();

                // Logs which invite channel was opened. Types other than EMAIL and SMS log
                // nothing.
                if (inviteType.equals("EMAIL")) {
                    RenvetoManager.addEvent(AllContactsActivity.this, ANALYTICS_INVITE_EMAIL_SELECTED);
                } else if (inviteType.equals("SMS")) {
                    RenvetoManager.addEvent(AllContactsActivity.this, ANALYTICS_INVITE_SMS_SELECTED);
                }

            } else {
                // Multicast picks only from app contacts without the user. Prior participants are
                // pre-selected before indexing, and the title then switches to the select prompt.
                List<ContactBean> contactList = ContactsManagerUtil.getAllRenvetoContactsLocally(ignoreSouceJid);
                //filter selected participants
                if (selectedParticipantsToFilter == null) {
                    selectedParticipantsToFilter = new ArrayList<>();
                }
                for (ContactBean bean : contactList) {
                    if (selectedParticipantsToFilter.contains(bean))
                        bean.setSelected(true);
                }
                setIndexList(contactList);

                setSendText();
                setActionBarTitle(selectparti);
            }

        } else if (action.equals(ACTION_CONTACT_SHARING)) {
            inviteFriendsContainer.setVisibility(View.GONE);
            addContact.setVisibility(View.GONE);
            addContactParent.setVisibility(View.GONE);
            adapter.setShowMsgIcon(false);
            adapter.setShowInviteIcon(false);
            setOptionSelected(allContactsButton);

            // Without READ_CONTACTS, sharing falls back to the app contacts list instead of
            // prompting. openRenvetoContacts highlights its own button, which replaces the highlight
            // set just above.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                openRenvetoContacts(renvetoContactsButton);
            } else {
                ShowAllContacts();
            }
        } else if (action.equals(ACTION_CONTACT_CALL)) {
            // Call mode also hides the bottom toolbar, so only app contacts can be picked and the
            // source cannot be switched.
            inviteFriendsContainer.setVisibility(View.GONE);
            addContact.setVisibility(View.GONE);
            addContactParent.setVisibility(View.GONE);
            adapter.setShowMsgIcon(false);
            adapter.setShowInviteIcon(false);
            toolbarBottom.setVisibility(View.GONE);
            setOptionSelected(renvetoContactsButton);
            openRenvetoContacts(renvetoContactsButton);
        } else {
            // Plain browsing logs a screen-success event and hides the text toolbar before loading
            // app contacts.
            RenvetoManager.addEvent(AllContactsActivity.this, ANALYTICS_CONTACTS_SCREEN_SUCESSFUL);
            toolbarText.setVisibility(View.GONE);
            setOptionSelected(allContactsButton);
            // This also moves the highlight from allContactsButton to renvetoContactsButton.
            openRenvetoContacts(renvetoContactsButton);
        }
    }

    /**
     * Sets the send button to the fixed send label. The label does not include the selection
     * count.
     */
    private void setSendText() {
        adapter.getSelectedItemCount();
        String text = getString(R.string.send);
        sendButton.setText(text);
    }


    /**
     * Re-runs the inherited getDisplayListOnChange on every focus change, gained or lost.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getDisplayListOnChange();
    }


    /**
     * Hands the index label, list view and gesture detector to CustomListIndex. It must run after
     * list is looked up, so initViews calls it right after creating the adapter.
     */
    private void initParentIndexedList() {

        selectedIndex = (TextView) findViewById(R.id.selectedIndex);
        setSelectedIndex(selectedIndex);

        sideIndex = (LinearLayout) findViewById(R.id.sideIndex);

        setListView(list);
        sideIndex.setOnClickListener(onClicked);

        setmGestureDetector(this);
    }

    private void initViews() {

        rootView = findViewById(R.id.mainLayout);
        list = (ListView) findViewById(R.id.listAllContacts);
        // The adapter starts empty and is filled only by setIndexList. Its multi-select flag is
        // fixed here for the life of the activity.
        adapter = new RenvetoContactsAdapter(this, R.layout.renveto_contact_list_item, new ArrayList<ContactBean>(), isMultiSelectList);
        adapter.setShowInviteIcon(true);
        adapter.setShowMsgIcon(true);
        list.setAdapter(adapter);
        initParentIndexedList();

        toolbarIcon = (LinearLayout) findViewById(R.id.toolbarIcon);
        toolbarText = (LinearLayout) findViewById(R.id.toolbarText);
        toolbarBottom = (LinearLayout) findViewById(R.id.toolbarBottomInclude);
        toolbarBottomInvite = (LinearLayout) findViewById(R.id.tbInvite);
        sendButton = (Button) findViewById(R.id.btnSend);
        selectionButton = (Button) findViewById(R.id.btnSelection);

        // Flips select-all. The first tap sets selected to false, changes the label to "select
        // all" and calls adapter.deselectAll(false). A second tap restores both.
        selectionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = !selected;
                String name = selected ? getString(R.string.deselect_all) : getString(R.string.select_all);
                selectionButton.setText(name);
                adapter.deselectAll(selected);
                setSendText();

            }
        });

        allContactsButton = (ImageButton) findViewById(R.id.allContactsRadioBtn);
        renvetoContactsButton = (ImageButton) findViewById(R.id.renvetoContactsRadioBtn);
        favouritesBtn = (ImageButton) findViewById(R.id.favouritesBtn);

        inviteFriendsContainer = findViewById(R.id.inviteFriendsContainer);
        inviteFriendsParent = findViewById(R.id.inviteFriendsParent);
        inviteText = (TextView) findViewById(R.id.txtInvite);
        inviteFriendsParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RenvetoManager.ShareInvite(AllContactsActivity.this);
            }
        });

        // The order does not matter: setOptionSelected clears all three before highlighting one.
        bottomOptions = new ImageButton[]{favouritesBtn, allContactsButton, renvetoContactsButton};

        bottomSpace = (LinearLayout) findViewById(R.id.bottomSpace);
        addContact = (Button) findViewById(R.id.addContact);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogAndNotificationUtility.openInsertContactIntent(AllContactsActivity.this, null, null);
            }
        });

        addContactParent = (LinearLayout) findViewById(R.id.addContactParent);
        // Hidden until ShowAllContacts finds READ_CONTACTS granted and loads device contacts. The
        // app-contacts and favourites loads hide it again.
        addContactParent.setVisibility(View.GONE);
        addContactParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogAndNotificationUtility.openInsertContactIntent(AllContactsActivity.this, null, null);
            }
        });

        searchView = (SearchView) findViewById(R.id.searchBox);

        // Submit and each keystroke both filter the adapter. Returning false keeps SearchView's
        // default handling.
        SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                LogUtility.debug("SearchView -> onQueryTextSubmit", "Called");
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                LogUtility.debug("SearchView -> onQueryTextChange", "Called");
                adapter.getFilter().filter(query);
                return false;
            }
        };

        searchView.setOnQueryTextListener(searchQueryListener);
        // Only invite mode shows the invite toolbar and gives the send button a listener. In every
        // other mode the invite toolbar is hidden.
        if (ACTION_INVITE.equals(action)) {
            bottomSpace.setVisibility(View.GONE);
            toolbarBottomInvite.setVisibility(View.VISIBLE);

            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    // The selected count travels with the sent-event analytics, read at the moment
                    // send is tapped.
                    bundle.putInt("count", AllContactsActivity.this.adapter.getSelectedItemCount());
                    if (inviteType.equals("EMAIL")) {
                        RenvetoManager.addEvent(AllContactsActivity.this, ANALYTICS_INVITE_EMAIL_SENT, bundle);
                    } else if (inviteType.equals("SMS")) {
                        RenvetoManager.addEvent(AllContactsActivity.this, ANALYTICS_INVITE_SMS_SENT, bundle);
                    }
                    sendInvite();
                }
            });

        } else {
            toolbarBottomInvite.setVisibility(View.GONE);
        }

    }

    /* Invite contacts */
    private void sendInvite() {
        // Does nothing outside invite mode, so the permission-denial path can call it safely only
        // when inviting.
        if (ACTION_INVITE.equals(action)) {
            List<ContactBean> contactList = adapter.getSelectedItemList();
            List<String> phoneNoList = new ArrayList<String>();

            // Recipient values come from getPhone for both channels, one per selected contact.
            for (ContactBean c : contactList) {
                phoneNoList.add(c.getPhone());
            }

            if (inviteType.equals("EMAIL")) {
                String inviteMessage = getString(R.string.invite_text_email);
                String invite_subject = getString(R.string.invite_text_subject);
                // Each selected getPhone value is its own BCC entry.

                Intent Email = new Intent(android.content.Intent.ACTION_SEND);
                Email.setType("text/html");
                Email.putExtra(Intent.EXTRA_SUBJECT, invite_subject);
                Email.putExtra(Intent.EXTRA_TEXT, inviteMessage);
                Email.putExtra(Intent.EXTRA_BCC, phoneNoList.toArray(new String[0]));
                Email.setClassName(packageName, className);
                startActivity(Email);
            } else {
                String smsBody = getString(R.string.invite_text_sms);
                Uri uri;
                // With two selected values "a" and "b", the URI becomes "smsto:a;b". With none
                // selected, plain "smsto:" opens the composer with no recipient.
                if (contactList.size() > 0) {
                    uri = Uri.parse("smsto:" + TextUtils.join(";", phoneNoList));
                } else {
                    uri = Uri.parse("smsto:");
                }

                Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                // The body goes in both sms_body and EXTRA_TEXT, so apps reading either key get
                // the message.
                intent.putExtra("sms_body", smsBody);
                intent.putExtra(Intent.EXTRA_TEXT, smsBody);
                startActivity(intent);
            }

            // The screen finishes right after the email or SMS app is launched.
            ApplicationStateManagementUtility.finishActivity(AllContactsActivity.this);

        }
    }

    /**
     * Without READ_CONTACTS it records REQUEST_CODE_CONTACTS and shows the justification prompt,
     * leaving the list unloaded. With the permission it loads email or phone contacts and
     * pre-selects passed-in participants.
     */
    private void ShowInviteContacts() {

        setActionBarTitle(getString(R.string.contacts));

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            setRequestCode(PermissionJustificationActivity.REQUEST_CODE_CONTACTS);
            RenvetoManager.showContactPermissions(this, settingsOnClickListener);
        } else {
            List<ContactBean> mergedList;
            if (inviteType.equals("EMAIL")) {
                mergedList = ContactsManagerUtil.getAllEmailContactsLocally(AllContactsActivity.this, getContentResolver());
            } else {
                mergedList = ContactsManagerUtil.getAllPhoneContactsLocally(AllContactsActivity.this, getContentResolver());
            }
            //Filter selected participants
            if (selectedParticipantsToFilter == null) {
                selectedParticipantsToFilter = new ArrayList<>();
            }
            for (ContactBean bean : mergedList) {
                if (selectedParticipantsToFilter.contains(bean))
                    bean.setSelected(true);
            }
            setIndexList(mergedList);

            setSendText();
        }
    }

    /**
     * Invite mode always shows invite contacts instead of device contacts, so the all-contacts
     * button and the permission grant both land on the right list.
     */
    private void ShowAllContacts() {

        if (ACTION_INVITE.equals(action)) {
            ShowInviteContacts();
        } else {
            ShowAllContacts(true);
        }
    }

    /**
     * The permission check runs only above LOLLIPOP_MR1, where contacts access is a runtime
     * permission. When explicit is false, as on return from the justification screen, no new
     * prompt is shown. Without the permission, an empty list and the title are set.
     */
    private void ShowAllContacts(boolean explicit) {

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

                if (explicit) {
                    setRequestCode(PermissionJustificationActivity.REQUEST_CODE_CONTACTS);
                    RenvetoManager.showContactPermissions(this, settingsOnClickListener);
                }

                setIndexList(new ArrayList<ContactBean>());
                setActionBarTitle(getString(R.string.action_all_contacts), AllContactsActivity.class.getSimpleName());
                return;
            }
        }

        setIndexList(ContactsManagerUtil.getAllContactsLocally(AllContactsActivity.this, getContentResolver()));
        setActionBarTitle(getString(R.string.action_all_contacts), AllContactsActivity.class.getSimpleName());

        addContactParent.setVisibility(View.VISIBLE);
    }

    public void setIndexList(List<ContactBean> mergedList) {

        // Sorts twice: first by ContactBean's natural order, then with
        // DescendNonAlphabetsForContactBeans. Collections.sort is stable, so contacts the second
        // comparator ties keep the first order. The caller's list is reordered in place.
        Collections.sort(mergedList);
        Collections.sort(mergedList, new DescendNonAlphabetsForContactBeans());
        // Replaced by the inherited indexed form. totalListSize records that final size, not the
        // raw contact count.
        mergedList = getIndexedLists(mergedList);
        totalListSize = mergedList.size();

        // Reattaches the adapter if the list view holds a different one.
        if (list.getAdapter() != adapter) {
            list.setAdapter(adapter);
        }

        adapter.setCallback(this);
        adapter.setItemList(mergedList);
        adapter.notifyDataSetChanged();

        // Rebuilds the side index from the newly set items.
        getDisplayListOnChange();
    }

    /**
     * Always sets the main title. In multi-select mode it also sets the text-bar title, hides and
     * disables that bar's right button, and swaps in clear and done icons. This repeats on every
     * title change.
     */
    @Override
    public void setActionBarTitle(String title) {

        ((TextView) findViewById(R.id.titleText)).setText(title);

        Button rightButton = (Button) findViewById(R.id.rightButton);

        if (isMultiSelectList) {
            ((TextView) findViewById(R.id.titleTextBar)).setText(title);
            Button rightButtonTextBar = (Button) findViewById(R.id.rightButtonTextBar);
            rightButtonTextBar.setVisibility(View.INVISIBLE);
            rightButtonTextBar.setEnabled(false);

            Button leftButtonTextBar = (Button) findViewById(R.id.leftButton);
            leftButtonTextBar.setBackgroundResource(R.drawable.clear_black);

            rightButton.setBackgroundResource(R.drawable.done_black);
        }
    }

    @Override
    public void rightButtonEvent(View view) {
        // Outside multi-select mode the base right-button behaviour applies. In multi-select mode
        // this acts as "done".
        if (!isMultiSelectList) {
            super.rightButtonEvent(view);
        } else {

            /* Invite disconnection check */
            if (!RenvetoManager.isConnectedNotification(this)) {
                ApplicationStateManagementUtility.finishActivity(AllContactsActivity.this);
                return;
            }

            // Invite mode returns here, because invites go out through the send button instead.
            if (ACTION_INVITE.equals(action)) {
                return;
            }

            // At most 50 broadcast participants
            if (adapter.getSelectedItemCount() > 50) {
                AlertDialogAndNotificationUtility.showToastMessageShortCentre(this,
                        String.format(getString(R.string.BROADCAST_PARTICIPANTS_MAX), String.valueOf(50)));
                return;
            }

            // Returns the selection to the caller under GROUP_MEMBER_LIST with RESULT_OK, then
            // finishes.
            Intent intent = new Intent();
            intent.putExtra("GROUP_MEMBER_LIST", (Serializable) adapter.getSelectedItemList());
            setResult(RESULT_OK, intent);
            ApplicationStateManagementUtility.finishActivity(AllContactsActivity.this);
        }
    }


    @Override
    public void rowClicked(int position, View view) {
        // In multi-select mode the tap toggles selection inside the adapter. Here the query is
        // cleared and submitted so the full list returns, and invite mode refreshes the send
        // label.
        if (isMultiSelectList) {
            searchView.setQuery("", true);
            if (ACTION_INVITE.equals(action)) {
                setSendText();
            }
        } else if (action.equals(ACTION_CONTACT_SHARING)) {
            // Rows with an empty id are ignored. A contact with a null name gets no dialog, and
            // the contact is returned only after the user confirms.
            selectedContact = adapter.getItem(position);
            if (selectedContact != null && !selectedContact.getId().equals("")) {
                if (selectedContact.getName() != null) {
                    AlertDialogAndNotificationUtility.showConfirmationDialog(AllContactsActivity.this, String.format(getString(R.string.SHARE_CONTACT_CONFIRMTION_TEXT), selectedContact.getName()),
                            new ForwardOnClickListener());
                }
            }
        } else if (action.equals(ACTION_CONTACT_CALL)) {
            // Call mode returns the tapped contact at once, with no confirmation.
            selectedContact = adapter.getItem(position);
            if (selectedContact != null && !selectedContact.getId().equals("")) {
                Intent intent = new Intent();
                intent.putExtra("GROUP_MEMBER_LIST", selectedContact);
                setResult(RESULT_OK, intent);
                ApplicationStateManagementUtility.finishActivity(AllContactsActivity.this);
            }

        } else {
            ContactBean contactBean = adapter.getItem(position);
            if (contactBean != null && !contactBean.getId().equals("")) {
                Map<String, String> params = new HashMap<>();
                // Contacts tied to a chat window open info by that chat's jid. Others open by
                // contact id.
                if (contactBean.getChatWindow() != null) {
                    params.put("GROUP_JID", contactBean.getChatWindow().getSourceJid());
                } else {
                    params.put("CONTACT_ID", String.valueOf(contactBean.getId()));
                }
                ApplicationStateManagementUtility.launchActivity(AllContactsActivity.this, ContactInfoActivity.class, (Serializable) params);
            }
        }

    }

    /**
     * Info taps need no action on this screen.
     */
    @Override
    public void infoClicked(int position, View view) {

    }

    /**
     * Bottom-bar handlers highlight the tapped button, then load their source. This one hides the
     * keyboard and defers to ShowAllContacts, so the permission and invite rules apply.
     */
    @Override
    public void openAllContacts(View view) {
        setOptionSelected(view);
        UIUtility.hideKeyboard(AllContactsActivity.this);
        ShowAllContacts();
    }

    @Override
    public void openRenvetoContacts(View view) {
        // Loads app contacts, excluding ignoreSouceJid, and hides the add-contact row.
        setOptionSelected(view);
        UIUtility.hideKeyboard(AllContactsActivity.this);
        setIndexList(ContactsManagerUtil.getAllRenvetoContactsLocally(ignoreSouceJid));
        setActionBarTitle(getString(R.string.action_renveto_contacts), AllContactsActivity.class.getSimpleName());
        addContactParent.setVisibility(View.GONE);
    }

    @Override
    public void openFavourites(View view) {
        // Loads favourites, excluding ignoreSouceJid, and hides the add-contact row.
        setOptionSelected(view);
        setIndexList(ContactsManagerUtil.getAllFavouriteContacts(ignoreSouceJid));
        setActionBarTitle(getString(R.string.action_favourties_contacts));
        addContactParent.setVisibility(View.GONE);
    }

    /**
     * Clears every bottom-bar button, then highlights the given view, so at most one bar button
     * stays highlighted.
     */
    public void setOptionSelected(View view) {
        for (ImageButton button : bottomOptions) {
            button.setSelected(false);
        }
        view.setSelected(true);
    }

    /**
     * Confirms the share dialog. Only the positive button returns selectedContact as the result;
     * any other button just closes the dialog.
     */
    private class ForwardOnClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent intent = new Intent();
                intent.putExtra("GROUP_MEMBER_LIST", selectedContact);
                setResult(RESULT_OK, intent);
                ApplicationStateManagementUtility.finishActivity(AllContactsActivity.this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CODE_CONTACTS is set just before the settings prompt is shown. RESULT_OK leads
        // to the runtime permission request.
        if (resultCode == RESULT_OK && requestCode == PermissionJustificationActivity.REQUEST_CODE_CONTACTS) {
            RenvetoManager.requestContactPermissions(this);
        }

        // Cancelled, but the permission is already granted: the list loads with explicit set to
        // false, so no prompt appears again.
        if (resultCode == RESULT_CANCELED && requestCode == PermissionJustificationActivity.REQUEST_CODE_CONTACTS &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            ShowAllContacts(false);
        }
    }

    /**
     * Handles only request code 112 and reads only the first grant result. An empty result counts
     * as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 112: {

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The app context is stored before loading, then the list loads by mode.
                    ApplicationStateData.getInstance().setAppContext(getApplicationContext());
                    ShowAllContacts();
                    if (ACTION_INVITE.equals(action)) {
                        RenvetoManager.addEvent(AllContactsActivity.this, ANALYTICS_INVITE_CONTACTS_GRANTED);
                    }
                } else {
                    // On denial, invite mode still calls sendInvite, which opens the email or SMS
                    // app with whatever is selected and finishes. The deny message is then shown
                    // on rootView.
                    if (ACTION_INVITE.equals(action)) {
                        sendInvite();
                    }
                    RenvetoManager.ShowOnDenyMessage(this, rootView);
                }
            }
            break;
        }
    }

    /**
     * Required by the base class; this screen ignores both receiver callbacks.
     */
    @Override
    protected void onNewReceiver(Context context, Intent intent) {
    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {
    }
}
