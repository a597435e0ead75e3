/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 * The current token is the one the stand-in login screen returned; trackers hear each change.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class AccessToken {
    static final List<AccessTokenTracker> TRACKERS = new ArrayList<>();
    private static AccessToken sCurrentAccessToken;
    private final String token;
    private final String userId;
    private final Set<String> declinedPermissions;
    final String email;

    public AccessToken(String token, String userId, Set<String> declinedPermissions, String email) {
        this.token = token;
        this.userId = userId;
        this.declinedPermissions = declinedPermissions;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = sCurrentAccessToken;
        sCurrentAccessToken = accessToken;
        for (AccessTokenTracker tracker : new ArrayList<>(TRACKERS)) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getDeclinedPermissions() {
        return declinedPermissions;
    }
}
