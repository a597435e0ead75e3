package sdk.tfun.com.shwebview;

import static org.robolectric.Shadows.shadowOf;

import and.pojour.com.shhttp.SHHttpUtils;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.GameServer;

/**
 * Not a test: starts the app (MainActivity) in Robolectric against the server named by
 * -Dshhttp.server (or an in-process stand-in server), presses back and No, sends it to the
 * background and back, and prints what it does: each URL the game view loads, javascript: calls
 * included. Run it as the README says; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private WebView gameView;
    private String lastUrl;

    @Test
    public void run() throws Exception {
        if (System.getProperty(SHHttpUtils.SERVER_PROPERTY) == null) {
            System.setProperty(SHHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + new GameServer(0).port());
        }
        System.out.println("app: MainActivity against " + System.getProperty(SHHttpUtils.SERVER_PROPERTY));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity game = controller.get();
        gameView = game.findViewById(R.id.xWalkView);
        System.out.println("app: full screen " + ((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
                + ", loading background shown " + (game.findViewById(R.id.loading_bg).getVisibility() == View.VISIBLE));
        watch(Long.getLong("app.seconds", 3) * 1000);

        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        System.out.println("app: back key, exit dialog shown " + exit.isShowing());
        exit.findViewById(R.id.btn_no).performClick();
        System.out.println("app: No, exit dialog shown " + exit.isShowing());

        controller.pause().stop();
        System.out.println("app: to the background");
        watch(1000);
        controller.restart().resume();
        System.out.println("app: to the foreground");
        watch(1000);
    }

    private void watch(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(gameView).getLastLoadedUrl();
            if (url != null && !url.equals(lastUrl)) {
                System.out.println("app: game view loads " + url);
                lastUrl = url;
            }
        }
    }
}
