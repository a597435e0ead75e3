/*
 * Stand-in for the SHHttp library's JSON listener; see SHHttpUtils.
 */
package and.pojour.com.shhttp.response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResponseListener implements IResponseHandler {

    public abstract void onSuccess(int statusCode, JSONObject response, JSONArray array);

    @Override
    public final void onResponse(int statusCode, String body) {
        try {
            String trimmed = body.trim();
            if (trimmed.startsWith("[")) {
                onSuccess(statusCode, null, new JSONArray(trimmed));
            } else {
                onSuccess(statusCode, new JSONObject(trimmed), null);
            }
        } catch (JSONException e) {
            onFailed(statusCode, "fail parse json, body=" + body);
        }
    }
}
