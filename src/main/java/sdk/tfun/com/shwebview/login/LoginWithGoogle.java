/*
 * Signs in with Google Sign-In, then sends the Google id and id token to the login server for
 * checking; on success the account is stored in Constants and a LoginResult goes to either the
 * auto-login listener or the game's callback. Control runs from login, to the activity result
 * forwarded into handleActivityResult, to an async HTTP request whose reply reaches
 * verifyGoogleSuccess. login must run first, since it sets the activity and callback used later.
 * Analytics events are uploaded at start, on failure and on success.
 */
package sdk.tfun.com.shwebview.login;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.response.JsonResponseListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.SHSDK;
import sdk.tfun.com.shwebview.utils.CommonUtils;
import sdk.tfun.com.shwebview.utils.Constants;
import sdk.tfun.com.shwebview.utils.LogUtils;
import sdk.tfun.com.shwebview.utils.ParseJsonUtils;
import sdk.tfun.com.shwebview.utils.PreferencesUtils;
import sdk.tfun.com.shwebview.utils.ToastUtils;
import sdk.tfun.com.shwebview.utils.UploadUtils;

public class LoginWithGoogle implements LoginMethod {
    /**
     * Request code of the sign-in screen; handleActivityResult ignores every other code.
     */
    public static final int RC_SIGN_IN = 9001;
    private String loginBaseUrl = "https://asia.game-login.example/api/google_login.php";
    private AutoLoginListener mAutoLoginListener;
    /**
     * Together with the stored last login method, decides where a successful result goes.
     */
    private boolean isAutoLogin;
    private Activity activity;
    private LoginCallback callback;
    private GoogleSignInClient mGoogleSignInClient;

    public LoginWithGoogle(AutoLoginListener autoLoginListener, boolean isAutoLogin) {
        this.mAutoLoginListener = autoLoginListener;
        this.isAutoLogin = isAutoLogin;
    }

    @Override
    public void login(HashMap<String, Object> parmasMap, Context context, LoginCallback callback) {
        UploadUtils.uploadTf("sign_in");
        // The context must be an Activity: it starts the sign-in screen for a result and is
        // finished after a normal success.
        activity = (Activity) context;
        this.callback = callback;
        // Asking for an id token with the web client id from the parameters is what gives
        // getIdToken a value to send to the server.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken((String) parmasMap.get("webAppClientIdValue"))
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
        // 拉起 google 登录界面，结果在 handleActivityResult 中返回
        activity.startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_SIGN_IN) {
            return;
        }
        try {
            // getResult throws ApiException when sign-in fails or is cancelled; its status code
            // becomes the failure code.
            GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
            verifyGoogleToken(account.getId(), account.getIdToken());
        } catch (ApiException e) {
            LogUtils.logE("google sign in failed : " + e.getStatusCode(), LoginWithGoogle.class);
            UploadUtils.uploadTf("sign_in_failure");
            callback.onLoginFailed(e.getStatusCode(), "google sign in failed : " + e.getStatusCode());
        }
    }

    /**
     * 服务器校验 google 的 id token
     */
    private void verifyGoogleToken(String googleId, String idToken) {
        // GET query built from the Google id, the id token, fixed game and channel codes, the
        // advertising id held in Constants and the OS release.
        String url = loginBaseUrl + "?uname=" + googleId + "&token=" + idToken + "&game_code=P0000293&channel_code=C0000003&device_id="
                + Constants.GOOGLE_ADVERTISING_ID + "&sys_type=android&device_version=" + CommonUtils.getDeviceVersion();
        LogUtils.logW("google登录校验的请求地址 : " + loginBaseUrl, LoginWithGoogle.class);

        SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject, JSONArray jsonArray) {
                LogUtils.logW("google登录校验的请求结果 : " + jsonObject, LoginWithGoogle.class);
                // ParseJsonUtils decides from the status and body whether the reply is usable; a
                // null means the server refused, and its "msg" is shown and reported as an error.
                JSONObject data = ParseJsonUtils.getMessage(statusCode, jsonObject);
                try {
                    if (data == null) {
                        String msg = jsonObject.getString("msg");
                        ToastUtils.showRToast(activity, msg);
                        UploadUtils.uploadTf("sign_in_failure");
                        callback.onLoginError(msg);
                        return;
                    }
                    verifyGoogleSuccess(statusCode, data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int statusCode, String msg) {
                ToastUtils.showRToast(activity, "code=" + statusCode + ";msg=" + msg);
                UploadUtils.uploadTf("sign_in_failure");
                callback.onLoginError(msg);
            }
        });
    }

    private void verifyGoogleSuccess(int responseCode, JSONObject jsonData) throws JSONException {
        // Every field is required; a missing one throws JSONException back to the HTTP listener's
        // catch.
        String uid = jsonData.getString("uid");
        String timestamp = jsonData.getString("timestamp");
        String tokenid = jsonData.getString("tokenid");
        String uname = jsonData.getString("uname");
        // Constants holds the session globally, so later code such as the wallet init in
        // PayInterface, which reads UNAME, can use it.
        Constants.UNAME = uname;
        Constants.UID = uid;
        Constants.TOKENID = tokenid;
        Constants.TIMESTAMP = timestamp;
        LoginResult result = new LoginResult();
        result.setUid(uid);
        result.setTimeStamp(timestamp);
        result.setToken(tokenid);
        result.setUname(uname);
        // When the reply has first_login, its value replaces the default "0" and a registration
        // event is uploaded.
        if (jsonData.has("first_login")) {
            result.setIs_firstLogin(jsonData.getString("first_login"));
            UploadUtils.uploadRegister(activity, "uid", uid, "af_complete_registration", "google");
        }
        UploadUtils.uploadTf("sign_in_success");
        // 上次也是 google 登录并且是自动登录时，交给切换账号界面
        if (PreferencesUtils.getString(activity, "loginMethod").equals("google") && isAutoLogin) {
            mAutoLoginListener.onLoginSuccess(responseCode, result);
        } else {
            callback.onLoginSuccess(responseCode, result);
            SHSDK.createFloatViewService();
            activity.finish();
        }
        // Saved after the branch, so the check above sees the previous login method rather than
        // this one.
        PreferencesUtils.putString(activity, "loginMethod", "google");
    }

    @Override
    public void logOut() {
        // The client is null before the first login, when there is nothing to sign out of.
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient.signOut();
        }
    }

    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }
}
