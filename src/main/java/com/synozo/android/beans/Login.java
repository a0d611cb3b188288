/*
 * Holds the logged-in user's account state on top of the fields inherited from
 * UserRegisterResponse. It can be filled in two ways: from a fresh registration response through
 * setUserRegistrationBean, which also works out the clock offset from the server timestamp, or
 * from a stored row of string keys and values through mapPersistable. toKeyValuePairs turns the
 * object back into such a row, using the same key names that mapPersistable reads, so a saved
 * login can be written out and rebuilt.
 */
package com.synozo.android.beans;

import android.util.Base64;

import com.renveto.clientapi.bean.UserRegisterResponse;
import com.synozo.android.utils.DateTimeUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Login object that holds data about the logged in user.
 * 
 */
public class Login extends UserRegisterResponse {

	/**
	 * Key names of a stored login row. getSelectList hands out this array itself, so a caller that
	 * changes an element changes it for every later caller.
	 */
	private static final String[] SELECT_LIST = { "username", "password",
			"xmpp_password", "user_shared_secret", "session_key",
			"total_counts", "user_jid", "time_stamp", "status", "message",
			"is_contacts_synced", "time_diff", "last_registration_state",
			"phone_number", "password_reset", "email", "sqlite_encryption",
			"account_kit_id", "backup_system", "backup_type", "backup_size",
			"backup_date", "user_type" };

	private String userName;
	private String pass;
	private boolean isContactsSynced;
	/**
	 * Starts at zero, so an object that never got a timestamp or a stored time_diff still has a
	 * non-null value for toKeyValuePairs to call toString on.
	 */
	private Long timeDiff = Long.valueOf(0);
	private boolean isEmailVerified;
	private String xmppPassword;
	private String accountKitId;

	@Override
	public String getXmppPassword() {
		return xmppPassword;
	}

	@Override
	public void setXmppPassword(String xmppPassword) {
		this.xmppPassword = xmppPassword;
	}

	public static final String[] getSelectList() {
		return SELECT_LIST;
	}

	public Login() {
	}

	/**
	 * The response must not be null, because setUserRegistrationBean reads from it at once; the
	 * user name and password are stored after the response fields are copied.
	 */
	public Login(UserRegisterResponse userRegisterResponse, String userName,
			String password) {
		super();
		setUserRegistrationBean(userRegisterResponse);
		setUserName(userName);
		setPass(password);
	}

	/**
	 * Copies the response fields one at a time; fields not copied here, such as email, keep
	 * whatever values this object already had.
	 */
	public void setUserRegistrationBean(UserRegisterResponse userRegisterResponse) {
		setSharedSecret(userRegisterResponse.getSharedSecret());
		setSessionKey(userRegisterResponse.getSessionKey());
		setUserJid(userRegisterResponse.getUserJid());
		setTotalContacts(userRegisterResponse.getTotalContacts());
		setSynchronizedContacts(userRegisterResponse
				.getSynchronizedContacts());
		setStatus(userRegisterResponse.getStatus());
		setMessage(userRegisterResponse.getMessage());
		setTimeStamp(userRegisterResponse.getTimeStamp());
		setXmppPassword(userRegisterResponse.getXmppPassword());
		setPhoneNumber(userRegisterResponse.getPhoneNumber());
		setPasswordReset(userRegisterResponse.isPasswordReset());
		setFirstName(userRegisterResponse.getFirstName());
		setLastName(userRegisterResponse.getLastName());
		setBackupSystem(userRegisterResponse.getBackupSystem());
		setBackupType(userRegisterResponse.getBackupType());
		setBackupSize(userRegisterResponse.getBackupSize());
		setBackupDate(userRegisterResponse.getBackupDate());
		setUserType(userRegisterResponse.getUserType());

		// The timestamp is Base64 text of a decimal millisecond count. The offset is the local
		// clock minus that value: if the decoded value is 1000 and the local time is 1500,
		// timeDiff becomes 500. Decoded text that is not a number throws NumberFormatException.
		if (userRegisterResponse.getTimeStamp() != null) {
			Long diff = Long
					.parseLong(new String(Base64.decode(
							userRegisterResponse.getTimeStamp(), Base64.NO_PADDING)));
			diff = System.currentTimeMillis() - diff;
			setTimeDiff(diff);
		}
		setLastRegistrationState(userRegisterResponse.getLastRegistrationState());
		// Only overwrites the account id when the response has one, so an id that is already set
		// is not cleared by a response without one.
		if (userRegisterResponse.getAccountId() != null) {
			setAccountKitId(userRegisterResponse.getAccountId());
		}
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String password) {
		this.pass = password;
	}

	public boolean isContactsSynced() {
		return isContactsSynced;
	}

