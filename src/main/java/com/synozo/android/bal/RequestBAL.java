/*
 * Builds the Request objects for account, contact, group, broadcast, posting and backup calls from
 * the caller's arguments plus credentials cached in static fields. initDeviceParams caches the api
 * key, api shared secret and device id from the stored device registration, and
 * initPostLoginParams caches the session key and user shared secret from the login data. Builders
 * called before those run send null for whatever is not yet cached, apart from the api key that
 * getApiKey fills lazily. Most builders set the session and api key on a UserRequest subtype and
 * pass it to getRequestFilledInstance, which wraps it and adds the timestamp, both secrets, app
 * version, platform and flavor. The pre-login builders instead use the four-argument Request
 * constructor with the cached apiKey and deviceID fields.
 */
package com.synozo.android.bal;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.renveto.clientapi.bean.BackupUpdatedRequest;
import com.renveto.clientapi.bean.BroadcastCreateRequest;
import com.renveto.clientapi.bean.BroadcastDeleteRequest;
import com.renveto.clientapi.bean.BroadcastRemoveRequest;
import com.renveto.clientapi.bean.BroadcastUpdateRequest;
import com.renveto.clientapi.bean.ChangePasswordRequest;
import com.renveto.clientapi.bean.ContactSyncRequest;
import com.renveto.clientapi.bean.DeleteUserRequest;
import com.renveto.clientapi.bean.DeviceInfo;
import com.renveto.clientapi.bean.FileInfo;
import com.renveto.clientapi.bean.ForgotPasswordInfo;
import com.renveto.clientapi.bean.GroupAvatarInfo;
import com.renveto.clientapi.bean.GroupCreateRequest;
import com.renveto.clientapi.bean.GroupDeleteRequest;
import com.renveto.clientapi.bean.GroupLeaveRequest;
import com.renveto.clientapi.bean.InviteUser;
import com.renveto.clientapi.bean.Request;
import com.renveto.clientapi.bean.RequestWithJidList;
import com.renveto.clientapi.bean.UpdateNumberRequest;
import com.renveto.clientapi.bean.UploadInfo;
import com.renveto.clientapi.bean.UserInfoRequest;
import com.renveto.clientapi.bean.UserPinInfo;
import com.renveto.clientapi.bean.UserProfileRequest;
import com.renveto.clientapi.bean.UserRequest;
import com.renveto.posting.clientapi.beans.request.CategoryListRequest;
import com.renveto.posting.clientapi.beans.request.FindPostRequest;
import com.renveto.posting.clientapi.beans.request.NewPostRequest;
import com.renveto.posting.clientapi.beans.request.PostAnswerRequest;
import com.renveto.posting.clientapi.beans.request.PostDetailRequest;
import com.renveto.posting.clientapi.beans.request.PostReactRequest;
import com.renveto.posting.clientapi.beans.request.PosterProfileRequest;
import com.renveto.posting.clientapi.beans.request.UpdatePostRequest;
import com.renveto.posting.clientapi.beans.request.UploadPostImagesRequest;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.dataholder.ApplicationStateData;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * RequestBAL used to construct all the request object so that it can be sent to the server
 */

public class RequestBAL
{
    /**
     * Cached from the device registration by initDeviceParams or lazily by getApiKey; the
     * pre-login builders read this field directly, so it is null there if neither has run.
     */
    private static String apiKey;
    /**
     * Null until initPostLoginParams runs; every post-login builder copies it into its bean
     * without checking.
     */
    private static String sessionKey;
    /**
     * Login-time secret that getRequestFilledInstance attaches to each wrapped request; null
     * before initPostLoginParams.
     */
    private static String userSharedSecret;
    /**
     * Registration-time secret that getRequestFilledInstance attaches to each wrapped request; set
     * only by initDeviceParams.
     */
    private static String apiSharedSecret;
    /**
     * Set by initDeviceParams only when device info exists; otherwise it keeps its earlier value,
     * which starts as null.
     */
    private static String deviceID;
    /**
     * Copied from the login data by initPostLoginParams.
     */
    private static Long timeDiff;
    private static String timeStamp;
    private static Long timeStampValue;
    /**
     * Captured once when the class loads and read by the builders for device info, registration
     * and login data.
     */
    private static ApplicationStateData data = ApplicationStateData.getInstance();

