/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 */
package com.facebook;

public abstract class AccessTokenTracker {

    public AccessTokenTracker() {
        AccessToken.TRACKERS.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    public void stopTracking() {
        AccessToken.TRACKERS.remove(this);
    }
}
