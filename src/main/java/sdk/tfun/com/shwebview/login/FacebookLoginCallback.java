/*
 * Delivers the Facebook user id and token after authorisation succeeds.
 */
package sdk.tfun.com.shwebview.login;

/**
 * Facebook 授权成功，交给登录页面继续校验
 */
public interface FacebookLoginCallback {
    void onSuccess(String fbUid, String token);
}
