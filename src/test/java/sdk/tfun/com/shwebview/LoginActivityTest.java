/*
 * Drives the login screen through the JavaScript bridges that its pages call, and checks what
 * reaches the game page, the stored preferences, the toasts and the server. Each test starts the
 * game, opens the login screen through the game page's initsdk bridge, and then calls sdk bridge
 * methods as login.html would. Results are read back as the last URL each web view loaded, because
 * the activity answers its pages by loading javascript: URLs. The autoLogin helper stores a
 * remembered account before launching, so the screen logs in by itself and shows its switch popup
 * instead of waiting for the page.
 */
package sdk.tfun.com.shwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import and.pojour.com.shhttp.SHHttpUtils;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.tfun.com.shwebview.service.FloatViewService;
import sdk.tfun.com.shwebview.utils.Constants;
import sdk.tfun.com.shwebview.utils.PreferencesUtils;
import sdk.tfun.com.shwebview.view.LoginActivity;
import sdk.tfun.com.shwebview.view.SHWebViewActivity;

public class LoginActivityTest extends SdkTestBase {

    /** Starts the game with a remembered account that logs in by itself. */
    LoginActivity autoLogin(String uname, String pwd) throws Exception {
        // The account is registered on the server first so that the remembered credentials really
        // log in.
        server.addAccount(uname, pwd, null);
        // The game has to start first because the preferences are written through the game
        // activity, which startGame assigns.
        startGame();
        PreferencesUtils.putString(game, "username", uname);
        PreferencesUtils.putString(game, "password", pwd);
        // The value "tf" marks account login as the remembered method; accountLoginLogsIn... later
        // checks that a normal login writes the same value.
        PreferencesUtils.putString(game, "loginMethod", "tf");
        // launchLogin is used rather than openLogin, because with auto-login the test waits for
        // the switch popup instead of for login.html.
        return launchLogin();
    }

    @Test
    public void loginInitKeepsTheGoogleKeyAndShowsTheRememberedAccount() throws Exception {
        startGame();
        PreferencesUtils.putString(game, "username", "player2");
        PreferencesUtils.putString(game, "password", "pw2");
        LoginActivity login = openLogin();
        // The SDK's billing key must be the Base64 form of the server's public key, because
        // PayTest signs purchases with the matching private key.
        assertEquals(Base64.getEncoder().encodeToString(server.billingKeys.getPublic().getEncoded()), Constants.GOOGLE_KEY);
        // The remembered name and password are handed to the page as query parameters so that it
        // can prefill the form.
        assertTrue(js(webViewOf(login)).endsWith("html/login.html?type=login&account=player2&pwd=pw2"));
        assertFalse(webViewOf(login).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void anUntrustedCertificateIsNeverAccepted() throws Exception {
        startGame();
        WebView page = webViewOf(launchLogin());
        StringBuilder answers = new StringBuilder();
        // The handler records which answer the web view client gives, so one string can show
        // whether proceed was ever called.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.append("proceed");
            }

            @Override
            public void cancel() {
                answers.append("cancel");
            }
        };
        // The client is called with a null error, and only its answer is checked.
        shadowOf(page).getWebViewClient().onReceivedSslError(page, handler, null);
        // Pressing the dialog's positive button still has to end in cancel, and only in cancel.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks that the click posted, so the handler has answered before the assertion.
        idleFor(0);
        assertEquals("cancel", answers.toString());
    }

    @Test
    public void aFailedLoginInitReportsALoginError() throws Exception {
        startGame();
        // The server goes down only after the game page has loaded, so it is the login screen's
        // own start request that fails.
        serverDown();
        launchLogin();
        // String.valueOf turns a missing toast into "null" rather than throwing, so the wait
        // simply keeps polling.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("登录错误"));
    }

    @Test
    public void accountLoginLogsInStartsTheBallAndRemembersTheAccount() throws Exception {
        LoginActivity login = logIn("player3", "pw3");
        assertTrue(login.isFinishing());
        // The first service started from the game context has to be the floating ball service.
        assertEquals(FloatViewService.class.getName(), shadowOf(game).getNextStartedService().getComponent().getClassName());
        assertEquals("player3", PreferencesUtils.getString(game, "username"));
        assertEquals("tf", PreferencesUtils.getString(game, "loginMethod"));
    }

