package sdk.tfun.com.shwebview;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import and.pojour.com.shhttp.SHHttpUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.tfun.com.shwebview.utils.Constants;
import sdk.tfun.com.shwebview.view.LoginActivity;
import sdk.tfun.com.shwebview.view.SHWebDialog;
import server.GameServer;

/** Starts the stand-in server once and the game (MainActivity) for each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static GameServer server;
    protected MainActivity game;
    protected WebView gameView;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = new GameServer(0);
        }
    }

    @Before
    public void resetSdk() throws Exception {
        System.setProperty(SHHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + server.port());
        setStatic(SHSDK.class, "sSHSDK", null);
        setStatic(PayInterface.class, "sPayInterface", null);
        setStatic(SHWebDialog.class, "mDialog", null);
        Constants.UNAME = "";
        Constants.REMEMBER_ACCOUNT = true;
        server.calls.clear();
        // granted, so that no permission screen lands among the started activities
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    /** Lets the requests of a test end within it. */
    @After
    public void finishRequests() {
        await(() -> SHHttpUtils.getOkHttpClient() == null || SHHttpUtils.getOkHttpClient().dispatcher().runningCallsCount() == 0);
    }

    /** Sends every request to a port where nothing listens. */
    protected static void serverDown() {
        System.setProperty(SHHttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the game and waits until it loads the game page that the server names. */
    protected void startGame() {
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        gameView = game.findViewById(R.id.xWalkView);
        await(() -> String.valueOf(js(gameView)).endsWith("/game.html"));
    }

    /** Runs the main looper until the condition holds (network answers come from other threads). */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String js(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Calls a method of the JavaScript bridge object named name on the web view, as a page would. */
    protected static Object callBridge(WebView webView, String name, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface(name);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new AssertionError("no bridge method " + name + "." + method);
    }

    /** The activity that from started last, created and shown. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the login screen from the game page. */
    protected LoginActivity launchLogin() throws Exception {
        callBridge(gameView, "initsdk", "opensdk");
        return startNext(game, LoginActivity.class);
    }

    /** Opens the login screen from the game page and waits for login.html. */
    protected LoginActivity openLogin() throws Exception {
        LoginActivity login = launchLogin();
        await(() -> String.valueOf(js(webViewOf(login))).contains("html/login.html"));
        return login;
    }

    /** Logs a registered account in through the login screen, as a player would; returns the screen. */
    protected LoginActivity logIn(String uname, String pwd) throws Exception {
        server.addAccount(uname, pwd, null);
        startGame();
        LoginActivity login = openLogin();
        callBridge(webViewOf(login), "sdk", "login", uname, pwd, 1);
        awaitGameLogin();
        return login;
    }

    protected void awaitGameLogin() {
        await(() -> js(gameView).startsWith("javascript:TFsdk.isMicroAppLogin"));
    }

    /** Waits for a popup window that holds the view id, and returns that view. */
    protected static View awaitPopupView(int id) {
        await(() -> popupView(id) != null);
        return popupView(id);
    }

    private static View popupView(int id) {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup == null ? null : popup.getContentView().findViewById(id);
    }

    protected static WebView webViewOf(Activity activity) {
        return activity.findViewById(R.id.webview);
    }
}
