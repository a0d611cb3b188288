/*
 * Completes a login from a server registration response. login() either sends a password reset to
 * the new password screen, or stores the encryption key and starts a background task. That task
 * shows a progress dialog and copies groups, broadcasts, posts and the profile from the response
 * into local storage. It then picks the next screen and intent action and requests post categories
 * with this object as the callback. The category callback calls exit(), which dismisses the
 * dialog, closes the activity stack and launches the chosen screen. A single shared instance
 * carries the current activity, response, dialog, chosen screen and username between these steps,
 * so getInstance must be given a live activity before login is called.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.BroadcastInfoResponse;
import com.renveto.clientapi.bean.BroadcastMembers;
import com.renveto.clientapi.bean.ErrorCode;
import com.renveto.clientapi.bean.GroupInfoResponse;
import com.renveto.clientapi.bean.GroupMembers;
import com.renveto.clientapi.bean.UserRegisterResponse;
import com.renveto.clientapi.util.Constants;
import com.renveto.posting.clientapi.beans.response.CategoryListResponse;
import com.renveto.posting.clientapi.beans.response.UserPost;
import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.MyPost;
import com.synozo.android.beans.MyPostMedia;
import com.synozo.android.beans.Profile;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.facebook.FacebookUser;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.utils.ImageUtility;
import com.synozo.android.utils.ListUtil;
import com.synozo.android.utils.LogUtility;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;

public class LoginManager implements HandleServerResponse {

    private static final String TAG = LoginManager.class.getCanonicalName();
    private static final String ANALYTICS_FACEBOOK_LOGIN_COMPLETE="facebook_login_complete";
    /**
     * Event names passed to RenvetoManager.addEvent; login picks one according to how the user
     * signed in.
     */
    private static final String ANALYTICS_REGISTER_FACEBOOK_LOGIN_COMPLETE="register_facebook_login_complete";
    private static final String ANALYTICS_REGISTER_PHONE_NUMBER_PASSWORD_SUCCESS="register_phone_number_password_success";
    private static final String ANALYTICS_REGISTER_EMAIL_PASSWORD_SUCCESS="register_email_password_success";
    private static final String ANALYTICS_NEW_PASSWORD="new_password";

    /**
     * Static so getInstance can replace it. It is the context for the sync task, the parent for
     * launched screens and the activity that exit finishes.
     */
    private static Activity mActivity;
    /**
     * Built during class initialization while mActivity is still null, so the constructor stores
     * null; the real activity only arrives through getInstance.
     */
    private static final LoginManager ourInstance = new LoginManager(mActivity);

    private UserRegisterResponse userRegisterResponse;

    /**
     * Created in the sync task's onPreExecute and dismissed in exit; it is not replaced when the
     * activity was already finishing.
     */
    private ProgressDialog dialog;

    /**
     * Target screen and intent action used by exit; both are assigned in the sync task's
     * onPostExecute before category sync is requested.
     */
    private Class<?> clazz;
    private String action;

    /**
     * Set in login and read by syncGroupBroadcast, so that method relies on login having run
     * first.
     */
    private String username;
    /**
     * Set only after the next screen is chosen, so onFailureResult cannot call exit with an unset
     * target.
     */
    private boolean loggedIn=false;

    /**
     * A null activity returns null and leaves the stored activity unchanged; otherwise the stored
     * activity is replaced for all later steps.
     */
    public static LoginManager getInstance(Activity activity) {
        if(activity==null)
            return null;
        mActivity=activity;
        return ourInstance;
    }

    private LoginManager(Activity activity) {

        mActivity = activity;
    }

    private void syncUserRegResponse() {
        new SyncUserRegResponseTask(mActivity, userRegisterResponse).execute();
    }

    /**
     * Does the data sync off the main thread and holds the context weakly; the dialog and screen
     * choice are handled in the main-thread callbacks.
     */
    private class SyncUserRegResponseTask extends AsyncTask<Void,Void,Void>{

        WeakReference<Context> mContext;
        private UserRegisterResponse userRegisterResponse;

        public SyncUserRegResponseTask(Context context, UserRegisterResponse userRegisterResponse){
            this.mContext = new WeakReference<>(context);
            this.userRegisterResponse=userRegisterResponse;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Checks the static activity, not the weak context; when it is finishing, no dialog is
            // shown.
            if (!mActivity.isFinishing()) {
                dialog = new ProgressDialog(mContext.get());
                dialog.setMessage(mContext.get().getString(R.string.syncing_user_data));
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(userRegisterResponse!=null){
                RenvetoManager.initializeApp(mContext.get());
                syncGroupBroadcast(userRegisterResponse);
                if(userRegisterResponse!=null){
                    Profile profile = new Profile();
                    profile.setFirstName(userRegisterResponse.getFirstName());
                    profile.setLastName(userRegisterResponse.getLastName());
                    profile.setEmail(userRegisterResponse.getEmail());
                    profile.setJoinDate(userRegisterResponse.getJoinDate());
                    profile.setPhoneNumber(userRegisterResponse.getPhoneNumber());
                    CharSequence[] genderSelectionOptionsValues = mContext.get().getResources().getTextArray(R.array.genderSelectionOptionsValues);
                    if(userRegisterResponse.getGender()!=null){
                        // Compares case-insensitively with the first option and stores that
                        // option's own spelling. Any other non-null value, including an unexpected
                        // one, is stored as the second option.
                        if(userRegisterResponse.getGender().toLowerCase().equals(genderSelectionOptionsValues[0].toString().toLowerCase()))
                            profile.setGender(genderSelectionOptionsValues[0].toString());
                        else
                            profile.setGender(genderSelectionOptionsValues[1].toString());
                    }
                    if(userRegisterResponse.getDateOfBirth()!=null)
                        profile.setBirthdate(userRegisterResponse.getDateOfBirth().getTime());
                    // The avatar location is derived from the user's JID rather than read from the
                    // response.
                    String avatarServerUrl = ImageUtility.getAvatarServerUrl(userRegisterResponse.getUserJid());
                    profile.setDisplayPictureUrl(avatarServerUrl);
                    DBAdapter.getInstance().insertLocalProfile(profile);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Compared against REGISTER_PROFILE_INFO_NOT_UPDATE below to decide whether the
            // profile screen comes next.
            int lastRegStepDone = ApplicationStateData.getInstance().getLogin().getLastRegistrationState();
            clazz=RegistrationActivity.class;
            action="";
            // A Google Drive backup sets the restore action; any other backup system marks restore
            // as done right away.
            if(userRegisterResponse.getBackupSystem()==BackupSettingsActivity.BackupSystem.GOOGLE_DRIVE.ordinal()) {
                action = "ACTION_RESTORE_BACKUP";
            }else{
                RenvetoManager.setRestoreDone();
            }

            // Restore takes priority over the profile-info registration step; only when neither applies is XMPP
            // started and the posting screen opened.
            if(userRegisterResponse.getBackupSystem()==BackupSettingsActivity.BackupSystem.GOOGLE_DRIVE.ordinal()){
                //continue from restore backup
                clazz=RestoreActivity.class;
            }else if(lastRegStepDone==Constants.REGISTER_PROFILE_INFO_NOT_UPDATE){
                clazz=ProfileInfoActivity.class;
            }else{
                RenvetoManager.setRestoreDone();
                // XMPP is started only on this path.
                RenvetoManager.startXmppService(mContext.get());
                clazz= LocalPostingActivity.class;
                action = "ACTION_INITIALIZE_APP";
            }

            //sync post categories from server
            RenvetoManager.SyncPostCategories(mContext.get(), LoginManager.this); //the result callback calls exit
            loggedIn = true;
        }
    }

    /**
     * Writes each group, broadcast and post in the response to local storage, along with its
     * members or images.
     */
    private void syncGroupBroadcast(UserRegisterResponse userRegisterResponse){
        String userJid = userRegisterResponse.getUserJid();
        // get list of group data
        List<GroupInfoResponse> groupInfoResponses = userRegisterResponse.getGroupInfoResponse();
        for (GroupInfoResponse groupInfoResponse : groupInfoResponses) {
            String groupJid = groupInfoResponse.getGroupJid();
            String groupSubject = groupInfoResponse.getGroupSubject();
            List<GroupMembers> groupMembers = groupInfoResponse.getGroupMembers();
            String ownerJid = groupInfoResponse.getOwnerJid();
            boolean me = false;
            // Owned only when the owner JID equals the user's own JID; a null owner counts as not
            // owned.
            if (ownerJid != null && ownerJid.equals(userJid))
                me = true;
            // -1 marks an unknown creation time when the server sends no date.
            long createdTime = -1;

            if (groupInfoResponse.getCreatedDate() != null) {
                createdTime = RenvetoManager.formatServerDate(groupInfoResponse.getCreatedDate());
            }

            GroupManager.getInstance().addConversation(groupJid, groupSubject, false, me, 0, true, ownerJid, createdTime);
            LinkedHashMap<String, String> hashMap = ListUtil.convertMemberListIntoMap(groupMembers);
            // The user is removed from the member map, so only the other participants are added.
            hashMap.remove(userJid);
            GroupManager.getInstance().addMemberParticipants(groupJid, hashMap, userJid);
        }
        //broadcast data
        List<BroadcastInfoResponse> broadcastInfoResponses = userRegisterResponse.getBroadcastInfoResponse();
        // get broadcast list and save
        for (BroadcastInfoResponse broadcastInfoResponse : broadcastInfoResponses) {
            String broadcastJid = broadcastInfoResponse.getBroadcastJid();
            String subject = broadcastInfoResponse.getListName();
            List<BroadcastMembers> broadcastMembers = broadcastInfoResponse.getBroadcastMembers();
            // Gets or creates the broadcast's chat window; its last message time is set to the
            // current time.
            ChatWindow chatWindow = ApplicationStateData.getInstance().getAddChatWindow(broadcastJid, ChatWindow.ChatType.BROADCAST);
            chatWindow.setNickname(subject);
            chatWindow.setLastMessageTime(RenvetoManager.getCurrentTime());

            if (broadcastInfoResponse.getCreatedDate() != null) {
                // The created date arrives as a decimal string; a non-numeric value throws
                // NumberFormatException.
                long createdDate = Long.parseLong(broadcastInfoResponse.getCreatedDate());
                chatWindow.setCreateDate(createdDate);
            }
            // Every broadcast in the response is marked as owned by this user.
            chatWindow.setOwned(true);
            ApplicationStateData.getInstance().setChatWindow(chatWindow);

            if (broadcastMembers != null && broadcastMembers.size() > 0) {
                for (BroadcastMembers broadcastMember : broadcastMembers) {
                    RenvetoManager.addBroadcastParticipants(broadcastMember.getUserJid(), chatWindow.getChatWindowId());
                }
            }
        }

        List<UserPost> posts = userRegisterResponse.getPosts();
        if(posts!=null&&posts.size()>0){
            for(UserPost post: posts){
                MyPost myPost = new MyPost(post);
                // A post counts as an offer when its poster ID differs from username. For example,
                // username "user1" and poster "user2" gives true.
                myPost.setOffer(!username.equals(post.getPosterId()));
                DBAdapter.getInstance().insert(myPost);
                if(myPost.getImages()!=null){
                    for(String image: myPost.getImages()){
                        // One media row per image, keyed by the post ID so it links to the post
                        // inserted just above.
                        MyPostMedia myPostMedia = new MyPostMedia(myPost.getPostId(), image);
                        DBAdapter.getInstance().insert(myPostMedia);
                    }

                }
            }
        }

    }

    /**
     * Non-forcing overload, so the database key is updated through resetKey.
     */
    public void login(UserRegisterResponse userRegisterResponse, FacebookUser facebookUser, String
            phoneNumber) {
        login(userRegisterResponse, false,facebookUser, phoneNumber);
    }

    public void login(UserRegisterResponse userRegisterResponse, boolean forceReset, FacebookUser facebookUser, String
            phoneNumber) {
        this.userRegisterResponse = userRegisterResponse;
        // Falls back to the local part of the user JID when the response has no first name.
        if(userRegisterResponse.getFirstName()==null){
            username = XmppStringUtils.parseLocalpart(userRegisterResponse.getUserJid());
        }else{
            username = this.userRegisterResponse.getFirstName();
        }

        Context context = mActivity;
        // Nothing happens unless the response has encryption on and the device runs API 18 or
        // later; otherwise there is no dialog, sync or navigation.
        if (userRegisterResponse.getEncryption() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // A password reset opens the new password screen and skips the sync.
            if(userRegisterResponse.isPasswordReset()){
                //goto new password screen
                RenvetoManager.addEvent(mActivity, ANALYTICS_NEW_PASSWORD);
                ApplicationStateManagementUtility.launchActivityForResult(mActivity, LoginActivity.REQUEST_CODE_RESET_PASSWORD,
                        NewPasswordActivity.class);

            }else{
                //login successful create keystore
                try {
                    // Any failure in the keystore entry or the key update is logged and returns,
                    // so no analytics event, get-started flag or sync follows.
                    RenvetoManager.makeNewKeystoreEntry(context, userRegisterResponse.getEncryptionKey());
                    //update db key
                    if (forceReset)
                        DBAdapter.getInstance().forceResetKey(userRegisterResponse.getEncryptionKey());
                    else
                        DBAdapter.getInstance().resetKey(userRegisterResponse.getEncryptionKey());
                } catch (Exception e) {
                    LogUtility.error(TAG, "Exception ", e);
                    return;
                }

                String eventKey = ANALYTICS_REGISTER_EMAIL_PASSWORD_SUCCESS;
                // Facebook takes precedence over phone number; with neither, the email event is
                // recorded.
                if(facebookUser!=null){
                    eventKey = ANALYTICS_REGISTER_FACEBOOK_LOGIN_COMPLETE;
                }else if(phoneNumber!=null){
                    eventKey=ANALYTICS_REGISTER_PHONE_NUMBER_PASSWORD_SUCCESS;
                }
                RenvetoManager.addEvent(mActivity, eventKey);
                //set getstarted
                DBAdapter.getInstance().setGetStarted(true);
                // Sync runs only after the key is stored and get-started is set, because the task
                // writes to the database.
                syncUserRegResponse();
            }
        }
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object tag) {
        // Only a category list response ends the flow; other success responses are ignored.
        if(response instanceof CategoryListResponse){
            exit();
        }
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object tag) {
        // Failures that arrive before loggedIn is set are ignored.
        if(loggedIn){
            exit();
        }
    }

    private void exit(){
        if(dialog!=null&&dialog.isShowing())
            dialog.dismiss();

        // Closes every activity in the task's affinity, launches the chosen screen with the chosen
        // action, then finishes the stored activity as well.
        ActivityCompat.finishAffinity(mActivity);
        ApplicationStateManagementUtility.launchActivityAndCloseAllAbove(mActivity, clazz, null, action, ApplicationStateManagementUtility.DEFAULT_ANIMATION);
        mActivity.finish();
    }
}