    /**
     * Wraps the stored DeviceInfo rather than a UserRequest, so no session, api key or secrets are
     * attached, only the timestamp, app version, platform and flavor. Device info must already be
     * stored, because its app version is read without a null check.
     */
    public static Request getRegistrationRequest() {
        Request registrationRequest = new Request(ApplicationStateData.getInstance()
                .getDeviceInfo());
        registrationRequest.setServerTimestamp(getServerTimeStamp());
        registrationRequest.setAppVersion(data.getDeviceInfo().getAppVersion());
        registrationRequest.setPlatform("Android");
        registrationRequest.setFlavor("wiva");
        return registrationRequest;
    }

    /**
     * Returns null when no device registration bean is stored yet, so callers must check the
     * result before sending it. The api key is read directly from the registration bean, not from
     * the cached field.
     */
    public static Request getLoginRequest(String userName, String userpassword,
                                          String email, AccessToken accessToken,  String locale) {
        // This check also protects the getDeviceRegistrationBean().getApiKey() call below from a
        // null bean.
        if(!isConnected()){
            return null;
        }
        UserInfoRequest loginRequest = new UserInfoRequest();
        loginRequest.setApiKey(ApplicationStateData.getInstance().getDeviceRegistrationBean().getApiKey());
        loginRequest.setUserName(userName);
        loginRequest.setPassword(userpassword);
        loginRequest.setEmail(email);
        loginRequest.setLocaleLanguage(locale);
        // Facebook token fields are copied only for a Facebook login. Permission sets are joined
        // with commas, so {email, public_profile} becomes "email,public_profile" in the set's
        // iteration order. Each optional Date is sent as epoch milliseconds in a string, so 1500
        // ms becomes "1500", and a null date leaves that field unset.
        if (accessToken != null) {
            loginRequest.setFacebookId(accessToken.getUserId());
            loginRequest.setAccessToken(accessToken.getToken());
            loginRequest.setApplicationId(accessToken.getApplicationId());
            loginRequest.setPermissions(TextUtils.join(",", accessToken.getPermissions()));
            loginRequest.setDeclinedPermissions(TextUtils.join(",", accessToken.getDeclinedPermissions()));
            loginRequest.setAccessTokenSource(accessToken.getSource().name());
            if (accessToken.getExpires() != null) {
                loginRequest.setExpires(String.valueOf(accessToken.getExpires().getTime()));
            }
            if (accessToken.getLastRefresh() != null) {
                loginRequest.setLastRefresh(String.valueOf(accessToken.getLastRefresh().getTime()));
            }
            if (accessToken.getDataAccessExpirationTime() != null) {
                loginRequest.setDataAccessExpirationTime(String.valueOf(accessToken.getDataAccessExpirationTime().getTime()));
            }
        }
        // Built with the one-argument constructor, so unlike getRequestFilledInstance no shared
        // secrets are attached.
        Request request = new Request(loginRequest);
        request.setServerTimestamp(getServerTimeStamp());
        request.setAppVersion(data.getDeviceInfo().getAppVersion());
        request.setPlatform("Android");
        request.setFlavor("wiva");
        return request;
    }

    /**
     * Unlike getLoginRequest, the Facebook id comes from fbUserId and not from the token, and the
     * token branch does not set it. No isConnected check is made, so with no registration bean and
     * nothing cached the api key is null.
     */
    public static Request getUserRegistrationRequest(String username, String password, String email, String fbUserId, AccessToken accessToken, String number, String locale) {

        UserInfoRequest userInfoRequest = new UserInfoRequest();
        userInfoRequest.setApiKey(getApiKey());
        userInfoRequest.setUserName(username);
        userInfoRequest.setPassword(password);
        userInfoRequest.setEmail(email);
        userInfoRequest.setNumber(number);
        userInfoRequest.setFacebookId(fbUserId);
        userInfoRequest.setLocaleLanguage(locale);
        if (accessToken != null) {
            userInfoRequest.setAccessToken(accessToken.getToken());
            userInfoRequest.setApplicationId(accessToken.getApplicationId());
            userInfoRequest.setPermissions(TextUtils.join(",", accessToken.getPermissions()));
            userInfoRequest.setDeclinedPermissions(TextUtils.join(",", accessToken.getDeclinedPermissions()));
            userInfoRequest.setAccessTokenSource(accessToken.getSource().name());
            if (accessToken.getExpires() != null) {
                userInfoRequest.setExpires(String.valueOf(accessToken.getExpires().getTime()));
            }
            if (accessToken.getLastRefresh() != null) {
                userInfoRequest.setLastRefresh(String.valueOf(accessToken.getLastRefresh().getTime()));
            }
            if (accessToken.getDataAccessExpirationTime() != null) {
                userInfoRequest.setDataAccessExpirationTime(String.valueOf(accessToken.getDataAccessExpirationTime().getTime()));
            }
        }
        userInfoRequest.setApiKey(RequestBAL.getApiKey());
        // Empty session key because the user has no session yet; the outer Request takes the api
        // key and device id straight from the cached fields.
        userInfoRequest.setSessionKey("");
        // The clock is read twice, once for the constructor and once for setServerTimestamp, so
        // the two readings can differ by the time between the calls.
        Request userRequest = new Request(apiKey, deviceID, getServerTimeStamp(), userInfoRequest);
        userRequest.setServerTimestamp(getServerTimeStamp());
        return userRequest;
    }