	/**
	 * Backs the "is_contacts_synced" key in the stored row.
	 */
	public void setSynced(boolean isSynced) {
		this.isContactsSynced = isSynced;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Flattens the pairs into a map and delegates. If a key appears more than once, the last pair
	 * wins, because HashMap.put replaces the earlier value.
	 */
	public void mapPersistable(List<KeyValuePair> kvp) {
		Map<String, String> rowData = new HashMap<String, String>();
		for (KeyValuePair pair : kvp) {
			rowData.put(pair.getKey(), pair.getValue());
		}
		mapPersistable(rowData);
	}

	/**
	 * A missing key gives null. total_counts falls back to 0 when it is null or empty. time_diff,
	 * last_registration_state, the backup fields and user_type are only set when present, so
	 * earlier values survive. Each flag is true only when its text equals TRUE, ignoring case, so
	 * a missing flag becomes false. Numeric text that is not a number throws
	 * NumberFormatException.
	 */
	public void mapPersistable(Map<String, String> data) {
		setUserName(data.get("username"));
		setPass(data.get("password"));
		setXmppPassword(data.get("xmpp_password"));
		setSharedSecret(data.get("user_shared_secret"));
		setSessionKey(data.get("session_key"));
		setUserJid(data.get("user_jid"));
		if (data.get("total_counts") != null && !data.get("total_counts").isEmpty()) {
			setTotalContacts(Integer.valueOf(data.get("total_counts")));
		} else {
			setTotalContacts(0);
		}
		setTimeStamp(data.get("time_stamp"));
		setStatus(data.get("status"));
		setMessage(data.get("message"));
		// "true" or "TRUE" gives true; null or any other text gives false.
		setSynced("TRUE".equalsIgnoreCase(data.get("is_contacts_synced")) ? true
				: false);
		setPhoneNumber(data.get("phone_number"));
		// When the key is absent the current offset is kept, which is 0 on a new object.
		if (data.get("time_diff") != null) {
			setTimeDiff(Long.valueOf(data.get("time_diff")));
		}
		if (data.get("last_registration_state") != null && !data.get("last_registration_state").isEmpty()) {
			setLastRegistrationState(Integer.valueOf(data.get("last_registration_state")));
		}
		setEmail(data.get("email"));
		setIsEmailVerified("TRUE".equalsIgnoreCase(data
				.get("is_email_verified")) ? true : false);
		setPasswordReset("TRUE".equalsIgnoreCase(data.get("password_reset")) ? true : false);
		setEncryption("TRUE".equalsIgnoreCase(data.get("sqlite_encryption")) ? true : false);
		setAccountKitId(data.get("account_kit_id"));
		// Each backup field is parsed only when present, so a row without it keeps the value
		// already in the object.
		if (data.get("backup_system") != null) {
			setBackupSystem(Integer.valueOf(data.get("backup_system")));
		}
		if (data.get("backup_type") != null) {
			setBackupType(Integer.valueOf(data.get("backup_type")));
		}
		if (data.get("backup_size") != null) {
			setBackupSize(Integer.valueOf(data.get("backup_size")));
		}
		if (data.get("backup_date") != null) {
			setBackupDate(DateTimeUtility.parseDate(data.get("backup_date")));
		}
		if (data.get("user_type") != null) {
			setUserType(String.valueOf(data.get("user_type")));
		}
	}

	/**
	 * Builds the row in a fixed order. Flags are written as "TRUE"/"FALSE" and numbers through
	 * String.valueOf, which are the forms mapPersistable parses back. total_counts reads the
	 * inherited totalContacts field directly.
	 */
	public List<KeyValuePair> toKeyValuePairs() {
		List<KeyValuePair> pairs = new ArrayList<KeyValuePair>();
		pairs.add(new KeyValuePair("username", getUserName()));
		pairs.add(new KeyValuePair("password", getPass()));
		pairs.add(new KeyValuePair("xmpp_password", getXmppPassword()));
		pairs.add(new KeyValuePair("user_shared_secret", getSharedSecret()));
		pairs.add(new KeyValuePair("session_key", getSessionKey()));
		pairs.add(new KeyValuePair("total_counts", String
				.valueOf(totalContacts)));
		pairs.add(new KeyValuePair("user_jid", getUserJid()));
		pairs.add(new KeyValuePair("time_stamp", getTimeStamp()));
		pairs.add(new KeyValuePair("status", getStatus()));
		pairs.add(new KeyValuePair("message", getMessage()));
		pairs.add(new KeyValuePair("is_contacts_synced", isContactsSynced() ? "TRUE" :  "FALSE"));
		// Needs a non-null timeDiff; the field's default of 0 covers objects that were never given
		// an offset.
		pairs.add(new KeyValuePair("time_diff", getTimeDiff().toString()));
		pairs.add(new KeyValuePair("last_registration_state",String.valueOf(getLastRegistrationState())));
		pairs.add(new KeyValuePair("phone_number", getPhoneNumber()));
		pairs.add(new KeyValuePair("email", getEmail()));
		pairs.add(new KeyValuePair("is_email_verified", isEmailVerified() ? "TRUE"
				: "FALSE"));
		pairs.add(new KeyValuePair("password_reset",isPasswordReset() ? "TRUE" : "FALSE"));
		pairs.add(new KeyValuePair("sqlite_encryption",getEncryption() ? "TRUE" : "FALSE"));
		pairs.add(new KeyValuePair("account_kit_id", getAccountKitId()));
		pairs.add(new KeyValuePair("backup_system", String
				.valueOf(getBackupSystem())));
		pairs.add(new KeyValuePair("backup_type", String
				.valueOf(getBackupType())));
		pairs.add(new KeyValuePair("backup_size", String
				.valueOf(getBackupSize())));
		pairs.add(new KeyValuePair("backup_date", DateTimeUtility
				.getRequestDateFromDate(getBackupDate())));
		pairs.add(new KeyValuePair("user_type", getUserType()));
		return pairs;
	}

	public Long getTimeDiff() {
		return timeDiff;
	}

	public void setTimeDiff(Long timeDiff) {
		this.timeDiff = timeDiff;
	}

	public boolean isEmailVerified() {
		return isEmailVerified;
	}

	public void setIsEmailVerified(boolean isEmailVerified) {
		this.isEmailVerified = isEmailVerified;
	}

	public String getAccountKitId() {
		return accountKitId;
	}

	public void setAccountKitId(String accountKitId) {
		this.accountKitId = accountKitId;
	}
}
