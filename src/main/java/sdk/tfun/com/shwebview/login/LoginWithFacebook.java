/*
 * Runs a Facebook sign-in and then has the game login server check the Facebook token. login
 * either reuses a token saved in preferences or opens the Facebook login screen asking for email.
 * The registered callback then either fetches the email through the Graph API or asks once more
 * for a declined email permission, and verifyFbToken saves the token and uid. With auto-login on,
 * the server check goes through loginLogic (GET with the token) or verifyFbAccounts (POST with
 * saved game info), and verifyFbSuccess hands the result to the auto-login listener or to the
 * login callback. The preference keys fb_token, uid, fb_game_info and loginMethod carry state
 * between runs, and the host activity must forward results to handleActivityResult after login has
 * run.
 */
package sdk.tfun.com.shwebview.login;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.builder.PostBuilder;
import and.pojour.com.shhttp.response.JsonResponseListener;
import and.pojour.com.shhttp.response.StringResponseListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;

import java.util.Arrays;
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

/**
 * Instance fields carry state between the asynchronous steps: the Facebook callback, the Graph
 * request and the two server requests.
 */
public class LoginWithFacebook implements LoginMethod{
    /**
     * GET endpoint used only by loginLogic; its query string is appended there.
     */
    private String loginBaseUrl= "https://asia.game-login.example/api/facebook_login.php";
    /**
     * Set together with uid by verifyFbToken. loginLogic puts both into its query and
     * verifyFbAccounts sends uid as fbid, so those two run only after verifyFbToken.
     */
    private String token;
    private String uid;
    /**
     * Set in the login callback's onSuccess. onCancel reuses it, so cancelling the email re-grant
     * login still verifies the token that was obtained before.
     */
    private AccessToken fb_accesstoken;
    private LoginCallback callback;
    private Activity activity;

    /**
     * Set by onError after an authorization error forces a logout. The access token tracker then
     * sees the token become null, clears this flag and reopens the email login once.
     */
    private boolean facebookError = false;
    /**
     * Set when the re-grant dialog is shown, so a second decline of email is verified without an
     * email instead of being asked again.
     */
    private boolean firstRequestReGrantEmailFlag = false;
    private ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;
    /**
     * Email from the Graph request. It is empty when not returned, and then verifyFbAccounts
     * leaves it out of its post.
     */
    private String fb_email;
    CallbackManager callbackManager;
    private FacebookLoginCallback facebookLoginCallback;
    /**
     * When false, verifyFbToken only passes uid and token to facebookLoginCallback and no game
     * server check is made.
     */
    private boolean isAutoLogin;

    public LoginWithFacebook(@NonNull FacebookLoginCallback callback, AutoLoginListener autoLoginListener, boolean isAutoLogin){
        this.facebookLoginCallback = callback;
        this.mAutoLoginListener = autoLoginListener;
        this.isAutoLogin = isAutoLogin;
    }