    /**
     * Looks up a user by any of email, user name, Facebook id or number; the inner bean gets no
     * api key, and the outer Request carries the cached apiKey field.
     */
    public static Request getJidRequest(String email, String userName, String userID, String number) {
        UserInfoRequest jidRequest = new UserInfoRequest();
        jidRequest.setEmail(email);
        jidRequest.setUserName(userName);
        jidRequest.setFacebookId(userID);
        jidRequest.setNumber(number);
        jidRequest.setSessionKey("");
        Request request =  new Request(apiKey, deviceID, getServerTimeStamp(), jidRequest);
        request.setServerTimestamp(getServerTimeStamp());
        return request;
    }

    /**
     * Same pre-login shape as getJidRequest, with only the Facebook id filled in.
     */
    public static Request checkUserExist(String fbUserId) {
        UserInfoRequest userExistRequest = new UserInfoRequest();
        userExistRequest.setFacebookId(fbUserId);
        userExistRequest.setSessionKey("");
        Request request = new Request(apiKey, deviceID, getServerTimeStamp(), userExistRequest);
        request.setServerTimestamp(getServerTimeStamp());
        return request;
    }
    /**
     * This and the other builders that read sessionKey need initPostLoginParams to have run first,
     * or the session key and user shared secret are sent as null.
     */
    public static  Request getChangePasswordRequest(String oldPass, String newPass) {
        ChangePasswordRequest changePassword = new ChangePasswordRequest();
        changePassword.setApiKey(getApiKey());
        changePassword.setOldPassword(oldPass);
        changePassword.setDesiredPassword(newPass);
        changePassword.setSessionKey(sessionKey);
        return getRequestFilledInstance(changePassword);
    }
    /**
     * userData is stored on the bean and is not passed to getRequestFilledInstance.
     */
    public static Request getForgotPasswordRequest(String username, Object userData) {
        ForgotPasswordInfo forgotPasswordInfo = new ForgotPasswordInfo();
        forgotPasswordInfo.setApiKey(getApiKey());
        forgotPasswordInfo.setUsername(username);
        forgotPasswordInfo.setSessionKey(sessionKey);
        forgotPasswordInfo.setUserData(userData);
        return getRequestFilledInstance(forgotPasswordInfo);
    }

    /**
     * Builds a DeleteUserRequest with exactly the same fields as getDeleteUserRequest, so the two
     * results are identical as data for the same arguments.
     */
    public static Request getVerifyUserRequest(String username, String password, String userJid, String fbUserId, Object userData) {
        DeleteUserRequest verifyRequest = new DeleteUserRequest();
        verifyRequest.setSessionKey(sessionKey);
        verifyRequest.setApiKey(getApiKey());
        verifyRequest.setUsername(username);
        verifyRequest.setPassword(password);
        verifyRequest.setUserJid(userJid);
        verifyRequest.setFbUserId(fbUserId);
        verifyRequest.setUserData(userData);
        return getRequestFilledInstance(verifyRequest);
    }

