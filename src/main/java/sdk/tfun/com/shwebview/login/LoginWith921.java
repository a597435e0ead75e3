/*
 * Signs a user in against one of two HTTP endpoints and reports the outcome to a LoginCallback or
 * an AutoLoginListener. login picks the route from the "from" entry of its parameter map: "login"
 * posts the typed account and password, and any other value posts a newly registered account with
 * a hashed sign field. Both response handlers work the same way. A null parsed message goes to the
 * listener's own onFailed. A full reply fills the static session fields in Constants, builds a
 * LoginResult, may save the credentials and, outside auto-login, finishes the calling Activity.
 * Failures are also pushed as a reportLoginError call into the WebView kept from the last login
 * call.
 */
package sdk.tfun.com.shwebview.login;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.builder.PostBuilder;
import and.pojour.com.shhttp.response.JsonResponseListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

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

public class LoginWith921 implements LoginMethod {
    /**
     * Endpoint for the account-and-password route, used by the five-argument loginLogic.
     */
    private String loginBaseUrl = "https://login.example/api/login.php";

    /**
     * Endpoint for the route taken right after registration, used by the six-argument loginLogic.
     */
    private String loginFromRegistBaseUrl = "https://login.example/api/quick_login.php";
    /**
     * Receives results only when isAutoLogin is true. The no-argument constructor leaves it null,
     * and auto-login outcomes then reach only the WebView and the uploads.
     */
    AutoLoginListener autoLoginListener;
    /**
     * Overwritten on every login call from the "webview" map entry; showErrorOnWebView does
     * nothing while it is null.
     */
    private WebView mWebView;


    public LoginWith921() {

    }

    public LoginWith921(AutoLoginListener autoLoginListener) {
        this.autoLoginListener = autoLoginListener;
    }

    /**
     * The isAutoLogin entry is unboxed before the route is chosen, so a missing entry throws
     * NullPointerException even on the registration route, as does a missing from entry. Any from
     * value other than "login" takes the registration route, which reads the oldUname, oldPwd,
     * newUname and newPwd entries.
     */
    @Override
    public void login(HashMap<String, Object> paramsMap, final Context context, final LoginCallback callback) {
        // Sent before the map is read, so it goes out even if a lookup below throws.
        UploadUtils.uploadTf("sign_in");

        String account = (String) paramsMap.get("uname");
        String pwd = (String) paramsMap.get("pwd");
        String from = (String) paramsMap.get("from");
        boolean isAutoLogin = (boolean) paramsMap.get("isAutoLogin");

        // Kept in a field so the response listeners can reach it later through showErrorOnWebView.
        this.mWebView = (WebView) paramsMap.get("webview");

        if(from.equals("login")) {
            loginLogic(context,callback,account,pwd,isAutoLogin);

        } else {
            String oldAccount = (String) paramsMap.get("oldUname");
            String oldPwd = (String) paramsMap.get("oldPwd");
            String newAccount = (String) paramsMap.get("newUname");
            String newPwd = (String) paramsMap.get("newPwd");

            loginLogic(context,callback,oldAccount,oldPwd,newAccount,newPwd);

        }

    }

