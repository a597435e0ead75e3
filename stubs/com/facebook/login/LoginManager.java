/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 * Login starts the stand-in login screen (action ACTION_LOGIN) for result. Its result intent:
 * RESULT_OK with "user_id", "access_token" and optionally "email" and "declined_permissions"
 * (a string list) is a login; RESULT_OK with "error" is an authorization error; anything else
 * is a cancel.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.stub.LOGIN";
    public static final int REQUEST_CODE = 64206;
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("error")) {
                callback.onError(new FacebookAuthorizationException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("access_token")) {
                ArrayList<String> declined = data.getStringArrayListExtra("declined_permissions");
                AccessToken accessToken = new AccessToken(data.getStringExtra("access_token"), data.getStringExtra("user_id"),
                        declined == null ? new HashSet<String>() : new HashSet<>(declined), data.getStringExtra("email"));
                AccessToken.setCurrentAccessToken(accessToken);
                callback.onSuccess(new LoginResult(accessToken));
            } else {
                callback.onCancel();
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN).putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
