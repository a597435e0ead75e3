/*
 * Static holders for the game's login and pay callbacks; each getter returns null until its setter
 * is called, so the game must set them before login or payment reports a result.
 */
package sdk.tfun.com.shwebview.utils;

import sdk.tfun.com.shwebview.login.LoginCallback;

/**
 * 保存游戏端设置的登录与支付回调
 */
public class CallbackUtil {
    private static LoginCallback sLoginCallback;
    private static GooglePayCallback sGooglePayCallback;

    public static LoginCallback getLoginCallback() {
        return sLoginCallback;
    }

    public static void setLoginCallback(LoginCallback loginCallback) {
        sLoginCallback = loginCallback;
    }

    public static GooglePayCallback getGooglePayCallback() {
        return sGooglePayCallback;
    }

    public static void setGooglePayCallback(GooglePayCallback googlePayCallback) {
        sGooglePayCallback = googlePayCallback;
    }
}