    public static Request getDeleteUserRequest(String username, String password, String userJid, String fbUserId, Object userData) {
        DeleteUserRequest deleteRequest = new DeleteUserRequest();
        deleteRequest.setSessionKey(sessionKey);
        deleteRequest.setApiKey(getApiKey());
        deleteRequest.setUsername(username);
        deleteRequest.setPassword(password);
        deleteRequest.setUserJid(userJid);
        deleteRequest.setFbUserId(fbUserId);
        deleteRequest.setUserData(userData);
        return getRequestFilledInstance(deleteRequest);
    }
    /**
     * The new number is also stored as the bean's userData. The account id is set only when
     * updatePhoneNumberFor is non-null; otherwise the bean keeps its own value.
     */
    public static Request getUpdatePhoneNumberRequest(String phoneNumber, String updatePhoneNumberFor) {
        UpdateNumberRequest editMsisdn = new UpdateNumberRequest();
        editMsisdn.setSessionKey(sessionKey);
        editMsisdn.setApiKey(getApiKey());
        editMsisdn.setNumber(phoneNumber);
        editMsisdn.setUserData(phoneNumber);
        if (updatePhoneNumberFor != null) {
            editMsisdn.setAccountId(updatePhoneNumberFor);
        }
        return getRequestFilledInstance(editMsisdn);
    }

    public static Request getVerifyPinRequest(String pin) {
        UserPinInfo verifyPinRequest = new UserPinInfo();
        verifyPinRequest.setSessionKey(sessionKey);
        verifyPinRequest.setApiKey(getApiKey());
        verifyPinRequest.setPin(pin);
        return getRequestFilledInstance(verifyPinRequest);
    }
    /**
     * Reuses the UserPinInfo bean of getVerifyPinRequest and places registeredId in its pin field.
     */
    public static Request getRresendRequest(String registeredId) {
            UserPinInfo pinrequestInfo = new UserPinInfo();
            pinrequestInfo.setSessionKey(sessionKey);
            pinrequestInfo.setApiKey(getApiKey());
            pinrequestInfo.setPin(registeredId);
        return getRequestFilledInstance(pinrequestInfo);
    }

    /**
     * Both sets are passed as given; no normalization happens here beyond the uniqueness a Set
     * already enforces.
     */
    public static Request getContactsSyncRequest(Set<String> contactNumbers, Set<String> contactNumberUnnormalized) {
        ContactSyncRequest contactSyncRequest = new ContactSyncRequest();
        contactSyncRequest.setApiKey(getApiKey());
        contactSyncRequest.setSessionKey(sessionKey);
        contactSyncRequest.setContactNumbers(contactNumbers);
        contactSyncRequest.setContactNumbersUnnormalized(contactNumberUnnormalized);
        return getRequestFilledInstance(contactSyncRequest);
    }

    /**
     * invitedContacts goes to the usernames field and unnormalisedNumber to the numbers field.
     */
    public static Request getInviteRequest(Set<String> invitedContacts, Set<String> unnormalisedNumber) {
        InviteUser inviteUser = new InviteUser();
        inviteUser.setUsernames(invitedContacts);
        inviteUser.setNumbers(unnormalisedNumber);
        inviteUser.setSessionKey(sessionKey);
        inviteUser.setApiKey(getApiKey());
        return getRequestFilledInstance(inviteUser);
    }

    /**
     * Uses the same RequestWithJidList bean as getProfileRequest, so both methods produce
     * identical fields for the same list.
     */
    public static Request getBlockUserRequest(List<String> contactJids) {
        RequestWithJidList requestWithJidList = new RequestWithJidList();
        requestWithJidList.setJids(contactJids);
        requestWithJidList.setSessionKey(sessionKey);
        requestWithJidList.setApiKey(getApiKey());
        return getRequestFilledInstance(requestWithJidList);
    }

    /**
     * Both a File and a byte array are set, and neither is checked for null here; the long
     * userData is boxed into the bean's userData.
     */
    public static Request getFileUploadRequest(String receiver, File file, long userData, byte[] bytes, String fileName) {
        UploadInfo uploadInfo = new UploadInfo();
        uploadInfo.setSessionKey(sessionKey);
        uploadInfo.setApiKey(getApiKey());
        uploadInfo.setFile(file);
        uploadInfo.setByteResource(bytes);
        uploadInfo.setTo(receiver);
        uploadInfo.setUserData(userData);
        uploadInfo.setFileName(fileName);
        return getRequestFilledInstance(uploadInfo);
    }

    public static Request getProfileRequest(List<String> jids) {
        RequestWithJidList requestWithJidList = new RequestWithJidList();
        requestWithJidList.setJids(jids);
        requestWithJidList.setSessionKey(sessionKey);
        requestWithJidList.setApiKey(getApiKey());
        return getRequestFilledInstance(requestWithJidList);
    }

