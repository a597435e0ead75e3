/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 * show starts the stand-in share screen (action ACTION_SHARE, extra "href") for result. Its result
 * intent: RESULT_OK with "post_id" is a post; RESULT_OK with "error" an error; anything else a cancel.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.stub.SHARE";
    public static final int REQUEST_CODE = 64207;
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("error")) {
                callback.onError(new FacebookException(data.getStringExtra("error")));
            } else if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("post_id")) {
                callback.onSuccess(new Sharer.Result(data.getStringExtra("post_id")));
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(ShareLinkContent content) {
        activity.startActivityForResult(new Intent(ACTION_SHARE).putExtra("href", String.valueOf(content.getContentUrl())), REQUEST_CODE);
    }
}
