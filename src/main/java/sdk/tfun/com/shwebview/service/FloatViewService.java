/*
 * Keeps one static PopWindowManager for the floating view shown over the game; creating one for a
 * new activity destroys the old, and destroying the service removes it. Binding is not offered.
 */
package sdk.tfun.com.shwebview.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import sdk.tfun.com.shwebview.view.PopWindowManager;

/**
 * 登录后显示在游戏上的悬浮球
 */
public class FloatViewService extends Service {
    private static PopWindowManager sPopWindowManager;

    /**
     * Destroys any earlier manager first so only one floating view exists at a time.
     */
    public static void initPopupWindowManager(Activity activity) {
        if (sPopWindowManager != null) {
            sPopWindowManager.destroy();
        }
        sPopWindowManager = new PopWindowManager(activity);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sPopWindowManager != null) {
            sPopWindowManager.destroy();
            sPopWindowManager = null;
        }
    }
}
