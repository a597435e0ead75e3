/*
 * Stand-in for the SHHttp library (an OkHttp wrapper) that the SDK calls; not the library itself.
 * Requests go through the OkHttp client that SHSDK sets and answer on the main thread.
 * The system property "shhttp.server" (for example http://127.0.0.1:8089) sends every request
 * to that server instead, keeping path and query.
 */
package and.pojour.com.shhttp;

import and.pojour.com.shhttp.builder.GetBuilder;
import and.pojour.com.shhttp.builder.PostBuilder;

import okhttp3.OkHttpClient;

public class SHHttpUtils {
    public static final String SERVER_PROPERTY = "shhttp.server";
    private static final SHHttpUtils INSTANCE = new SHHttpUtils();
    private static OkHttpClient sOkHttpClient;

    public static SHHttpUtils getInstance() {
        return INSTANCE;
    }

    public static OkHttpClient getOkHttpClient() {
        return sOkHttpClient;
    }

    public static void setOkHttpClient(OkHttpClient okHttpClient) {
        sOkHttpClient = okHttpClient;
    }

    public GetBuilder get() {
        return new GetBuilder();
    }

    public PostBuilder post() {
        return new PostBuilder();
    }
}
