/*
 * Stand-in for the SHHttp library's GET builder; see SHHttpUtils.
 */
package and.pojour.com.shhttp.builder;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder {

    @Override
    protected Request.Builder buildRequest(HttpUrl httpUrl) {
        return new Request.Builder().url(httpUrl).get();
    }
}
