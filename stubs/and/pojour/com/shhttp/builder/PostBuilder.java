/*
 * Stand-in for the SHHttp library's POST builder (form body); see SHHttpUtils.
 */
package and.pojour.com.shhttp.builder;

import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class PostBuilder extends OkHttpRequestBuilder {
    private Map<String, String> params = new HashMap<>();

    public PostBuilder params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    @Override
    protected Request.Builder buildRequest(HttpUrl httpUrl) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                form.add(entry.getKey(), entry.getValue());
            }
        }
        return new Request.Builder().url(httpUrl).post(form.build());
    }
}
