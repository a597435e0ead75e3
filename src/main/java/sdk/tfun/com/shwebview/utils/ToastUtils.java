/*
 * Shows a short or long toast by posting the work to a Handler bound to the main looper, so
 * callers on any thread can use it; the toast appears only when the main thread runs the posted
 * task, after the call has returned.
 */
package sdk.tfun.com.shwebview.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * JS 桥接方法运行在非主线程，所以提示统一切回主线程显示
 */
public class ToastUtils {

    public static void showToast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_SHORT);
    }

    public static void showRToast(Context context, String msg) {
        show(context, msg, Toast.LENGTH_LONG);
    }

    private static void show(final Context context, final String msg, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, duration).show();
            }
        });
    }
}
