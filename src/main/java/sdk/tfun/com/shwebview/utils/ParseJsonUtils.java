/*
 * Reads the server's ret and msg envelope and builds the JSON strings handed back to the game: a
 * success becomes {"code":"0","data":...} and a failure
 * {"code":"1001","error":{"msg":...,"req":...}}. getMessage goes through getRet, so a non-200
 * status or a null body yields null before msg is touched. The login and pay builders share the
 * private success and fail helpers.
 */
package sdk.tfun.com.shwebview.utils;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.tfun.com.shwebview.login.LoginResult;

/**
 * 解析服务器的返回，并生成回传给游戏端的 json
 */
public class ParseJsonUtils {

    /**
     * 服务器返回的 ret，请求失败或没有 ret 时为 -1
     */
    public static int getRet(int status, JSONObject json) {
        if (status != 200 || json == null) {
            return -1;
        }
        // optInt also accepts a numeric string, so a ret of "0" counts as 0; a missing or
        // non-numeric ret gives -1, which getMessage treats as failure.
        return json.optInt("ret", -1);
    }

    /**
     * ret 为 0 时返回 msg 对象（msg 也可能是 json 字符串），否则返回 null
     */
    public static JSONObject getMessage(int status, JSONObject json) {
        if (getRet(status, json) != 0) {
            return null;
        }
        Object msg = json.opt("msg");
        if (msg instanceof JSONObject) {
            return (JSONObject) msg;
        }
        try {
            // Reached when msg is not already an object: a string holding JSON is parsed here,
            // while a missing msg becomes the text null through String.valueOf, fails to parse,
            // and returns null.
            return new JSONObject(String.valueOf(msg));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String parseLoginResult(LoginResult result) {
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("uid", result.getUid());
            dataObject.put("uname", result.getUname());
            dataObject.put("token", result.getToken());
            dataObject.put("timestamp", result.getTimeStamp());
            dataObject.put("first_login", result.getIs_firstLogin());
            return success(dataObject);
        } catch (JSONException e) {
            return fail(e.toString(), "onLogin");
        }
    }

    public static String parsePaySuccessResult() {
        try {
            return success(new JSONObject().put("msg", "Payment completed"));
        } catch (JSONException e) {
            return fail(e.toString(), "onPay");
        }
    }

    public static String parsePayFailResult(String error) {
        return fail(error, "onPay");
    }

    private static String success(JSONObject dataObject) throws JSONException {
        return new JSONObject().put("code", "0").put("data", dataObject).toString();
    }

    private static String fail(String msg, String req) {
        try {
            JSONObject errorObject = new JSONObject().put("msg", msg).put("req", req);
            return new JSONObject().put("code", "1001").put("error", errorObject).toString();
        } catch (JSONException e) {
            // Only reached if building the error object itself throws; the game still receives the
            // failure code 1001, just without the msg and req details.
            return "{\"code\":\"1001\"}";
        }
    }
}
