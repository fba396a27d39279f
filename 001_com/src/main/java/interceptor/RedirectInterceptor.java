/*
 * OkHttp interceptor that runs the call first, then copies host, encoded path and scheme into the
 * request's HttpChannelTag. For status codes 300 to 303 it also records the code, reports the tag
 * through HttpUtils.reportNetStatus and resets it. Every request passing through must carry an
 * HttpChannelTag as its tag.
 */
package interceptor;

import com.torbedor.net.HttpChannelTag;
import com.torbedor.net.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 重定向拦截器
 */
public class RedirectInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        Response response = chain.proceed(request);
        HttpChannelTag tag = (HttpChannelTag) request.tag();
        if(request.url()!=null) {
            tag.host= request.url().host();
            tag.path=request.url().encodedPath();
            tag.scheme=request.url().scheme();
        }
        if (tag.useCache) {
            // Sets bit 8 of tag.flags only when useCache is set.
            tag.flags |= 8;
        }

        switch (response.code()) {
            case HttpURLConnection.HTTP_MULT_CHOICE: // 300
            case HttpURLConnection.HTTP_MOVED_PERM: // 301
            case HttpURLConnection.HTTP_MOVED_TEMP: // 302
            case HttpURLConnection.HTTP_SEE_OTHER: // 303
                tag.responseCode = response.code();
                HttpUtils.reportNetStatus(tag);
                // Reset comes after the report, so the report sees the filled-in tag.
                tag.reset();
                break;
            default:
                break;
        }

        return response;
    }
}
