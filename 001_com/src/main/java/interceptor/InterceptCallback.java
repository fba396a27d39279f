/*
 * Callback hooks for an OkHttp request and for its response.
 */
package interceptor;

import okhttp3.Request;
import okhttp3.Response;

public interface InterceptCallback {
    void onRequest(Request request);

    void onResponse(Response result);
}
