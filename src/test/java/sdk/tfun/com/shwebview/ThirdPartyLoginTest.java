/*
 * Tests Facebook and Google login on the login screen, selected by login types 3 and 2 of the sdk
 * bridge. Helpers answer the sign-in activity that the screen started by delivering a result
 * intent to it, as the user's choice would. The tests then check the request the server received,
 * the login data given to the game, and the stored login method and token. Auto-login from a saved
 * method and the switch view that signs out are covered as well.
 */
package sdk.tfun.com.shwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.tfun.com.shwebview.service.FloatViewService;
import sdk.tfun.com.shwebview.utils.PreferencesUtils;
import sdk.tfun.com.shwebview.view.LoginActivity;

public class ThirdPartyLoginTest extends SdkTestBase {

    /** Answers the stand-in Facebook login screen that login started last, as the user would. */
    static Intent answerFacebook(LoginActivity login, String userId, String token, String... declined) {
        // The next started activity has to be the Facebook login screen, so each call consumes
        // exactly one started screen.
        Intent screen = shadowOf(login).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, screen.getAction());
        shadowOf(login).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("user_id", userId)
                .putExtra("access_token", token).putExtra("email", userId + "@example.org")
                .putStringArrayListExtra("declined_permissions", new ArrayList<>(Arrays.asList(declined))));
        return screen;
    }

    static void answerGoogle(LoginActivity login, String id) {
        Intent screen = shadowOf(login).getNextStartedActivity();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, screen.getAction());
        // The id token is "idtoken-" plus the id, so g1 yields "idtoken-g1" on the server.
        shadowOf(login).receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("id_token", "idtoken-" + id));
    }

    LoginActivity facebookLogin(String userId, String token) throws Exception {
        startGame();
        LoginActivity login = openLogin();
        callBridge(webViewOf(login), "sdk", "login", "", "", 3);
        answerFacebook(login, userId, token);
        // A Facebook answer only makes the page show loginFbSuccess; the game is reached later
        // through loginGame.
        await(() -> js(webViewOf(login)).startsWith("javascript:loginFbSuccess("));
        return login;
    }

    @Test
    public void facebookLoginIsCheckedByTheServerAndReachesTheGame() throws Exception {
        LoginActivity login = facebookLogin("fb1", "token1");
        // An empty game info sends the Facebook token to facebook_login.php, and the game receives
        // the name "fb_" plus the user id.
        callBridge(webViewOf(login), "sdk", "loginGame", "");
        awaitGameLogin();
        assertEquals("token1", server.last("facebook_login.php").params.get("token"));
        assertEquals("fb_fb1", GameBridgesTest.pageArg(js(gameView)).getJSONObject("data").getString("uname"));
        assertTrue(login.isFinishing());
        assertEquals("fb", PreferencesUtils.getString(login, "loginMethod"));
    }

    @Test
    public void facebookLoginWithGameInfoGoesThroughFlowLogin() throws Exception {
        LoginActivity login = facebookLogin("fb2", "token2");
        // Game info with an id token and a name goes to flow_login.php with the Facebook email and
        // id, and the game receives that name.
        callBridge(webViewOf(login), "sdk", "loginGame", "{\"id_token\":\"game-token\",\"uname\":\"hero\"}");
        awaitGameLogin();
        assertEquals("hero", GameBridgesTest.pageArg(js(gameView)).getJSONObject("data").getString("uname"));
        assertEquals("fb2@example.org", server.last("flow_login.php").params.get("fb_email"));
        assertEquals("fb2", server.last("flow_login.php").params.get("fbid"));
    }

    @Test
    public void aDeclinedEmailIsAskedForOnceMore() throws Exception {
        startGame();
        LoginActivity login = openLogin();
        callBridge(webViewOf(login), "sdk", "login", "", "", 3);
        // Declining email makes the screen ask again in an alert dialog.
        answerFacebook(login, "fb3", "token3", "email");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // A second decline opens no new dialog; the latest one stays the same, and login goes on
        // to loginFbSuccess.
        answerFacebook(login, "fb3", "token3", "email");
        assertEquals(ask, ShadowAlertDialog.getLatestAlertDialog());
        await(() -> js(webViewOf(login)).startsWith("javascript:loginFbSuccess("));
    }

    @Test
    public void expiredTokensStartTheFacebookLoginAgain() throws Exception {
        // The server treats both tokens as expired.
        server.expiredTokens.addAll(Arrays.asList("old-token", "old-game-token"));
        LoginActivity login = facebookLogin("fb4", "old-token");
        WebView page = webViewOf(login);
        callBridge(page, "sdk", "loginGame", "");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // An expired Facebook token is cleared from the preferences and a new Facebook login is
        // started.
        assertEquals("", PreferencesUtils.getString(login, "fb_token"));

        answerFacebook(login, "fb4", "new-token");
        // The token from the new answer is stored as fb_token.
        await(() -> "new-token".equals(PreferencesUtils.getString(login, "fb_token")));
        callBridge(page, "sdk", "loginGame", "{\"id_token\":\"old-game-token\",\"uname\":\"hero4\"}");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        // An expired game token likewise clears fb_token and starts another Facebook login.
        assertEquals("", PreferencesUtils.getString(login, "fb_token"));
        assertEquals(LoginManager.ACTION_LOGIN, shadowOf(login).getNextStartedActivity().getAction());
    }

    @Test
    public void aSavedFacebookTokenLogsInByItselfAndShowsTheSwitchView() throws Exception {
        startGame();
        PreferencesUtils.putString(game, "loginMethod", "fb");
        // A saved fb method, token and uid let the screen log in with no Facebook screen at all.
        PreferencesUtils.putString(game, "fb_token", "token5");
        PreferencesUtils.putString(game, "uid", "fb5");
        LoginActivity login = launchLogin();
        View view = awaitPopupView(R.id.rl_switch).getRootView();
        // The greeting after a Facebook auto-login holds no name.
        assertEquals("Hello", ((TextView) view.findViewById(R.id.tv_user)).getText().toString());
        // The saved uid is sent as uname to facebook_login.php.
        assertEquals("fb5", server.last("facebook_login.php").params.get("uname"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void googleLoginIsCheckedByTheServerAndReachesTheGame() throws Exception {
        startGame();
        LoginActivity login = openLogin();
        callBridge(webViewOf(login), "sdk", "login", "", "", 2);
        answerGoogle(login, "g1");
        awaitGameLogin();
        assertEquals("idtoken-g1", server.last("google_login.php").params.get("token"));
        assertEquals("g_g1", GameBridgesTest.pageArg(js(gameView)).getJSONObject("data").getString("uname"));
        assertTrue(login.isFinishing());
        assertEquals(FloatViewService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
        assertEquals("google", PreferencesUtils.getString(login, "loginMethod"));
    }

    @Test
    public void aFailedGoogleSignInIsReportedToTheGame() throws Exception {
        startGame();
        LoginActivity login = openLogin();
        callBridge(webViewOf(login), "sdk", "login", "", "", 2);
        // A cancelled Google sign-in ends in a toast beginning with the login-failed prefix.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录失败"));
    }

    @Test
    public void googleLoginModeStartsGoogleSignIn() throws Exception {
        // The server's login mode "google" makes the login screen start Google sign-in by itself;
        // the finally block restores "account" for the tests that share the server.
        server.loginMode = "google";
        try {
            startGame();
            LoginActivity login = launchLogin();
            await(() -> shadowOf(login).peekNextStartedActivity() != null);
            assertEquals(GoogleSignInClient.ACTION_SIGN_IN, shadowOf(login).getNextStartedActivity().getAction());
        } finally {
            server.loginMode = "account";
        }
    }

    @Test
    public void googleAutoLoginShowsTheSwitchViewAndSwitchingSignsOut() throws Exception {
        startGame();
        PreferencesUtils.putString(game, "loginMethod", "google");
        LoginActivity login = launchLogin();
        // A remembered Google method starts Google sign-in at once, and its answer leads to the
        // switch view.
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        answerGoogle(login, "g2");
        awaitPopupView(R.id.ib_switch).performClick();
        // Switching signs out of Google, so no signed-in account remains, and clears the
        // remembered method.
        assertNull(GoogleSignIn.getLastSignedInAccount(login));
        assertEquals("", PreferencesUtils.getString(login, "loginMethod"));
    }
}
