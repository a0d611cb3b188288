// Stand-in for the Facebook SDK's access token (no Facebook app or servers here): a value; the current one is LoginButton's sign-in.
package com.facebook;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

public final class AccessToken {
    private static AccessToken current;
    private final String token, applicationId, userId;
    private final Set<String> permissions, declinedPermissions;
    private final Date expires, lastRefresh, dataAccessExpirationTime;

    public AccessToken(String token, String applicationId, String userId, Set<String> permissions,
            Set<String> declinedPermissions, Date expires, Date lastRefresh, Date dataAccessExpirationTime) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.permissions = Collections.unmodifiableSet(permissions);
        this.declinedPermissions = Collections.unmodifiableSet(declinedPermissions);
        this.expires = expires;
        this.lastRefresh = lastRefresh;
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    public String getToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }

    public AccessTokenSource getSource() {
        // This stub always returns WEB_VIEW, whatever the sign-in; the real SDK returns the source
        // the token was created with.
        return AccessTokenSource.WEB_VIEW;
    }

    public Date getExpires() {
        return expires;
    }

    public Date getLastRefresh() {
        return lastRefresh;
    }

    public Date getDataAccessExpirationTime() {
        return dataAccessExpirationTime;
    }
}
