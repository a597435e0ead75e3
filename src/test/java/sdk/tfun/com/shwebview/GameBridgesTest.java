/*
 * Tests the JavaScript bridges the game page calls. Each test starts the game through SdkTestBase,
 * calls a bridge through callBridge, and checks one of three things: the screen it starts, the
 * answer written back into the page as a javascript: URL, or the request the test server received.
 * Covered are device info, opening the login screen, third-party pay with a new dialog per screen,
 * Facebook share answers for success, cancel and error, opening a Facebook link, and the login
 * result together with the push token upload.
 */
package sdk.tfun.com.shwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.share.widget.ShareDialog;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import sdk.tfun.com.shwebview.view.FBActivity;
import sdk.tfun.com.shwebview.view.LoginActivity;
import sdk.tfun.com.shwebview.view.ThirdActivity;

public class GameBridgesTest extends SdkTestBase {

    /** The JSON argument of a javascript:f("...") call. */
    static JSONObject pageArg(String url) throws Exception {
        // Takes the text between the first ( and the last ), wraps it in brackets so JSONArray
        // decodes the quoted string and its escapes, then parses that string as an object; for
        // example javascript:f("{\"code\":\"0\"}") yields {"code":"0"}.
        return new JSONObject(new JSONArray("[" + url.substring(url.indexOf('(') + 1, url.lastIndexOf(')')) + "]").getString(0));
    }

    @Test
    public void deviceInfoIsTheJsonSentAsHeader() throws Exception {
        startGame();
        JSONObject info = new JSONObject((String) callBridge(gameView, "device", "getInfo"));
        // The comparison is between strings, so the info must equal the device info header the
        // server saw on mini_games.php exactly, key order included.
        assertEquals(server.last("mini_games.php").deviceInfo, info.toString());
        assertFalse(info.getString("advertising_id").isEmpty());
        assertTrue(info.has("mac") && info.has("customer_id"));
    }

    @Test
    public void openSdkOpensTheLoginScreen() throws Exception {
        startGame();
        callBridge(gameView, "initsdk", "opensdk");
        assertEquals(LoginActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thirdPayShowsThePageUntilThePageGoesBackToTheGame() throws Exception {
        startGame();
        callBridge(gameView, "thirdPay", "openPay", "http://127.0.0.1/pay.html");
        ShadowActivity.IntentForResult started = shadowOf(game).peekNextStartedActivityForResult();
        // The pay page is started for a result with request code 101.
        assertEquals(101, started.requestCode);
        // Once ThirdActivity runs, its onCreate shows the web dialog that getLatestDialog returns
        // on the next line.
        ThirdActivity third = startNext(game, ThirdActivity.class);
        Dialog payDialog = ShadowDialog.getLatestDialog();
        WebView page = payDialog.findViewById(R.id.sh_webview);
        assertEquals("http://127.0.0.1/pay.html", js(page));
        // the page's alert shows the SDK's dialog alone
        assertTrue(shadowOf(page).getWebChromeClient().onJsAlert(page, js(page), "paid", null));
        // SHWebViewActivity finishes from its dismiss listener, so this wait succeeds when
        // back2game dismisses the pay dialog.
        callBridge(page, "sdk", "back2game");
        await(third::isFinishing);

        // the same page again gets a dialog of the new screen
        callBridge(gameView, "thirdPay", "openPay", "http://127.0.0.1/pay.html");
        startNext(game, ThirdActivity.class);
        // A second openPay must not reuse the first dialog object, even though SHWebDialog is
        // obtained through getInstance.
        assertNotSame(payDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fbShareAnswersThePageWithTheUsersChoice() throws Exception {
        startGame();
        callBridge(gameView, "fbshare", "share", "{\"href\":\"http://example.org/a\",\"tag\":\"t1\"}");
        Intent dialog = shadowOf(game).getNextStartedActivity();
        // The share starts as an activity carrying the share dialog's action, with the link in the
        // href extra.
        assertEquals(ShareDialog.ACTION_SHARE, dialog.getAction());
        assertEquals("http://example.org/a", dialog.getStringExtra("href"));

        // Three results arrive on the same intent: OK with post_id gives code 0 with the post id
        // and the original options echoed back, cancel gives 1002, and OK with an error extra
        // gives 1001.
        shadowOf(game).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("post_id", "p42"));
        // Waits for the answer call to TFsdk.isMicroAppShare before parsing its argument.
        await(() -> js(gameView).startsWith("javascript:TFsdk.isMicroAppShare"));
        JSONObject posted = pageArg(js(gameView));
        assertEquals("0", posted.getString("code"));
        assertEquals("p42", posted.getJSONObject("data").getString("response"));
        assertEquals("t1", posted.getJSONObject("data").getJSONObject("options").getString("tag"));

        shadowOf(game).receiveResult(dialog, Activity.RESULT_CANCELED, null);
        assertEquals("1002", pageArg(js(gameView)).getString("code"));
        shadowOf(game).receiveResult(dialog, Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        assertEquals("1001", pageArg(js(gameView)).getString("code"));

        // A share without href starts nothing.
        callBridge(gameView, "fbshare", "share", "{\"title\":\"no link\"}");
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void fbPageOpensTheLink() throws Exception {
        startGame();
        callBridge(gameView, "fbpage", "open", "https://facebook.example/page");
        // FBActivity starts a VIEW intent for the link and finishes within its own onCreate.
        FBActivity fb = startNext(game, FBActivity.class);
        Intent view = shadowOf(fb).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://facebook.example/page", view.getDataString());
        assertTrue(fb.isFinishing());
    }

    @Test
    public void loginResultReachesThePageAndThePushTokenTheServer() throws Exception {
        // After logIn the page receives the login JSON, whose data keys are the ones
        // ParseJsonUtils.parseLoginResult writes: uid, uname, token, timestamp and first_login.
        logIn("player1", "secret1");
        JSONObject data = pageArg(js(gameView)).getJSONObject("data");
        assertEquals("player1", data.getString("uname"));
        assertEquals("0", data.getString("first_login"));
        assertFalse(data.getString("token").isEmpty() || data.getString("timestamp").isEmpty());
        // The upload runs asynchronously, so the test waits until the server's push token for this
        // uid equals the device's Firebase token, which is the uid and token pair updateFCMToken
        // posts.
        await(() -> FirebaseInstanceId.getInstance().getToken().equals(server.pushTokens.get(data.optString("uid"))));
    }
}
