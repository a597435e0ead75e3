/*
 * Stand-in for the Facebook SDK (not rebuilt here): only the members this SDK calls.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context context) {
    }
}