    /**
     * 通过注册来登录
     *
     * @param context
     * @param callback
     * @param oldAccount
     * @param oldPwd
     * @param newAccount
     * @param newPwd
     */
    private void loginLogic(Context context,final LoginCallback callback, String oldAccount, String oldPwd, final String newAccount, final String newPwd) {

        // Joins the new account, the channel and game codes also sent below, the new password,
        // then the account again; for account a and password p the input is a + "C0000003P0000293"
        // + p + a, hashed by CommonUtils.getMD5 and sent as sign.
        String signStr = newAccount + "C0000003P0000293" + newPwd + newAccount;

        String sign = CommonUtils.getMD5(signStr);

        // sent as a form body, so that the password stays out of the URL and each value is encoded
        HashMap<String, String> params = new HashMap<>();
        params.put("uname", newAccount);
        params.put("pwd", newPwd);
        params.put("game_code", "P0000293");
        params.put("channel_code", "C0000003");
        params.put("device_id", Constants.GOOGLE_ADVERTISING_ID);
        params.put("sys_type", "android");
        params.put("device_version", CommonUtils.getDeviceVersion());
        params.put("sign", sign);

        LogUtils.logI("通过注册进来的登录的url : "+loginFromRegistBaseUrl,LoginWith921.class);

        ((PostBuilder) SHHttpUtils.getInstance().post().url(loginFromRegistBaseUrl)).params(params).enqueue(new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJson, JSONArray responseJsonArray) {
                LogUtils.logI("通过注册进来的登录的请求结果 : "+responseJson,LoginWith921.class);
                // A null from ParseJsonUtils.getMessage is handled as a rejected login: the
                // server's msg text is shown, or msg stays null if the key is absent, and is
                // passed to onFailed.
                JSONObject messageJson = ParseJsonUtils.getMessage(statusCode, responseJson);
                ToastUtils.showToast(context,"通过注册进来的登录 : "+messageJson);
                if (messageJson == null) {
                    String msg = null;
                    try {
                        msg = responseJson.getString("msg");
                        ToastUtils.showRToast(context, msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Calls this listener's own onFailed, so the WebView report, the failure
                    // upload and callback.onLoginError all run from one place.
                    onFailed(statusCode, msg);
                } else {
                    try {
                        // All four reads happen before any shared state is written, so a reply
                        // missing one of them throws JSONException and leaves Constants unchanged.
                        String uid = messageJson.getString("uid");
                        String timestamp = messageJson.getString("timestamp");
                        String tokenId = messageJson.getString("tokenid");
                        String uname = messageJson.getString("uname");

                        // Static session fields, overwritten by every successful login on either
                        // route.
                        Constants.UNAME = uname;
                        Constants.UID = uid;
                        Constants.TOKENID = tokenId;
                        Constants.TIMESTAMP = timestamp;

                        LoginResult loginResult = new LoginResult();
                        loginResult.setUid(uid);
                        loginResult.setTimeStamp(timestamp);
                        loginResult.setToken(tokenId);
                        loginResult.setUname(uname);
                        // Only the registration route sets this first-login flag.
                        loginResult.setIs_firstLogin("1");
                        UploadUtils.uploadRegister(((Activity) context),"uid",uid,"af_complete_registration","tapfuns");
                        UploadUtils.uploadTf("sign_in_success");
                        // The float view, the callback and the saved credentials all come before
                        // finish. The casts to Activity here and in uploadRegister throw
                        // ClassCastException if context is not an Activity.
                        SHSDK.createFloatViewService();
                        //登录结果回调
                        callback.onLoginSuccess(statusCode, loginResult);

                        //保存账号
                        if (Constants.REMEMBER_ACCOUNT) {
                            saveToPreferences(context, newAccount, newPwd);
                        }
                        ((Activity) context).finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply reaches onFailed with the JSON error text as its
                        // message.
                        onFailed(statusCode, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailed(int statusCode, String message) {

                // Passed as the first argument of reportLoginError; the account route passes login
                // instead.
                showErrorOnWebView("regis",message);
                UploadUtils.uploadTf("sign_in_failure");
                callback.onLoginError(message);
            }
        });

    }

    /**
     * Runs reportLoginError(from, message) in the page held by mWebView, with both values placed
     * inside single-quoted JavaScript strings. from is always one of the fixed tags regis or
     * login.
     */
    private void showErrorOnWebView(String from, String message) {
        if(mWebView == null) {
            return;
        }
        LogUtils.logE("showErrorOnWebView : "+message,LoginWith921.class);
        // escape the message so it stays inside the JavaScript string literal
        String safeMessage = message == null ? null : message.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
        // A null message is concatenated as the text null, so the page receives the string 'null'.
        mWebView.loadUrl("javascript:reportLoginError('"+from+"' , '"+safeMessage+"')");
    }

    /**
     * 保存账号和密码到本地
     *
     * @param context
     * @param account
     * @param pwd
     */
    private void saveToPreferences(Context context, String account, String pwd) {
        // Written under fixed keys, so each save replaces the previously remembered account;
        // loginMethod is set to tf alongside them.
        PreferencesUtils.putString(context, "username", account);
        PreferencesUtils.putString(context, "password", pwd);
        PreferencesUtils.putString(context,"loginMethod","tf");
    }

    @Override
    public void logOut() {

    }

    /**
     * @param context
     * @param account
     * @param pwd
     * @param isAutoLogin
     */
    private synchronized void loginLogic(Context context,final LoginCallback callback, final String account, final String pwd, final boolean isAutoLogin) {
        // Reads the flag that an earlier successful login stored under a name plus bindEmail.
        String bindEmail = PreferencesUtils.getString(context,account+"bindEmail");
        LogUtils.logE("判断用户是否绑定了邮箱 ： "+bindEmail,LoginWith921.class);
        // umail becomes 0 only when the stored flag is exactly "1", for example after a reply with
        // bind_mail 1; any other stored value gives 1.
        String umail = "0";
        if(!bindEmail.equals("1")) {
            umail = "1";
        }
        // sent as a form body, so that the password stays out of the URL and each value is encoded
        HashMap<String, String> params = new HashMap<>();
        params.put("uname", account);
        params.put("pwd", pwd);
        params.put("game_code", "P0000293");
        params.put("channel_code", "C0000003");
        params.put("device_id", Constants.GOOGLE_ADVERTISING_ID);
        params.put("sys_type", "android");
        // Unlike the registration route, this request also sends the device model, the MAC address
        // and umail, and carries no sign field.
        params.put("device_type", CommonUtils.getDeviceModel());
        params.put("device_version", CommonUtils.getDeviceVersion());
        params.put("mac", CommonUtils.getLocalMacAddress(context));
        params.put("umail", umail);


        LogUtils.logW("自动登录的请求地址 : "+loginBaseUrl,LoginWith921.class);

        ((PostBuilder) SHHttpUtils.getInstance().post().url(loginBaseUrl)).params(params).enqueue(new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJson, JSONArray responseJsonArray) {
                LogUtils.logW("自动登录的请求结果 : "+responseJson,LoginWith921.class);
                JSONObject messageJson = ParseJsonUtils.getMessage(statusCode, responseJson);
                if (messageJson == null) {
                    String msg = null;
                    try {
                        msg = responseJson.getString("msg");
                        ToastUtils.showRToast(context, msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    onFailed(statusCode, msg);
                } else {
                    try {
                        String uid = messageJson.getString("uid");
                        String timestamp = messageJson.getString("timestamp");
                        String tokenId = messageJson.getString("tokenid");
                        String uname = messageJson.getString("uname");
                        // bind_mail is optional; when it is absent the value stays empty and no
                        // flag is written, so any earlier value stays.
                        String bindMail = "";
                        if(messageJson.has("bind_mail")) {
                            bindMail = messageJson.getString("bind_mail");
                        }
                        Constants.UNAME = uname;
                        Constants.UID = uid;
                        Constants.TOKENID = tokenId;
                        Constants.TIMESTAMP = timestamp;

                        LoginResult loginResult = new LoginResult();
                        loginResult.setUid(uid);
                        loginResult.setTimeStamp(timestamp);
                        loginResult.setToken(tokenId);
                        loginResult.setUname(uname);
                        if(!bindMail.equals("")){
                            // Stored under the uname from the reply, while the lookup at the start
                            // of this method uses the account as typed; the two keys agree only
                            // when those names are equal.
                            PreferencesUtils.putString(context,uname+"bindEmail",bindMail);
                        }
                        //保存账号
                        if (Constants.REMEMBER_ACCOUNT) {
                            saveToPreferences(context, account, pwd);
                        }
                        UploadUtils.uploadTf("sign_in_success");
                        // Auto-login reports only to autoLoginListener, creates no float view and
                        // leaves the Activity open. A manual login reports to callback and
                        // finishes the Activity.
                        if (isAutoLogin) {
                            if (autoLoginListener != null) {
                                autoLoginListener.onLoginSuccess(statusCode, loginResult);
                            }
                        } else {
                            SHSDK.createFloatViewService();
                            //登录结果回调
                            callback.onLoginSuccess(statusCode, loginResult);
                            ((Activity) context).finish();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        onFailed(statusCode, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailed(int statusCode, String message) {
                showErrorOnWebView("login",message);
                UploadUtils.uploadTf("sign_in_failure");
                // Failures follow the same split as success: auto-login goes to autoLoginListener
                // if it is set, and manual login goes to callback.
                if (isAutoLogin) {
                    if (autoLoginListener != null) {
                        autoLoginListener.onLoginError(message);
                    }
                } else {
                    callback.onLoginError(message);
                }

            }
        });
    }



    @Override
    public void onStop() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
