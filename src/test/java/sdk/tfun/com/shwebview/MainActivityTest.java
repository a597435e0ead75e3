/*
 * Starts MainActivity directly through Robolectric and checks its loading screen, the
 * mini_games.php request whose answer names the game page, the device details sent with it, the
 * lifecycle events reported to the server, and the exit dialog. Tests build the activity
 * themselves instead of calling startGame when they need the lifecycle controller or expect the
 * start to fail. Because the server object is shared by all tests, anything a test changes on it
 * is put back in a finally block.
 */
package sdk.tfun.com.shwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import and.pojour.com.shhttp.SHHttpUtils;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.tfun.com.shwebview.view.SHProgress;

public class MainActivityTest extends SdkTestBase {

    @Test
    public void gameStartsFullScreenLoadsTheServersGameAndReportsItsLifecycle() throws Exception {
        // The controller is kept so the test can later drive pause, stop, restart and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        gameView = game.findViewById(R.id.xWalkView);
        // Before the page loads, the loading background shows and the progress bar stands at 10.
        assertEquals(View.VISIBLE, game.findViewById(R.id.loading_bg).getVisibility());
        assertEquals(10, ((SHProgress) game.findViewById(R.id.loadingProgressBar)).getProgress());
        await(() -> String.valueOf(js(gameView)).endsWith("/game.html"));
        // After the start the shared OkHttp client has a 10000 ms connect timeout.
        assertEquals(10000, SHHttpUtils.getOkHttpClient().connectTimeoutMillis());

        assertEquals("http://127.0.0.1:" + server.port() + "/game.html", js(gameView));
        JSONObject deviceInfo = new JSONObject(server.last("mini_games.php").deviceInfo);
        // The device details sent to mini_games.php use the advertising id as the device id.
        assertEquals(deviceInfo.getString("advertising_id"), deviceInfo.getString("device_id"));
        assertEquals("1", deviceInfo.getString("version_code"));
        assertEquals("sdk.tfun.com.shwebview", server.last("mini_games.php").params.get("package_name"));
        await(() -> server.events().contains("load_initialize"));
        assertTrue(server.events().contains("app_becomeActive"));

        // Back on the game opens an exit dialog instead of leaving.
        game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The btn_no button closes the dialog and keeps the game running.
        exit.findViewById(R.id.btn_no).performClick();
        assertFalse(exit.isShowing());

        // Pausing and stopping must report app_enterBackground, and restarting and resuming must
        // report app_enterForeground.
        controller.pause().stop();
        await(() -> server.events().contains("app_enterBackground"));
        controller.restart().resume();
        await(() -> server.events().contains("app_enterForeground"));
    }

    @Test
    public void aRecreatedGameLoadsTheGameInTheNewActivity() {
        // A first activity is fully destroyed, so startGame's wait shows that the new activity
        // loads the page in its own view.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        startGame();
    }

    @Test
    public void anUnreachableServerIsShownToThePlayer() {
        serverDown();
        Robolectric.buildActivity(MainActivity.class).setup();
        // With no server, the player sees a toast whose text starts with "code=0;msg=".
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("code=0;msg="));
    }

    @Test
    public void aGameTheServerDoesNotKnowLoadsNothing() {
        // Emptying the server's game list makes it not know this package.
        server.games.clear();
        try {
            game = Robolectric.buildActivity(MainActivity.class).setup().get();
            await(() -> server.last("mini_games.php") != null);
            // A short extra idle leaves time for a load that comes late; a null last URL then
            // shows nothing was loaded.
            idleFor(100);
            assertNull(js(game.findViewById(R.id.xWalkView)));
        } finally {
            // Puts the package back because the server is shared with every other test.
            server.games.add("sdk.tfun.com.shwebview");
        }
    }
}
