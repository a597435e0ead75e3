package sdk.tfun.com.shwebview;

import static org.robolectric.Shadows.shadowOf;

import and.pojour.com.shhttp.SHHttpUtils;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.GameServer;

/**
 * Not a test: starts the app (MainActivity) in Robolectric against the server named by
 * -Dshhttp.server (or an in-process stand-in server) and prints each URL the game view loads,
 * javascript: calls included. Run it as the README says; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        if (System.getProperty(SHHttpUtils.SERVER_PROPERTY) == null) {
            System.setProperty(SHHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + new GameServer(0).port());
        }
        System.out.println("app: MainActivity against " + System.getProperty(SHHttpUtils.SERVER_PROPERTY));
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView gameView = game.findViewById(R.id.xWalkView);
        String last = null;
        for (long end = System.currentTimeMillis() + Long.getLong("app.seconds", 5) * 1000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(gameView).getLastLoadedUrl();
            if (url != null && !url.equals(last)) {
                System.out.println("app: game view loads " + url);
                last = url;
            }
            Thread.sleep(10);
        }
    }
}
