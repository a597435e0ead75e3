/*
 * Receives an automatic login's outcome so account switching can be offered; same three outcomes
 * as LoginCallback.
 */
package sdk.tfun.com.shwebview.login;

/**
 * 自动登录的结果，交给 LoginActivity 显示切换账号界面
 */
public interface AutoLoginListener {
    void onLoginSuccess(int responseCode, LoginResult loginResult);

    void onLoginFailed(int responseCode, String msg);

    void onLoginError(String errorMsg);
}
