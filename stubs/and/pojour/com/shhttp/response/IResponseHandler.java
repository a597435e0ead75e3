/*
 * Stand-in for the SHHttp library's response handler; see SHHttpUtils.
 */
package and.pojour.com.shhttp.response;

public interface IResponseHandler {
    /** A 2xx answer with its body. */
    void onResponse(int statusCode, String body);

    /** No answer (status 0) or a status other than 2xx, with the body or a reason. */
    void onFailed(int statusCode, String msg);
}
