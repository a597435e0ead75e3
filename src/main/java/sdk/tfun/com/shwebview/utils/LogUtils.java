/*
 * Thin wrappers over android.util.Log that tag each message with the simple name of the given
 * class; String.valueOf turns a null message into the text null instead of failing.
 */
package sdk.tfun.com.shwebview.utils;

import android.util.Log;

public class LogUtils {

    public static void logI(String msg, Class<?> cls) {
        Log.i(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void logW(String msg, Class<?> cls) {
        Log.w(cls.getSimpleName(), String.valueOf(msg));
    }

    public static void logE(String msg, Class<?> cls) {
        Log.e(cls.getSimpleName(), String.valueOf(msg));
    }
}
