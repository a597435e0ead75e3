/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 * Login and share screens are started for result; their result intent, handed to
 * onActivityResult, goes to the callback registered for that request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, Callback> callbacks = new HashMap<>();

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        callback.onActivityResult(resultCode, data);
        return true;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