    @Override
    public void login(HashMap<String, Object> hashMap, Context context, LoginCallback callback) {
        UploadUtils.uploadTf("sign_in");
        // The context must be an Activity: it is cast here and used later for dialogs, preferences
        // and finish.
        activity = (Activity) context;
        this.callback = callback;
        FacebookSdk.sdkInitialize(context);
        // Created only here, so handleActivityResult works only after login has been called.
        callbackManager = CallbackManager.Factory.create();

        // An empty saved token means either no earlier Facebook login or that clearFBToken wiped
        // it after the server rejected it.
        String fb_token = PreferencesUtils.getString(context, "fb_token");
        //没有保存本地fb token
        if (fb_token.equals("")) {
            facebookLogin();
        } else {
            // Reuses the saved token and uid without showing the Facebook screen. If the server
            // rejects them, clearFBToken and facebookLogin start a fresh login.
            verifyFbToken(PreferencesUtils.getString(activity, "fb_token"), PreferencesUtils.getString(activity, "uid"));
        }
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // All Facebook login results arrive here. Without forwarding them, the callback registered
        // in facebookLogin never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Facebook自定义登录按钮登录
     */
    private void facebookLogin() {
        //注册callback，成功、取消、失败
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<com.facebook.login.LoginResult>() {
            @Override
            public void onSuccess(com.facebook.login.LoginResult loginResult) {
                fb_accesstoken = loginResult.getAccessToken();
                ToastUtils.showToast(activity, "onSuccess");
                // The declined-permission set is turned into text and searched for email. On the
                // first decline the dialog asks again; on a decline after the dialog the token is
                // verified without an email; when email is granted it is fetched first.
                if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().toString().contains("email")) {
                    if (!firstRequestReGrantEmailFlag) {
                        showRequestReGrantEmailDialog();
                    } else {
                        ToastUtils.showToast(activity, "call verifyFbToken");
                        verifyFbToken(fb_accesstoken);
                    }
                } else {
                    ToastUtils.showToast(activity, "call getFacebookEmailAddr");
                    getFacebookEmailAddr();
                }
            }

            @Override
            public void onCancel() {
                ToastUtils.showToast(activity, "Facebook login onCancel");
                UploadUtils.uploadTf("sign_in_failure");
                // If the user cancels the re-grant login started from the dialog, the token from
                // the first success is still verified, so the flow goes on without email.
                if (fb_accesstoken != null) {
                    verifyFbToken(fb_accesstoken);
                }
            }

            @Override
            public void onError(FacebookException e) {
                ToastUtils.showRToast(activity, "onError " + e.getMessage());
                UploadUtils.uploadTf("sign_in_failure");
                e.printStackTrace();
                // Only an authorization error with a live token triggers a logout. The tracker
                // below reacts to the resulting null token by reopening the login.
                if (e instanceof FacebookAuthorizationException) {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        facebookError = true;
                        LoginManager.getInstance().logOut();
                    }
                }

            }


        });

        //跟踪自定义Facebook登录在SDK应用主动改变
        // A repeated login (after an invalid token) releases the trackers of the earlier one.
        onDestroy();
        // Its callback is empty; it is stopped together with the token tracker in onDestroy.
        this.profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile profile, Profile profile1) {

            }
        };
        this.accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken) {
                //After an authorization error logged the user out, ask for the email permission again
                if (facebookError && currentToken == null) {
                    facebookError = false;
                    LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
                }
            }
        };

        //拉起facebook登录界面，并授权 读取 email 权限
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));

    }

    @Override
    public void onDestroy() {
        // Both trackers begin tracking when constructed and stop only here. The null checks cover
        // the saved-token path, where facebookLogin never ran.
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }

    @Override
    public void logOut() {
        // Ends only the Facebook session. The saved fb_token and uid stay, so the next login still
        // tries the saved token first.
        if(AccessToken.getCurrentAccessToken()!=null){
            LoginManager.getInstance().logOut();
        }
    }

    @Override
    public void onStop() {

    }

    /**
     * facebook 默认登录
     */
    public void loginLogic(){
        // Reached only with auto-login on and no saved game info. The query carries the uid and
        // token set by verifyFbToken, along with device details.
        String url = loginBaseUrl+"?uname="+uid+"&token="+token+"&game_code=P0000293&channel_code=C0000003&device_id="+Constants.GOOGLE_ADVERTISING_ID+"&sys_type=android&device_version="+CommonUtils.getDeviceVersion();
        LogUtils.logW("fb登录校验的请求地址 : "+loginBaseUrl,LoginWithFacebook.class);

        SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {
            @Override
            public void onSuccess(int i, JSONObject jsonObject, JSONArray jsonArray) {
                LogUtils.logW("fb登录校验的请求结果 : "+jsonObject,LoginWithFacebook.class);
                JSONObject data = ParseJsonUtils.getMessage(i,jsonObject);
                // Checked before the data test, so when getRet reports -6 the saved token is
                // dropped and Facebook login restarts, whatever the data holds.
                if(ParseJsonUtils.getRet(i,jsonObject)==-6){
                    clearFBToken();
                    facebookLogin();
                    return;
                }
                // No data means the server refused the login, and its msg is reported. If msg is
                // missing, the JSONException is only printed and no callback fires.
                if(data==null){
                    try {
                        String errorMsg = jsonObject.getString("msg");
                        ToastUtils.showRToast(activity, errorMsg);
                        UploadUtils.uploadTf("sign_in_failure");
                        callback.onLoginError(errorMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                try {
                    // Passes the HTTP code on as the response code of the success result.
                    verifyFbSuccess(i,data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int i, String s) {
                ToastUtils.showRToast(activity, "code="+i+";msg="+s);
                UploadUtils.uploadTf("sign_in_failure");
                callback.onLoginError(s);
            }
        });
    }

    public void verifyFbAccounts(final String gameInfo) {

        HashMap<String, String> paramsMap = new HashMap<>();
        try {
            // gameInfo is the JSON saved under fb_game_info after an earlier successful
            // flow_login; id_token and uname come from it, and optString gives empty strings for
            // missing keys.
            JSONObject jsonObject = new JSONObject(gameInfo);
            String id_token = jsonObject.optString("id_token");
            String uname = jsonObject.optString("uname");
            paramsMap.put("fbid", uid);
            paramsMap.put("id_token", id_token);
            paramsMap.put("uname", uname);
            paramsMap.put("game_code", "P0000293");
            paramsMap.put("channel_code", "C0000003");
            if(!TextUtils.isEmpty(fb_email))
                paramsMap.put("fb_email", fb_email);
            paramsMap.put("device_id", Constants.GOOGLE_ADVERTISING_ID);
            paramsMap.put("sys_type", Constants.SYS_TYPE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtils.logW("fb verifyFbAccounts : " + "https://asia.game-login.example/api/facebook/flow_login.php", LoginWithFacebook.class);
        ((PostBuilder) SHHttpUtils.getInstance().post().url("https://asia.game-login.example/api/facebook/flow_login.php")).params(paramsMap).enqueue(new StringResponseListener() {
            @Override
            public void onSuccess(int responsecode, String message) {
                LogUtils.logW("json --> " + message + " code --> " + responsecode + " message --> ", LoginWithFacebook.class);
                // Both the HTTP status and the body's code must be 200. Example: HTTP 200 with
                // body code 40002 clears the saved state and reopens Facebook login.
                if (responsecode == 200 && !TextUtils.isEmpty(message)) {
                    try {
                        LogUtils.logW("flow_login facebook 验证成功", LoginWithFacebook.class);
                        JSONObject jsonObject = new JSONObject(message);
                        int ret = jsonObject.optInt("code");
                        String msg = jsonObject.optString("msg");
                        if (ret == 200) {
                            JSONObject jsonData = jsonObject.optJSONObject("data");
                            // Reports 0 as the response code. Game info is saved only after
                            // verifyFbSuccess returns without throwing.
                            verifyFbSuccess(0, jsonData);
                            //保存成功后的用户信息
                            PreferencesUtils.putString(activity, "fb_game_info", gameInfo);
                        } else if (ret == 40002) {
                            //token无效 需重新拉起facebook授权登录
                            clearFBToken();
                            facebookLogin();
                        } else {
                            ToastUtils.showRToast(activity, "code=" + ret + ";msg=" + msg);
                            UploadUtils.uploadTf("sign_in_failure");
                            callback.onLoginError(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A malformed body or a missing key inside verifyFbSuccess lands here as a
                        // failure with code -3.
                        callback.onLoginFailed(-3, e.toString());
                    }
                } else {
                    ToastUtils.showRToast(activity, responsecode + "");
                    callback.onLoginError(responsecode + "");
                }
            }

            @Override
            public void onFailed(int responsecode, String message) {
                ToastUtils.showRToast(activity, "code="+responsecode+";msg="+message);
                UploadUtils.uploadTf("sign_in_failure");
                callback.onLoginError(message);
            }
        });

    }

    //成功后的后的回调
    private void verifyFbSuccess(int responseCode,JSONObject jsonData) throws JSONException {
        LogUtils.logI("verifyFbSuccess --> "+jsonData.toString(),LoginWithFacebook.class);
        // getString throws when any of these four keys is missing, and the callers catch that as
        // an exception.
        String uid = jsonData.getString("uid");
        String timestamp = jsonData.getString("timestamp");
        String tokenid = jsonData.getString("tokenid");
        String uname = jsonData.getString("uname");
        // Stored in shared static fields so other SDK code can read the session after login.
        Constants.UNAME = uname;
        Constants.UID = uid;
        Constants.TOKENID = tokenid;
        Constants.TIMESTAMP = timestamp;
        LoginResult result = new LoginResult();
        result.setUid(uid);
        result.setTimeStamp(timestamp);
        result.setToken(tokenid);
        result.setUname(uname);
        // The registration event is sent only when the server includes first_login.
        if (jsonData.has("first_login")) {
            String is_firstLogin = jsonData.getString("first_login");
            result.setIs_firstLogin(is_firstLogin);
            UploadUtils.uploadRegister(activity, "uid", uid, "af_complete_registration", "facebook");
        }
        UploadUtils.uploadTf("sign_in_success");
        // loginMethod still holds the previous login's value here, because it is written only
        // below. Example: on the very first Facebook login it is empty, so the callback path runs
        // and the activity closes; on a later auto-login it is "fb" and the auto-login listener
        // gets the result.
        if(PreferencesUtils.getString(activity,"loginMethod").equals("fb")&&isAutoLogin){
            mAutoLoginListener.onLoginSuccess(responseCode,result);
        }else{
            callback.onLoginSuccess(responseCode,result);
            SHSDK.createFloatViewService();
            activity.finish();
        }
        // Written after the result has been dispatched, so the next run's check sees this login's
        // method.
        PreferencesUtils.putString(activity, "loginMethod", "fb");

    }

    private void clearFBToken() {
        //验证失败要把之前本地保存的token清空。
        PreferencesUtils.putString(activity, "fb_token", "");
        // With all three keys empty, the next login opens the Facebook screen, and verifyFbToken
        // then takes the loginLogic path.
        PreferencesUtils.putString(activity, "uid", "");
        PreferencesUtils.putString(activity, "fb_game_info", "");
    }


    private void verifyFbToken(AccessToken accessToken) {
        String token = accessToken.getToken();
        String userId = accessToken.getUserId();
        verifyFbToken(token,userId);
    }

    /**
     * 验证Fb token
     */
    private void verifyFbToken(String fbToken,String fbUid) {
        // The fields must be set before branching, because loginLogic and verifyFbAccounts read
        // them.
        this.token = fbToken;
        uid = fbUid;
        //保存本地token
        PreferencesUtils.putString(activity, "fb_token", fbToken);
        PreferencesUtils.putString(activity, "uid", fbUid);


        LogUtils.logE( "facebook login success :uid=" + fbUid, LoginWithFacebook.class);


        // Saved game info decides which server check runs. With none saved, the GET check with the
        // Facebook token is used; otherwise the POST replays the saved game info.
        if(isAutoLogin){
            String fb_game_info = PreferencesUtils.getString(activity, "fb_game_info");
            if (TextUtils.isEmpty(fb_game_info)) {
                loginLogic();
            } else {
                //有保存本地游戏的用户信息
                verifyFbAccounts(fb_game_info);
            }
        }else{
            if(facebookLoginCallback!=null)
                facebookLoginCallback.onSuccess(uid,token);
        }
    }

    /**
     * 获取facebook用户email地址
     */
    private void getFacebookEmailAddr() {
        GraphRequest emailrequest = GraphRequest.newMeRequest(
                fb_accesstoken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject me, GraphResponse response) {
                        JSONObject responseJson = response.getJSONObject();
                        // A null response body, such as on a Graph error, leaves the email empty,
                        // but verification still goes ahead.
                        fb_email = responseJson != null ? responseJson.optString("email", "") : "";
                        verifyFbToken(fb_accesstoken);
                    }
                });
        Bundle parameters = new Bundle();
        // The fields must be named explicitly or the Graph response does not include email.
        parameters.putString("fields", "id,name,email");
        emailrequest.setParameters(parameters);
        emailrequest.executeAsync();
    }

    /**
     * facebook 重新授权email弹框
     */
    void showRequestReGrantEmailDialog() {
        // Set before the dialog appears, so any later success that still lacks email goes straight
        // to verification.
        firstRequestReGrantEmailFlag = true;
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("Request Email Granted")
                .setMessage("With you email, we can send you updates when new app become available.")
                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts a new login with a wider permission list, and its result comes
                        // back through the callback registered in facebookLogin.
                        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "user_friends", "email"));
                    }
                })
                .show();
    }
    /**
     * Receives the result instead of the login callback when auto-login is on and the previous
     * login used Facebook.
     */
    private AutoLoginListener mAutoLoginListener;
}
