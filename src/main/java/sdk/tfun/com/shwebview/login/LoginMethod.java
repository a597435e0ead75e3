/*
 * Common contract for a login provider: login starts it with parameters and a callback, and the
 * host activity forwards activity results and lifecycle events to it.
 */
package sdk.tfun.com.shwebview.login;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

/**
 * 各种登录方式的统一接口
 */
public interface LoginMethod {
    void login(HashMap<String, Object> parmasMap, Context context, LoginCallback callback);

    void logOut();

    void onStop();

    void onDestroy();

    void handleActivityResult(int requestCode, int resultCode, Intent data);
}
