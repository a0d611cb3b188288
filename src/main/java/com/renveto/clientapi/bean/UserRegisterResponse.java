package com.renveto.clientapi.bean;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.renveto.posting.clientapi.beans.response.UserPost;

import java.util.Date;
import java.util.List;

/**
 * @class UserRegisterResponse
 * @brief This class contains mapping to retrieve user registeration details
 */
public class UserRegisterResponse extends TimeSyncResponse {

    /**
     * @var accountId (String)
     * Contains id of user's account
     */
    @JsonProperty("account_id")
    protected String accountId;

    /**
     * @var phoneNumber (String)
     * Contains phone number of registered user
     */
    @JsonProperty("phone_number")
    protected String phoneNumber;

    /**
     * @var sessionKey (String)
     * Contains session key to use further for this session
     */
    @JsonProperty("session_key")
    protected String sessionKey;

    /**
     * @var xmppPassword (String)
     * Contains xmpp password of user to use as authentication
     */
    @JsonProperty("xmpp_password")
    protected String xmppPassword;

    /**
     * @var sharedSecret (String)
     * Contains sharedSecret of this user for further encryption or verification purposes
     */
    @JsonProperty("user_shared_secret")
    protected String sharedSecret;

    /**
     * @var userJid (String)
     * Contains Jabber ID of user if this type of account comes
     */
    @JsonProperty("user_jid")
    protected String userJid;

    /**
     * @var encryption (boolean)
     * Contains encryptions to open db as per value in this variable
     */
    @JsonProperty("sqlite_encryption")
    protected boolean encryption;

    /**
     * @var encryptionKey (String)
     * Contains encryptionKey to open db as per key in this variable
     */
    @JsonProperty("sqlite_encryption_key")
    protected String encryptionKey;

    /**
     * @var lastRegistrationState (int)
     * Contains last registration status
     */
    @JsonProperty("last_register_state")
    protected int lastRegistrationState;

    /**
     * @var groupInfoResponse (List<GroupInfoResponse>)
     * Contains list of list of groups to which this user belongs
     */
    @JsonProperty("group_jid_list")
    protected List<GroupInfoResponse> groupInfoResponse;

    /**
     * @var broadcastInfoResponse (List<BroadcastInfoResponse>)
     * Contains list of list of broadcast to which this user belongs
     */
    @JsonProperty("broadcast_list")
    protected List<BroadcastInfoResponse> broadcastInfoResponse;

    /**
     * @var totalContacts (int)
     * Contains total number of contacts to sync by this user
     */
    @JsonProperty("total_contacts")
    public int totalContacts;

    /**
     * @var synchronizedContacts (int)
     * Contains total number of contacts synced by this user
     */
    @JsonProperty("synchronized_contacts")
    public int synchronizedContacts;

    /**
     * @var firstName (String)
     * Contains first name of user
     */
    @JsonProperty("first_name")
    protected String firstName;

    /**
     * @var lastName (String)
     * Contains last name of user
     */
    @JsonProperty("last_name")
    protected String lastName;

    /**
     * @var gender (String)
     * Contains gender of user
     */
    @JsonProperty("gender")
    protected String gender;

    /**
     * @var dateOfBirth (Date)
     * Contains dateOfBirth of user
     */
    @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
    @JsonProperty("date_of_birth")
    protected Date dateOfBirth;

    /**
     * @var email (String)
     * Contains email address of user's account
     */
    @JsonProperty("email")
    protected String email;

    /**
     * @var userType (String)
     * Contains user type
     */
    @JsonProperty("user_type")
    protected String userType;

    /**
     * @var displayPictureUrl (String)
     * Contains URL of DP of user
     */
    @JsonProperty("display_picture_url")
    protected String displayPictureUrl;

    /**
     * @var joinDate (Date)
     * Contains Date of joining of user
     */
    @JsonProperty("join_date")
    @JsonFormat(pattern = "yyyy-MM-dd", shape = JsonFormat.Shape.STRING)
    protected Date joinDate;

    /**
     * @var databaseVersion (int)
     * Contains database version of user
     */
    @JsonProperty("database_version")
    protected int databaseVersion;

    /**
     * @var backupSystem (int)
     * Contains system for backing up
     */
    @JsonProperty("backup_system")
    protected int backupSystem;

