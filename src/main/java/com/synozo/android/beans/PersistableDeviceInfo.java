/*
 * Stores the device registration settings as flat string key/value pairs and rebuilds them.
 * toKeyValuePairs turns each setting into text, and mapPersistable takes those pairs, or a map of
 * them, and parses them back. Booleans go out as TRUE or FALSE and numbers through String.valueOf,
 * which the reader expects. Key names must match in both directions.
 */
package com.synozo.android.beans;

import com.renveto.clientapi.bean.DeviceRegistrationResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersistableDeviceInfo extends DeviceRegistrationResponse {

    /**
     * Runs the parent's copy constructor, then sets each listed setting again from the same
     * response.
     */
    public PersistableDeviceInfo(DeviceRegistrationResponse deviceRegistrationResponse) {
        super(deviceRegistrationResponse);
        setApiKey(deviceRegistrationResponse.getApiKey());
        setDomain(deviceRegistrationResponse.getDomain());
        setSharedSecret(deviceRegistrationResponse.getSharedSecret());
        setSyncFullAddressbook(deviceRegistrationResponse.isSyncFullAddressbook());
        setTosUrl(deviceRegistrationResponse.getTosUrl());
        setLogMask(deviceRegistrationResponse.getLogMask());
        setMaxFileSize(deviceRegistrationResponse.getMaxFileSize());
        setRequestTimeout(deviceRegistrationResponse.getRequestTimeout());
        setStorageKey(deviceRegistrationResponse.getStorageKey());
        setStorageSecret(deviceRegistrationResponse.getStorageSecret());
        setStorageEndpoint(deviceRegistrationResponse.getStorageEndpoint());
        setStorageBucketPrefix(deviceRegistrationResponse.getStorageBucketPrefix());
        setFacebookAppId(deviceRegistrationResponse.getFacebookAppId());
        setAccountKitClientToken(deviceRegistrationResponse.getAccountKitClientToken());
    }

    /**
     * Key names handed out by getSelectList; the KEY_-prefixed ones are used verbatim as stored
     * keys.
     */
    private static final String [] SELECT_LIST = new String[] {
            "api_key",
            "domain",
            "sqlite_encryption",
            "sqlite_encryption_key",
            "shared_secret",
            "tos_url",
            "log_mask",
            "max_file_size",
            "request_timeout",
            "sync_full_addressbook",
            "KEY_STORAGE_KEY",
            "KEY_STORAGE_SECRET",
            "KEY_STORAGE_ENDPOINT",
            "KEY_STORAGE_BUCKET_PREFIX",
            "KEY_FACEBOOK_APP_ID",
            "KEY_FACEBOOK_CLIENT_TOKEN"
    };

    public PersistableDeviceInfo() {
        super();

    }

    public static final String [] getSelectList() {
        return SELECT_LIST;
    }

    /**
     * Collapses the pairs into a map, so when a key appears more than once the last pair wins.
     */
    public void mapPersistable(List<KeyValuePair> kvpList) {
        Map<String, String> results = new HashMap<>();
        for (KeyValuePair kvp : kvpList) {
            results.put(kvp.getKey(), kvp.getValue());
        }
        mapPersistable(results);
    }

    /**
     * A missing key sets the text settings to null. sync_full_addressbook is true only for TRUE in
     * any letter case, so a missing or other value gives false. The three numeric settings are
     * parsed only when present and non-empty, otherwise the current value is kept; text such as
     * "abc" throws NumberFormatException.
     */
    public void mapPersistable(Map<String, String> results) {
        setApiKey(results.get("api_key"));
        setDomain(results.get("domain"));
        setSharedSecret(results.get("shared_secret"));
        setSyncFullAddressbook("TRUE".equalsIgnoreCase(results.get("sync_full_addressbook")));
        setTosUrl(results.get("tos_url"));
        if (results.get("log_mask") != null && !results.get("log_mask").isEmpty()) {
            setLogMask(Integer.valueOf(results.get("log_mask")));
        }
        if (results.get("max_file_size") != null && !results.get("max_file_size").isEmpty()) {
            setMaxFileSize(Long.valueOf(results.get("max_file_size")));
        }
        if (results.get("request_timeout") != null && !results.get("request_timeout").isEmpty()) {
            setRequestTimeout(Integer.valueOf(results.get("request_timeout")));
        }
        setStorageKey(results.get("KEY_STORAGE_KEY"));
        setStorageSecret(results.get("KEY_STORAGE_SECRET"));
        setStorageEndpoint(results.get("KEY_STORAGE_ENDPOINT"));
        setStorageBucketPrefix(results.get("KEY_STORAGE_BUCKET_PREFIX"));
        setFacebookAppId(results.get("KEY_FACEBOOK_APP_ID"));
        setAccountKitClientToken(results.get("KEY_FACEBOOK_CLIENT_TOKEN"));
    }

    /**
     * Builds one pair per setting, 14 in all, in a fixed order.
     */
    public List<KeyValuePair> toKeyValuePairs() {
        List<KeyValuePair> results = new ArrayList<>();
        results.add(new KeyValuePair("api_key", getApiKey()));
        results.add(new KeyValuePair("domain", getDomain()));
        results.add(new KeyValuePair("shared_secret", getSharedSecret()));
        // Written as TRUE or FALSE so that the case-insensitive check in mapPersistable reads it
        // back.
        results.add(new KeyValuePair("sync_full_addressbook", isSyncFullAddressbook() ? "TRUE" : "FALSE"));
        results.add(new KeyValuePair("tos_url", getTosUrl()));
        // A log mask of 7 is stored as "7" and read back by Integer.valueOf.
        results.add(new KeyValuePair("log_mask", String.valueOf(getLogMask())));
        results.add(new KeyValuePair("max_file_size", String.valueOf(getMaxFileSize())));
        results.add(new KeyValuePair("request_timeout", String.valueOf(getRequestTimeout())));
        // Only the numeric entries go through String.valueOf. The text entries above and below
        // them are stored exactly as returned.
        results.add(new KeyValuePair("KEY_STORAGE_KEY", getStorageKey()));
        results.add(new KeyValuePair("KEY_STORAGE_SECRET", getStorageSecret()));
        results.add(new KeyValuePair("KEY_STORAGE_ENDPOINT", getStorageEndpoint()));
        results.add(new KeyValuePair("KEY_STORAGE_BUCKET_PREFIX", getStorageBucketPrefix()));
        results.add(new KeyValuePair("KEY_FACEBOOK_APP_ID", getFacebookAppId()));
        results.add(new KeyValuePair("KEY_FACEBOOK_CLIENT_TOKEN", getAccountKitClientToken()));
        return results;
    }

}
