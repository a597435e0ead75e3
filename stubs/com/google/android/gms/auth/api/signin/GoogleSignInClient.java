/*
 * Stand-in for Google Sign-In (Play services, not rebuilt here): only the members this SDK calls.
 * The sign-in intent opens the stand-in account screen (action ACTION_SIGN_IN).
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.stub.SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN).putExtra("server_client_id", options.serverClientId);
    }

    public void signOut() {
        GoogleSignIn.sLastAccount = null;
    }
}