    /**
     * @var backupDate (Date)
     * Contains backup date info
     */
    @JsonProperty("backup_date")
    protected Date backupDate;

    /**
     * @var backupType (int)
     * Contains backup type info
     */
    @JsonProperty("backup_type")
    protected int backupType;

    /**
     * @var backupSize (int)
     * Contains backup size info
     */
    @JsonProperty("backup_size")
    protected int backupSize;

    /**
     * @var passwordReset (boolean)
     * Contains flag to perform password reset if true
     */
    @JsonProperty("password_reset")
    protected boolean passwordReset;

    protected List<UserPost> posts;

    public List<UserPost> getPosts() {
        return posts;
    }

    public void setPosts(List<UserPost> posts) {
        this.posts = posts;
    }

    public UserRegisterResponse() {

    }

    public UserRegisterResponse(String status, String message) {
        super(status, message);
    }

    public UserRegisterResponse(BaseResponse baseResponse) {
        super(baseResponse);
    }

    public int getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(int backupSize) {
        this.backupSize = backupSize;
    }

    public Date getJoinDate() {
        return joinDate;
    }

    public void setJoinDate(Date joinDate) {
        this.joinDate = joinDate;
    }

    public int getDatabaseVersion() {
        return databaseVersion;
    }

    public void setDatabaseVersion(int databaseVersion) {
        this.databaseVersion = databaseVersion;
    }

    public int getBackupSystem() {
        return backupSystem;
    }

    public void setBackupSystem(int backupSystem) {
        this.backupSystem = backupSystem;
    }

    public Date getBackupDate() {
        return backupDate;
    }

    public void setBackupDate(Date backupDate) {
        this.backupDate = backupDate;
    }

    public int getBackupType() {
        return backupType;
    }

    public void setBackupType(int backupType) {
        this.backupType = backupType;
    }

    public boolean isPasswordReset() {
        return passwordReset;
    }

    public void setPasswordReset(boolean passwordReset) {
        this.passwordReset = passwordReset;
    }

    public int getLastRegistrationState() {
        return lastRegistrationState;
    }

    public String getXmppPassword() {
        return xmppPassword;
    }

    public void setXmppPassword(String xmppPassword) {
        this.xmppPassword = xmppPassword;
    }

    public void setLastRegistrationState(int lastRegistrationState) {
        this.lastRegistrationState = lastRegistrationState;
    }

    public String getSharedSecret() {
        return sharedSecret;
    }

    public void setSharedSecret(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getUserJid() {
        return userJid;
    }

    public boolean getEncryption() {
        return encryption;
    }

    public void setEncryption(boolean encryption) {
        this.encryption = encryption;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getTotalContacts() {
        return totalContacts;
    }

    public int getSynchronizedContacts() {
        return synchronizedContacts;
    }

    public void setTotalContacts(int totalContacts) {
        this.totalContacts = totalContacts;
    }

    public void setSynchronizedContacts(int synchronizedContacts) {
        this.synchronizedContacts = synchronizedContacts;
    }

    public void setUserJid(String userJid) {
        this.userJid = userJid;
    }

    public List<GroupInfoResponse> getGroupInfoResponse() {
        return groupInfoResponse;
    }

    public void setGroupInfoResponse(
            List<GroupInfoResponse> groupInfoResponse) {
        this.groupInfoResponse = groupInfoResponse;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public List<BroadcastInfoResponse> getBroadcastInfoResponse() {
        return broadcastInfoResponse;
    }

    public void setBroadcastInfoResponse(List<BroadcastInfoResponse> broadcastInfoResponse) {
        this.broadcastInfoResponse = broadcastInfoResponse;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getDisplayPictureUrl() {
        return displayPictureUrl;
    }

    public void setDisplayPictureUrl(String displayPictureUrl) {
        this.displayPictureUrl = displayPictureUrl;
    }

    @Override
    public String toString() {
        return "UserRegisterResponse [phoneNumber=" + phoneNumber
                + ", sessionKey=" + sessionKey + ", sharedSecret="
                + sharedSecret + ", userJid=" + userJid
                + ", lastRegistrationState=" + lastRegistrationState
                + ", groupInfoResponse=" + groupInfoResponse
                + ", broadcastInfoResponse=" + broadcastInfoResponse
                + ", totalContacts=" + totalContacts + ", synchronizedContacts="
                + synchronizedContacts + "]";
    }

}
