/*
 * Stand-in for the SHHttp library's common request builder; see SHHttpUtils.
 */
package and.pojour.com.shhttp.builder;

import and.pojour.com.shhttp.SHHttpUtils;
import and.pojour.com.shhttp.response.IResponseHandler;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class OkHttpRequestBuilder {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    protected String url;

    public OkHttpRequestBuilder url(String url) {
        this.url = url;
        return this;
    }

    protected abstract Request.Builder buildRequest(HttpUrl httpUrl);

    public void enqueue(final IResponseHandler handler) {
        HttpUrl httpUrl = HttpUrl.get(url);
        String server = System.getProperty(SHHttpUtils.SERVER_PROPERTY);
        if (server != null && !server.isEmpty()) {
            HttpUrl target = HttpUrl.get(server);
            httpUrl = httpUrl.newBuilder().scheme(target.scheme()).host(target.host()).port(target.port()).build();
        }
        OkHttpClient client = SHHttpUtils.getOkHttpClient() != null ? SHHttpUtils.getOkHttpClient() : new OkHttpClient();
        client.newCall(buildRequest(httpUrl).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                MAIN.post(() -> handler.onFailed(0, String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String body = response.body() == null ? "" : response.body().string();
                final boolean ok = response.isSuccessful();
                response.close();
                MAIN.post(() -> {
                    if (ok) {
                        handler.onResponse(code, body);
                    } else {
                        handler.onFailed(code, body.isEmpty() ? "fail status=" + code : body);
                    }
                });
            }
        });
    }
}
