/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 * The stand-in has no profile changes to report.
 */
package com.facebook;

public abstract class ProfileTracker {

    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
