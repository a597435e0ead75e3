/*
 * Fires three kinds of uploads: uploadTf sends a GET to the event endpoint with the event name and
 * session values taken from Constants, updateFCMToken posts the Firebase push token with the uid
 * after login, and uploadRegister reports a registration to AppsFlyer and, when allowed, to
 * Facebook. HTTP requests are handed to enqueue with listeners that only log the outcome, so
 * callers learn nothing about success. initFacebookLogger has to run before uploadRegister for the
 * Facebook part to happen, since it creates the shared logger.
 */
package sdk.tfun.com.shwebview.utils;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.builder.PostBuilder;
import and.pojour.com.shhttp.response.JsonResponseListener;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.login.LoginResult;

/**
 * 上报打点事件、推送 token 与注册事件
 */
public class UploadUtils {
    private static final String EVENT_URL = "https://asia.sdk-host.example/api/event.php";
    private static final String PUSH_TOKEN_URL = "https://asia.sdk-host.example/api/push_token.php";
    private static AppEventsLogger sLogger;

    public static void uploadTf(final String event) {
        // Values are joined straight into the query; with event login and UID 42 the query carries
        // event=login and uid=42, and an empty UID or advertising id is sent as an empty
        // parameter.
        String url = EVENT_URL + "?event=" + event + "&game_code=YOUR_GAME_CODE&uid=" + Constants.UID
                + "&device_id=" + Constants.GOOGLE_ADVERTISING_ID + "&sys_type=" + Constants.SYS_TYPE;
        SHHttpUtils.getInstance().get().url(url).enqueue(new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response, JSONArray array) {
                LogUtils.logI("上报事件 " + event + " : " + response, UploadUtils.class);
            }

            @Override
            public void onFailed(int statusCode, String msg) {
                LogUtils.logW("上报事件 " + event + " 失败 : " + msg, UploadUtils.class);
            }
        });
    }

    /**
     * 登录成功后把推送 token 和 uid 传给服务器
     */
    public static void updateFCMToken(Context context, LoginResult result) {
        Map<String, String> params = new HashMap<>();
        params.put("uid", result.getUid());
        params.put("token", FirebaseInstanceId.getInstance().getToken());
        params.put("game_code", "YOUR_GAME_CODE");
        params.put("package_name", context.getPackageName());
        ((PostBuilder) SHHttpUtils.getInstance().post().url(PUSH_TOKEN_URL)).params(params).enqueue(new JsonResponseListener() {
            @Override
            public void onSuccess(int statusCode, JSONObject response, JSONArray array) {
                LogUtils.logI("推送 token 上报结果 : " + response, UploadUtils.class);
            }

            @Override
            public void onFailed(int statusCode, String msg) {
                LogUtils.logW("推送 token 上报失败 : " + msg, UploadUtils.class);
            }
        });
    }

    public static void initFacebookLogger(Activity activity) {
        // Until this runs sLogger is null and uploadRegister sends only the AppsFlyer event; a
        // later call replaces the logger with one bound to the newer activity.
        sLogger = AppEventsLogger.newLogger(activity);
    }

    /**
     * 注册事件：AppsFlyer 总是上报，后台开启收集时也上报给 Facebook
     */
    public static void uploadRegister(Activity activity, String key, String value, String eventName, String method) {
        Map<String, Object> eventValues = new HashMap<>();
        // The caller's key goes in first, so a key equal to af_registration_method would be
        // overwritten by method on the next line.
        eventValues.put(key, value);
        eventValues.put("af_registration_method", method);
        AppsFlyerLib.getInstance().trackEvent(activity, eventName, eventValues);

        // Both the COLLECTIONFB flag and an initialized logger are required; if either is missing
        // the Facebook event is skipped silently while AppsFlyer has already been told.
        if (Constants.COLLECTIONFB && sLogger != null) {
            Bundle params = new Bundle();
            params.putString(key, value);
            params.putString("fb_registration_method", method);
            sLogger.logEvent("fb_mobile_complete_registration", params);
        }
    }
}