    public static Request getUserProfileEmailRequest(String email) {
        UserProfileRequest userProfileRequest = new UserProfileRequest();
        userProfileRequest.setEmail(email);
        userProfileRequest.setSessionKey(sessionKey);
        userProfileRequest.setApiKey(getApiKey());
        return getRequestFilledInstance(userProfileRequest);
    }
    /**
     * Called by ProfileBAL with the values it received in args[0] through args[3].
     */
    public static Request getUserProfileRequest( String firstname, String lastname, String gender, Date dateOfBirth) {
        UserProfileRequest userProfileRequest = new UserProfileRequest();
        userProfileRequest.setFirstName(firstname);
        userProfileRequest.setLastName(lastname);
        userProfileRequest.setGender(gender);
        userProfileRequest.setDateOfBirth(dateOfBirth);
        userProfileRequest.setSessionKey(sessionKey);
        userProfileRequest.setApiKey(getApiKey());
        return getRequestFilledInstance(userProfileRequest);
    }
    /**
     * A bare UserRequest carrying only the session and api key; getRequestFilledInstance adds the
     * timestamp.
     */
    public static Request getSyncTimeRequest() {
        UserRequest userRequest = new UserRequest();
        userRequest.setSessionKey(sessionKey);
        userRequest.setApiKey(getApiKey());
        return getRequestFilledInstance(userRequest);
    }
    /**
     * Shared tail of the post-login builders; delegates with a null second argument.
     */
    private static Request getRequestFilledInstance(UserRequest userRequest) {
        return getRequestFilledInstance(userRequest, null);
    }

    /**
     * Wraps the bean and adds the current clock reading, both cached secrets, the app version from
     * the stored DeviceInfo and fixed platform and flavor strings. DeviceInfo must be stored,
     * otherwise getAppVersion is called on null.
     */
    private static Request getRequestFilledInstance(UserRequest userRequest, Object o) {
        Request request = new Request(userRequest);
        request.setServerTimestamp(getServerTimeStamp());
        request.setSharedSecret(userSharedSecret);
        request.setApiSharedSecret(apiSharedSecret);
        request.setAppVersion(data.getDeviceInfo().getAppVersion());
        request.setPlatform("Android");
        request.setFlavor("wiva");
        return request;
    }

    /**
     * Current time from RenvetoManager in milliseconds, written as a decimal string, e.g. 1500
     * becomes "1500".
     */
    private static String getServerTimeStamp() {
      return String.valueOf(RenvetoManager.getCurrentTimeMillis());
    }

    /**
     * Must run after device registration is stored, because the registration bean is dereferenced
     * twice without a null check. It overwrites any api key that getApiKey cached earlier.
     */
    public static void initDeviceParams() {
        apiKey = data.getDeviceRegistrationBean().getApiKey();
        apiSharedSecret = data.getDeviceRegistrationBean().getSharedSecret();
        DeviceInfo deviceInfo = data.getDeviceInfo();
        if (deviceInfo != null)
            deviceID = deviceInfo.getDeviceId();

    }

    /**
     * Lazy fill: when the field is null and a registration bean exists, it copies that bean's key,
     * so a call made after registration finds the key even if initDeviceParams never ran. Returns
     * null when neither source has a key.
     */
    private static String getApiKey() {
        if(apiKey == null && ApplicationStateData.getInstance().getDeviceRegistrationBean() != null)
            apiKey = ApplicationStateData.getInstance().getDeviceRegistrationBean().getApiKey();
        return apiKey;
    }

    /**
     * Must run after login data is stored, since getLogin() is dereferenced without a check. Until
     * this runs, sessionKey and userSharedSecret stay null and every post-login builder sends them
     * as null.
     */
    public static void initPostLoginParams() {
        sessionKey = data.getLogin().getSessionKey();
        userSharedSecret = data.getLogin().getSharedSecret();
        timeDiff = data.getLogin().getTimeDiff();
    }

