/*
 * Parses a server response into a GoogleBean holding download URL, package names, switches and
 * game version, and keeps it in static fields shared by every caller. getJsonBean stores the
 * status ret in code, stops unless it is 0, then parses the nested msg object. The filled bean is
 * published through setGoogleBean only after every field is read, so a failed parse leaves the
 * previous bean in place.
 */
package sdk.tfun.com.shwebview.wallet.util;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.utils.LogUtils;
import sdk.tfun.com.shwebview.wallet.entity.GoogleBean;

public class JsonUtil {
    public static GoogleBean googleBean;

    /**
     * Holds -1 until getJsonBean parses a ret value; only 0 lets the msg payload be read.
     */
    public static int code = -1;

    public GoogleBean getGoogleBean() {
        return googleBean;
    }

    public void setGoogleBean(GoogleBean googleBean) {
        JsonUtil.googleBean = googleBean;
    }

    public static JsonUtil  jsonUtil;

    private JsonUtil() {
    }

    public static JsonUtil getIntance() {
        if (jsonUtil == null) {
             jsonUtil = new JsonUtil();
        }
        return  jsonUtil;
    }

    public void getJsonBean(String data) {
        try {
            if (TextUtils.isEmpty(data)) {
                return;
            }
            JSONObject json = new JSONObject(data);
            GoogleBean googleBean = new GoogleBean();
            // A missing ret yields an empty string, and parseInt then throws
            // NumberFormatException, which the JSONException catch below does not handle.
            code = Integer.parseInt(json.optString("ret"));
            if (code != 0) {
                return;
            }
            String content = json.optString("msg");
            // msg carries the payload as a JSON string, so it is parsed a second time into its own
            // object.
            JSONObject jsonObject = new JSONObject(content);
            LogUtils.logI("getJsonBean:" + jsonObject.toString(), JsonUtil.class);
            googleBean.setDownloadurl(jsonObject.optString("apk_url", ""));
            googleBean.setName(jsonObject.optString("uname", ""));
            googleBean.setPackageName(jsonObject.optString("package_name", ""));
            // switch and game_switch go through parseInt like ret, so a missing value throws
            // before the bean is stored.
            googleBean.setTapfunSwitch(Integer.parseInt(jsonObject.optString("switch")));
            LogUtils.logI("wallet_package_name:" + jsonObject.optString("wallet_package_name"), JsonUtil.class);
            googleBean.setWallet_package_name(jsonObject.optString("wallet_package_name"));
            googleBean.setGame_switch(Integer.parseInt(jsonObject.optString("game_switch")));
            googleBean.setGameVersionCode(jsonObject.optInt("game_version_code", 0));
            googleBean.setGame_url(jsonObject.optString("game_url"));
            setGoogleBean(googleBean);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



}
