/*
 * Stand-in for Google Sign-In (Play services, not rebuilt here): only the members this SDK calls.
 * The stand-in account screen answers RESULT_OK with "id" and "id_token" for a chosen account;
 * without them (a cancel, or "status_code" on an error) the task fails with that status
 * (12501, sign-in cancelled, by default).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    public static final int SIGN_IN_CANCELLED = 12501;
    static GoogleSignInAccount sLastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sLastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra("id")) {
            int status = data == null ? SIGN_IN_CANCELLED : data.getIntExtra("status_code", SIGN_IN_CANCELLED);
            return new Task<>(null, new ApiException(status));
        }
        sLastAccount = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("id_token"));
        return new Task<>(sLastAccount, null);
    }
}
