package com.synozo.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.adpaters.QuickActionGridAdapter;
import com.synozo.android.beans.ActionBarProperties;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.generic.MasterActivity;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.views.quickaction.QuickAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Base activity for screens with a custom top bar and a quick-action popup grid. The bar's title
 * and buttons come from ACTION_BARS, looked up by key.
 */
public class QuickActionBarActivity extends MasterActivity{


    private QuickAction qAction;
    private QuickActionGridAdapter quickActionAdapter;

    private ArrayList<String> gridItemsNames;
    private Button rightButton;

    /**
     * Keys are activity simple names, plus "ALL_PARTICIPANTS", which belongs to no class. Renaming
     * an activity changes its key, and its entry then stops matching without any error.
     */
    public static final Map<String, ActionBarProperties> ACTION_BARS;

    static {
        // A zero field means "not set". setActionBarTitle then falls back from button text to
        // background resource, and otherwise hides the button.
        Map<String, ActionBarProperties> ACTION_BARS_MAP = new HashMap<>();

        ACTION_BARS_MAP.put(ChatActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_profile, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(ProfileActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_profile, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(StatusScreenActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_status_screen, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(AllContactsActivity.class.getSimpleName(), new ActionBarProperties(R.string.action_all_contacts, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(LoginActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_login, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(RenvetoMainActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_renveto_contacts, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(RenvetoContactsActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_renveto_contacts, R.string.action_bar_left_cancel, 0, 0, 0, 0, false));
        ACTION_BARS_MAP.put("ALL_PARTICIPANTS", new ActionBarProperties(R.string.BROADCAST_ADD_PARTICIPANTS, R.string.action_bar_left_cancel, R.string.action_bar_right_done, 0, 0, 0, false));
        ACTION_BARS_MAP.put(BroadCastInfoActivity.class.getSimpleName(), new ActionBarProperties(R.string.BROADCAST_INFO_TITLE, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(BroadCastActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_broadcast, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(ContactInfoActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_contact_info, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(GroupActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_group, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(GroupInfoActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_group_info, 0, 0, 0, R.drawable.arrow_back_black, R.drawable.menu_black, false));
        ACTION_BARS_MAP.put(NewChatActivity.class.getSimpleName(), new ActionBarProperties(R.string.new_chat, R.string.action_bar_left_cancel, 0, 0, 0, 0, false));
        ACTION_BARS_MAP.put(GroupNewActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_group_new, R.string.action_bar_left_cancel, R.string.action_bar_right_create, 0, 0, 0, false));
        ACTION_BARS_MAP.put(ImageAddingActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_group_new, R.string.action_bar_left_cancel, R.string.action_bar_right_send, 0, 0, 0, false));
        ACTION_BARS_MAP.put(MultiOrSingleSelectGalleryActivity.class.getSimpleName(), new ActionBarProperties(R.string.title_activity_group_new, R.string.action_bar_left_cancel, R.string.action_bar_right_done, 0, 0, 0, false));


        // Read-only after class init, so callers cannot add or replace entries at runtime.
        ACTION_BARS = Collections.unmodifiableMap(ACTION_BARS_MAP);
    }

    public QuickActionBarActivity() {
        super(false);
    }

    @Override
    public void onCreateSub(Bundle savedInstanceState)
    {
        // The popup and adapter are built before the base setup. onResumeSub's setMessageCount
        // uses quickActionAdapter without a null check.
        initViews();
        super.onCreateSub(savedInstanceState);
    }

    /**
     * A null or blank key uses this class's simple name. The map is read only when customTitle is
     * blank. A non-blank title leaves the buttons as the layout has them, and an unknown key
     * leaves the title empty.
     */
    public void setActionBarTitle(String customTitle, String actionBarKey) {

        String key;
        if (actionBarKey == null || actionBarKey.trim().isEmpty()) {
            key = this.getClass().getSimpleName();
        } else {
            key = actionBarKey;
        }

        if (customTitle == null) {
            customTitle = "";
        }

        TextView act_title = findViewById(R.id.titleText);

        Button leftButton = findViewById(R.id.leftButton);
        // Kept in a field so rightButtonEvent can anchor the popup to it.
        rightButton = findViewById(R.id.rightButton);

        if (customTitle.trim().isEmpty() && ACTION_BARS.containsKey(key)) {
            ActionBarProperties actionBarProperties = ACTION_BARS.get(key);

            // A zero title id keeps the title empty.
            if (actionBarProperties.getTitle() != 0) {
                customTitle = getString(actionBarProperties.getTitle());
            }

            if (leftButton != null) {
                // Text takes precedence over the background image. A button with neither is
                // hidden.
                if (actionBarProperties.getLeftButtonText() != 0) {
                    leftButton.setText(getString(actionBarProperties.getLeftButtonText()));
                } else if (actionBarProperties.getLeftButtonResourceId() != 0){
                    leftButton.setBackgroundResource(actionBarProperties.getLeftButtonResourceId());

                } else {
                    leftButton.setVisibility(View.GONE);
                }
            }

            if (rightButton != null) {
                if (actionBarProperties.getRightButtonText() != 0) {
                    String rightButtonText = getString(actionBarProperties.getRightButtonText());
                    rightButton.setText(rightButtonText);
                } else if (actionBarProperties.getRightButtonResourceId() != 0){
                    rightButton.setBackgroundResource(actionBarProperties.getRightButtonResourceId());
                } else {
                    rightButton.setVisibility(View.GONE);
                }
            }

            if (actionBarProperties.isTitleClickable()) {
                act_title.setClickable(true);
            }
        }
        if (act_title != null)
            act_title.setText(customTitle);

        // Each call rebuilds the popup and adapter, dropping the previous ones. The missed-call
        // count is read again from the database.
        initViews();
    }


    /**
     * The argument is a map key, not a title, so the title always comes from ACTION_BARS.
     */
    public void setActionBarTitle(String actionBarTitle) {
        setActionBarTitle(null, actionBarTitle);
    }

    public void leftButtonEvent(View v) {
        ApplicationStateManagementUtility.finishActivity(this);
    }

    /**
     * Anchors the popup to the bar's right button while it is visible; otherwise it anchors to the
     * clicked view.
     */
    public void rightButtonEvent(View v) {
        if (rightButton != null && rightButton.getVisibility() == View.VISIBLE) {
            qAction.show(rightButton);
        } else {
            qAction.show(v);
        }
    }
    public void titleButtonEvent(View v){
    }
    private void initViews() {



        String[] gridItemsArray = getResources().getStringArray(R.array.QuickActionItems);

        gridItemsNames = new ArrayList<String>(Arrays.asList(gridItemsArray));

        quickActionAdapter = new QuickActionGridAdapter(this, gridItemsNames);

        qAction = new QuickAction(getApplicationContext(), 2, quickActionAdapter, R.layout.quickaction_popup_grid);

        DBAdapter dbInstance = DBAdapter.getInstance();

        int missedCallCount = dbInstance.getMissedCallCount();
        quickActionAdapter.setMissedCallCount(missedCallCount);


    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        getCurrentFocus();

        return super.dispatchTouchEvent(ev);

    }

    @Override
    protected void onCallCountReciever(Context context, Intent intent) {

        OnCallCountUpdate(intent);
    }



    @Override
    protected void onUpgradeReceiver(Context context, Intent intent) {
        RenvetoManager.showUpgradeDialog(this, intent);
    }

    @Override
    protected void onMsgCountReciever(Context context, Intent intent) {


    }

    @Override
    protected void onChatStateReciever(Context context, Intent intent) {


    }

    @Override
    public void onResumeSub() {
        super.onResumeSub();
        setMessageCount();
    }

    @Override
    protected void onReceiptReciever(RenvetoMessage renvetoMessage) {


    }

    @Override
    protected void onNewReceiver(Context context, Intent intent) {


    }

    @Override
    protected void onUpdateReceiver(Context context, Intent intent) {


    }
    @Override
    protected void onBackupReciever(Context context, Intent intent) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }
    @Override
    protected void onNewChatReciever(Context context, Intent intent) {


    }    @Override
    protected void onPresenceChangedReciever(Context context, Intent intent) {


    }

    @Override
    protected void onGroupUpdateReciever(Context context, Intent intent) {


    }

    @Override
    protected void onConnectionEvent(boolean connected, boolean authenticated) {


    }


    @Override
    protected void onCallStateEvent(Boolean isInCall) {


    }

    @Override
    protected void onNetworkReciever(boolean connected) {


    }

    @Override
    protected void onCallReciever(Context context, Intent intent) {


    }

    /**
     * Unread messages and missed calls are both refreshed on every resume, then the grid is
     * redrawn.
     */
    private void setMessageCount() {
        int msgCount = IncomingMessage.getUnreadMessageCount();
        quickActionAdapter.setCount(msgCount);

        DBAdapter dbInstance = DBAdapter.getInstance();
        int missedCallCount = dbInstance.getMissedCallCount();
        quickActionAdapter.setMissedCallCount(missedCallCount);

        quickActionAdapter.notifyDataSetChanged();
    }

    /**
     * An intent with no extras is ignored. The "WIVA_MESSAGE_COUNT" extra carries the missed-call
     * count and must be a non-null Integer, or the cast and unboxing throw.
     */
    private void OnCallCountUpdate(Intent intent) {
        Bundle pktExtras = intent.getExtras();
        if (pktExtras != null) {
            int missedCallCount = (Integer) pktExtras.get("WIVA_MESSAGE_COUNT");
            quickActionAdapter.setMissedCallCount(missedCallCount);
            quickActionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The next setActionBarTitle call replaces this with the layout's rightButton.
     */
    public void setRightButton(Button rightButton) {
        this.rightButton = rightButton;
    }
}
