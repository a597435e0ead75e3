/*
 * Reports the login outcome: success with a LoginResult, failure with a code, or an error message.
 */
package sdk.tfun.com.shwebview.login;

/**
 * 登录结果回调给游戏端
 */
public interface LoginCallback {
    void onLoginSuccess(int responseCode, LoginResult loginResult);

    void onLoginFailed(int responseCode, String msg);

    void onLoginError(String errorMsg);
}