    public static Request getAvatarUploadRequest(File file) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setSessionKey(sessionKey);
        fileInfo.setApiKey(getApiKey());
        fileInfo.setFile(file);
        return getRequestFilledInstance(fileInfo);
    }

    /**
     * profilePic goes to the main file field and icon to the small file field.
     */
    public static Request getGroupAvatarUploadRequest(File profilePic, File icon, String groupJid) {
        GroupAvatarInfo fileInfo = new GroupAvatarInfo();
        fileInfo.setSessionKey(sessionKey);
        fileInfo.setApiKey(getApiKey());
        fileInfo.setFile(profilePic);
        fileInfo.setSmallFile(icon);
        fileInfo.setGroupJid(groupJid);
        return getRequestFilledInstance(fileInfo);
    }

    public static Request getGroupLeaveRequest(String jID) {
        GroupLeaveRequest leaveRequest = new GroupLeaveRequest();
        leaveRequest.setSessionKey(sessionKey);
        leaveRequest.setApiKey(getApiKey());
        leaveRequest.setGroupJid(jID);
        return getRequestFilledInstance(leaveRequest);
    }

    /**
     * The caller supplies groupJID, which is sent together with the member set, group name and
     * userData.
     */
    public static Request getGroupCreateRequest(String groupName, String groupJID, Set<String> participantJids, Object userData) {
        GroupCreateRequest groupRequest = new GroupCreateRequest();
        groupRequest.setSessionKey(sessionKey);
        groupRequest.setApiKey(getApiKey());
        groupRequest.setGroupJid(groupJID);
        groupRequest.setGroupMembers(participantJids);
        groupRequest.setGroupName(groupName);
        groupRequest.setUserData(userData);
        return getRequestFilledInstance(groupRequest);
    }
    public static Request getGroupDeleteRequest(String jID) {
        GroupDeleteRequest deleteRequest = new GroupDeleteRequest();
        deleteRequest.setSessionKey(sessionKey);
        deleteRequest.setApiKey(getApiKey());
        deleteRequest.setGroupJid(jID);
        return getRequestFilledInstance(deleteRequest);
    }
    public static Request getBroadcastCreateRequest(String listName, String listJID, Set<String> receivers, Object object) {
        BroadcastCreateRequest broadcastCreateRequest = new BroadcastCreateRequest();
        broadcastCreateRequest.setSessionKey(sessionKey);
        broadcastCreateRequest.setApiKey(getApiKey());
        broadcastCreateRequest.setBroadcastMembers(receivers);
        broadcastCreateRequest.setListName(listName);
        broadcastCreateRequest.setUserData(object);
        return getRequestFilledInstance(broadcastCreateRequest);
    }

    public static Request getBroadcastUpdateRequest(String listName, String listJID, Set<String> receivers, Object object) {
        BroadcastUpdateRequest broadcastUpdateRequest = new BroadcastUpdateRequest();
        broadcastUpdateRequest.setSessionKey(sessionKey);
        broadcastUpdateRequest.setApiKey(getApiKey());
        broadcastUpdateRequest.setBroadcastJid(listJID);
        broadcastUpdateRequest.setBroadcastMembers(receivers);
        broadcastUpdateRequest.setListName(listName);
        broadcastUpdateRequest.setUserData(object);
        return getRequestFilledInstance(broadcastUpdateRequest);
    }

    /**
     * broadcastMembers is passed to setUserJid as a whole set.
     */
    public static Request getBroadcastRemoveRequest(String broadcastJid, Set<String> broadcastMembers) {
        BroadcastRemoveRequest broadcastRemoveRequest = new BroadcastRemoveRequest();
        broadcastRemoveRequest.setSessionKey(sessionKey);
        broadcastRemoveRequest.setApiKey(getApiKey());
        broadcastRemoveRequest.setBroadcastJid(broadcastJid);
        broadcastRemoveRequest.setUserJid(broadcastMembers);

        return getRequestFilledInstance(broadcastRemoveRequest);
    }

    public static Request getBroadcastDeleteRequest(String listJid) {
        BroadcastDeleteRequest broadcastDeleteRequest = new BroadcastDeleteRequest();
        broadcastDeleteRequest.setSessionKey(sessionKey);
        broadcastDeleteRequest.setApiKey(getApiKey());
        broadcastDeleteRequest.setListJid(listJid);
        return getRequestFilledInstance(broadcastDeleteRequest);
    }

    /**
     * Carries both exact and approximate coordinates plus the showActualLocation flag, and sets
     * parentCategoryId and categoryId separately. amount and the coordinates are primitives, so
     * they cannot be null, and values such as 0.0 are sent as given.
     */
    public static Request getNewPostRequest(String categoryId, List<String> images, String heading,
                                            String description, double amount, double longitude,
                                            double latitude, double approxLongitude, double approxLatitude,
                                            String city, String country, String state,
                                            String currency, String keywords, String parentCategoryId,
                                            boolean showActualLocation, Object userData) {
        NewPostRequest newPostRequest = new NewPostRequest();
        newPostRequest.setSessionKey(sessionKey);
        newPostRequest.setApiKey(getApiKey());
        newPostRequest.setParentCategoryId(parentCategoryId);
        newPostRequest.setCategoryId(categoryId);
        newPostRequest.setImages(images);
        newPostRequest.setHeading(heading);
        newPostRequest.setDescription(description);
        newPostRequest.setAmount(amount);
        newPostRequest.setLongitude(longitude);
        newPostRequest.setLatitude(latitude);
        newPostRequest.setApproxLatitude(approxLatitude);
        newPostRequest.setApproxLongitude(approxLongitude);
        newPostRequest.setCity(city);
        newPostRequest.setCountry(country);
        newPostRequest.setState(state);
        newPostRequest.setCurrency(currency);
        newPostRequest.setKeywords(keywords);
        newPostRequest.setUserData(userData);
        newPostRequest.setShowActualLocation(showActualLocation);

        return getRequestFilledInstance(newPostRequest);
    }
    public static Request getPostDetailRequest(String postID, Object userData) {
        PostDetailRequest postDetailRequest = new PostDetailRequest();
        postDetailRequest.setSessionKey(sessionKey);
        postDetailRequest.setApiKey(getApiKey());
        postDetailRequest.setPostId(postID);
        postDetailRequest.setUserData(userData);
        return getRequestFilledInstance(postDetailRequest);
    }

    public static Request getPosterProfileRequest(String jid, Object userData) {
        PosterProfileRequest posterProfileRequest = new PosterProfileRequest();
        posterProfileRequest.setSessionKey(sessionKey);
        posterProfileRequest.setApiKey(getApiKey());
        posterProfileRequest.setPosterId(jid);
        posterProfileRequest.setUserData(userData);
        return getRequestFilledInstance(posterProfileRequest);
    }

    public static Request getPostCategoryListRequest(long lastSyncTime, Object userData) {
        CategoryListRequest categoryListRequest = new CategoryListRequest();
        categoryListRequest.setSessionKey(sessionKey);
        categoryListRequest.setApiKey(getApiKey());
        categoryListRequest.setLastSyncTime(lastSyncTime);
        categoryListRequest.setUserData(userData);
        return getRequestFilledInstance(categoryListRequest);
    }
    /**
     * priceFrom and priceTo become the min and max amount, and postionRangeFrom and postionRangeTo
     * become the min and max radius around longitude and latitude.
     */
    public static Request getPostFindRequest(List<String> categories, String searchStr, FindPostRequest.SortOrder sortOrder,
                                             double priceFrom, double priceTo,double longitude, double latitude,
                                             double postionRangeFrom, double postionRangeTo, String currencyId,
                                             String parentCategoryId, FindPostRequest.SearchScope searchScope, Object userData,
                                             String pageContext) {
        FindPostRequest findPostRequest = new FindPostRequest();
        findPostRequest.setSessionKey(sessionKey);
        findPostRequest.setParentCategoryId(parentCategoryId);
        findPostRequest.setApiKey(getApiKey());
        findPostRequest.setCategories(categories);
        findPostRequest.setKeyword(searchStr);
        findPostRequest.setSortOrder(sortOrder);
        findPostRequest.setSearchScope(searchScope);
        findPostRequest.setMinAmount(priceFrom);
        findPostRequest.setMaxAmount(priceTo);
        findPostRequest.setLongitude(longitude);
        findPostRequest.setLatitude(latitude);
        findPostRequest.setMinRadius(postionRangeFrom);
        findPostRequest.setMaxRadius(postionRangeTo);
        findPostRequest.setCurrency(currencyId);
        findPostRequest.setUserData(userData);

        // A null pageContext leaves the bean's page context untouched instead of writing null into
        // it.
        if(pageContext != null)
            findPostRequest.setPageContext(pageContext);

        return getRequestFilledInstance(findPostRequest);
    }

    /**
     * byteResourcesIDs become the file names for
     * byteResources, and defaultImagePosition is sent as the default index.
     */
    public static Request getUploadPosterRequest(String postId, String[] byteResourcesIDs,
                                                 List<byte[]> byteResources, Object userData,
                                                 List<String> imageUrls, int defaultImagePosition) {
        UploadPostImagesRequest uploadPostImagesRequest = new UploadPostImagesRequest();
        uploadPostImagesRequest.setSessionKey(sessionKey);
        uploadPostImagesRequest.setApiKey(getApiKey());

        uploadPostImagesRequest.setPostId(postId);
        // The ids array and the byte list are passed as given; nothing here checks that their
        // lengths match or that defaultImagePosition is within range.
        uploadPostImagesRequest.setFileNames(byteResourcesIDs);
        uploadPostImagesRequest.setByteResources(byteResources);
        uploadPostImagesRequest.setUserData(userData);
        uploadPostImagesRequest.setPosterURLs(imageUrls);
        uploadPostImagesRequest.setDefaultIndex(defaultImagePosition);
        return getRequestFilledInstance(uploadPostImagesRequest);
    }

    /**
     * mode is sent unchanged as the reaction action string.
     */
    public static Request getPostReactRequest(String postJid, String mode, Object userData) {
        PostReactRequest postReactRequest = new PostReactRequest();
        postReactRequest.setSessionKey(sessionKey);
        postReactRequest.setApiKey(getApiKey());
        postReactRequest.setPostId(postJid);
        postReactRequest.setAction(mode);
        postReactRequest.setUserData(userData);
        return getRequestFilledInstance(postReactRequest);
    }

    /**
     * Unlike getNewPostRequest, no approximate coordinates or parent category are set.
     */
    public static Request getUpdatedPostRequest(String postId, String categoryId, List<String> images, String heading,
                                                String description, double amount, double longitude,
                                                double latitude, String city, String country,
                                                String sate, String currency, String tags, boolean shouldShowActualAddress, Object userData) {
        UpdatePostRequest updatePostRequest = new UpdatePostRequest();

        updatePostRequest.setPostId(postId);
        updatePostRequest.setSessionKey(sessionKey);
        updatePostRequest.setApiKey(getApiKey());
        updatePostRequest.setCategoryId(categoryId);
        updatePostRequest.setImages(images);
        updatePostRequest.setHeading(heading);
        updatePostRequest.setDescription(description);
        updatePostRequest.setAmount(amount);
        updatePostRequest.setLongitude(longitude);
        updatePostRequest.setLatitude(latitude);
        updatePostRequest.setCity(city);
        updatePostRequest.setCountry(country);
        updatePostRequest.setState(sate);
        updatePostRequest.setCurrency(currency);
        updatePostRequest.setKeywords(tags);
        updatePostRequest.setUserData(userData);
        updatePostRequest.setShowActualLocation(shouldShowActualAddress);
        return getRequestFilledInstance(updatePostRequest);
    }

    /**
     * answerDate is passed as a Date object and is not converted to a string.
     */
    public static Request getPostAnswerRequest(String postId, String answerContent, Date answerDate, Object userData) {
        PostAnswerRequest postAnswerRequest = new PostAnswerRequest();
        postAnswerRequest.setSessionKey(sessionKey);
        postAnswerRequest.setApiKey(getApiKey());
        postAnswerRequest.setPostId(postId);
        postAnswerRequest.setAnswerDate(answerDate);
        postAnswerRequest.setContent(answerContent);
        postAnswerRequest.setUserData(userData);
        return getRequestFilledInstance(postAnswerRequest);
    }

    /**
     * backupTypeMakeBackup is sent as the backup type and sizeOfDb as the backup size.
     */
    public static Request getBackupUpdatedRequest(int backupSystem, int backupTypeMakeBackup, long sizeOfDb, Date backupDate) {
        BackupUpdatedRequest backupUpdatedRequest = new BackupUpdatedRequest();
        backupUpdatedRequest.setSessionKey(sessionKey);
        backupUpdatedRequest.setApiKey(getApiKey());
        backupUpdatedRequest.setBackupSystem(backupSystem);
        backupUpdatedRequest.setBackupType(backupTypeMakeBackup);
        backupUpdatedRequest.setBackupSize(sizeOfDb);
        backupUpdatedRequest.setBackupDate(backupDate);
        return getRequestFilledInstance(backupUpdatedRequest);
    }

    /**
     * True exactly when a device registration bean is stored; no network state is checked.
     */
    private static boolean isConnected() {
        return ApplicationStateData.getInstance().getDeviceRegistrationBean() != null;
    }
}
