/*
 * Stand-in for the SHHttp library's text listener; see SHHttpUtils.
 */
package and.pojour.com.shhttp.response;

public abstract class StringResponseListener implements IResponseHandler {

    public abstract void onSuccess(int statusCode, String response);

    @Override
    public final void onResponse(int statusCode, String body) {
        onSuccess(statusCode, body);
    }
}