    @Test
    public void aPasswordWithReservedCharactersLogsInWithoutEnteringAUrl() throws Exception {
        server.addAccount("player10", "p&ss+w0rd", null);
        startGame();
        // A copy-on-write list is used because the interceptor adds URLs on OkHttp's threads while
        // the test thread reads them.
        List<HttpUrl> urls = new CopyOnWriteArrayList<>();
        // The interceptor wraps the shared client after the game has started, so it records every
        // request sent from this point on.
        SHHttpUtils.setOkHttpClient(SHHttpUtils.getOkHttpClient().newBuilder().addInterceptor(chain -> {
            urls.add(chain.request().url());
            return chain.proceed(chain.request());
        }).build());
        LoginActivity login = openLogin();
        // The last argument 1 selects account login; 2 and 3 select Google and Facebook in
        // ThirdPartyLoginTest.
        callBridge(webViewOf(login), "sdk", "login", "player10", "p&ss+w0rd", 1);
        awaitGameLogin();
        // A password holding & and + must not travel as a pwd query parameter in any request; the
        // URL list is the failure message.
        assertTrue(urls.toString(), urls.stream().noneMatch(url -> url.queryParameterNames().contains("pwd")));
    }

    @Test
    public void aWrongPasswordIsReportedOnThePageAndToTheGameAndLogsNobodyIn() throws Exception {
        server.addAccount("player4", "pw4", null);
        startGame();
        LoginActivity login = openLogin();
        callBridge(webViewOf(login), "sdk", "login", "player4", "wrong", 1);
        // The server's error text reaches the player as a toast after the login-error prefix.
        await(() -> "登录错误 : Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        // The page is told which form failed ('login') together with the same text.
        assertEquals("javascript:reportLoginError('login' , 'Wrong account or password')", js(webViewOf(login)));
        // On a wrong password the screen stays open and the game page is still at game.html, so no
        // login result reached the game.
        assertFalse(login.isFinishing());
        assertTrue(js(gameView).endsWith("/game.html"));
    }

    @Test
    public void aFailedLoginRequestIsReportedOnThePage() throws Exception {
        startGame();
        LoginActivity login = openLogin();
        // The server goes down after login.html has loaded, so only the login request fails.
        serverDown();
        callBridge(webViewOf(login), "sdk", "login", "player", "pw", 1);
        await(() -> js(webViewOf(login)).startsWith("javascript:reportLoginError('login'"));
    }

    @Test
    public void autoLoginShowsTheSwitchViewThenFinishesWithTheResult() throws Exception {
        LoginActivity login = autoLogin("player5", "pw5");
        // The popup holding rl_switch is the switch view; its root view holds the greeting, the
        // bind button and the countdown.
        View view = awaitPopupView(R.id.rl_switch).getRootView();
        assertEquals("Hello, player5", ((TextView) view.findViewById(R.id.tv_user)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_bind).getVisibility());
        idleFor(1000);
        // After one second the countdown text reads "    3s...", leading spaces included.
        assertEquals("    3s...", ((TextView) view.findViewById(R.id.tv_time)).getText().toString());
        // Three more seconds end the countdown, which finishes the screen and sends the result to
        // the game.
        idleFor(3000);
        assertTrue(login.isFinishing());
        awaitGameLogin();
    }

    @Test
    public void backDuringTheSwitchViewFinishesWithTheResultOnce() throws Exception {
        LoginActivity login = autoLogin("player11", "pw11");
        awaitPopupView(R.id.rl_switch);
        // Back finishes the screen at once, without waiting for the countdown.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        // Letting the countdown's time pass shows that its end does not deliver the result a
        // second time.
        idleFor(4000);
        assertNotNull(shadowOf(game).getNextStartedService());
        // Exactly one service start is recorded: the first check finds it, and the second finds no
        // more.
        assertNull(shadowOf(game).getNextStartedService());
    }

    @Test
    public void switchAccountGoesBackToTheLoginPage() throws Exception {
        LoginActivity login = autoLogin("player6", "pw6");
        awaitPopupView(R.id.ib_switch).performClick();
        // Switching reloads login.html with the remembered name and password still prefilled.
        assertTrue(js(webViewOf(login)).endsWith("html/login.html?type=login&account=player6&pwd=pw6"));
        // The remembered login method is cleared, so the next launch does not log in by itself.
        assertEquals("", PreferencesUtils.getString(login, "loginMethod"));
        idleFor(4000);
        // The countdown no longer finishes the screen once the player has switched.
        assertFalse(login.isFinishing());
    }

    @Test
    public void bindEmailBindsThenFinishesWithTheResult() throws Exception {
        LoginActivity login = autoLogin("player7", "pw7");
        awaitPopupView(R.id.btn_bind).performClick();
        WebView page = webViewOf(login);
        assertTrue(js(page).endsWith("html/bind-email.html"));
        // An address with + tests that the bind request keeps it unchanged (checked against the
        // umail parameter below).
        callBridge(page, "sdk", "bindMail", "p7+games@example.org");
        // The server's answer to mail_bind.php makes the page show its confirm step.
        await(() -> js(page).equals("javascript:showConfirm()"));
        callBridge(page, "sdk", "bindEmailConfirm");
        assertTrue(login.isFinishing());
        awaitGameLogin();
        assertEquals("p7+games@example.org", server.last("mail_bind.php").params.get("umail"));
    }

    @Test
    public void cancelBindEmailFinishesWithTheResult() throws Exception {
        LoginActivity login = autoLogin("player8", "pw8");
        awaitPopupView(R.id.btn_bind).performClick();
        // Cancelling the bind page also ends the login and still gives the game its result.
        callBridge(webViewOf(login), "sdk", "cancleBindEmail");
        assertTrue(login.isFinishing());
        awaitGameLogin();
    }

    @Test
    public void quickRegisterShowsTheNewAccountThenLogsItInForTheFirstTime() throws Exception {
        startGame();
        LoginActivity login = openLogin();
        // Empty name and password with type 0 ask the server for a new account; the page receives
        // it in a registSuccess call.
        callBridge(webViewOf(login), "sdk", "quickRegist", "", "", 0);
        await(() -> js(webViewOf(login)).startsWith("javascript:registSuccess("));
        String call = js(webViewOf(login));
        // The text between the first '(' and the last ')' is wrapped in brackets and parsed as a
        // JSON array, so registSuccess("u1","p1") gives ["u1","p1"]: index 0 is the name, 1 the
        // password.
        JSONArray account = new JSONArray("[" + call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')) + "]");
        // Type 1 with a wrong password must fail and be reported to the page under the 'regis'
        // form.
        callBridge(webViewOf(login), "sdk", "quickRegist", account.getString(0), "wrong", 1);
        await(() -> js(webViewOf(login)).startsWith("javascript:reportLoginError('regis'"));
        callBridge(webViewOf(login), "sdk", "quickRegist", account.getString(0), account.getString(1), 1);
        awaitGameLogin();
        // The first real login of the new account is marked with first_login "1" in the data sent
        // to the game.
        assertEquals("1", GameBridgesTest.pageArg(js(gameView)).getJSONObject("data").getString("first_login"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void forgottenPasswordPageAsksTheServerAndGoesBack() throws Exception {
        server.addAccount("player9", "pw9", "p9+games@example.org");
        startGame();
        LoginActivity login = openLogin();
        WebView page = webViewOf(login);
        // forgetPasswd switches the page to forget-pwd.html.
        callBridge(page, "sdk", "forgetPasswd", "player9");
        assertTrue(js(page).endsWith("html/forget-pwd.html"));
        // The matching address of player9 makes the server accept, and the page shows its
        // confirmation.
        callBridge(page, "sdk", "forgetPwd", "player9", "p9+games@example.org");
        await(() -> js(page).equals("javascript:showConfirmWeb()"));
        callBridge(page, "sdk", "forgetPwd", "player9", "other@example.org");
        // An address the server does not hold for player9 ends in a showError call whose last
        // argument is '404'.
        await(() -> js(page).startsWith("javascript:showError(") && js(page).endsWith(",'404')"));
        // The shadow web view is given a history, so that going back to the login page has
        // somewhere to go.
        shadowOf(page).setCanGoBack(true);
        callBridge(page, "sdk", "backToLoginHtml");
        // backToLoginHtml goes back exactly once.
        assertEquals(1, shadowOf(page).getGoBackInvocations());
    }

    @Test
    public void helpOpensTheFacebookFanPage() throws Exception {
        startGame();
        LoginActivity login = openLogin();
        callBridge(webViewOf(login), "sdk", "getHelp");
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(SHWebViewActivity.class.getName(), shadowOf(login).peekNextStartedActivity().getComponent().getClassName());
        // The help page opens in SHWebViewActivity, with a url extra pointing at the local
        // server's icon_fb.html.
        assertEquals("http://127.0.0.1:" + server.port() + "/page/icon_fb.html", shadowOf(login).peekNextStartedActivity().getStringExtra("url"));
    }
}
