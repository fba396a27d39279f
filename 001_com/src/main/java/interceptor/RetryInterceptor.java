/*
 * Repeats an OkHttp call after an IOException, up to tag.retryCount attempts in total, with a 300
 * ms pause between attempts. It gives up at once if the call was canceled. On the first failure it
 * sets bit 0x10 of the tag's flags. After the last failed attempt it stores error_detail and
 * error_name from HttpUtils.putErrorDetail in the tag and rethrows.
 */
package interceptor;

import com.torbedor.net.HttpChannelTag;
import com.torbedor.net.HttpUtils;

import java.io.IOException;
import java.util.NoSuchElementException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 异常重试
 */
public class RetryInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = null;
        boolean doRetry = true;
        int tryCount = 0;


        HttpChannelTag tag = (HttpChannelTag) request.tag();
        if (request.url() != null) {
            tag.host = request.url().host();
            tag.path = request.url().encodedPath();
            tag.scheme = request.url().scheme();
        }

        // Counts attempts, e.g. with retryCount 3 the third failed proceed rethrows its
        // IOException instead of sleeping again.
        while (doRetry && tryCount < tag.retryCount) {
            boolean canceled = false;
            try {
                response = chain.proceed(request);
                doRetry = false;
            } catch (IOException e) {
                try {
                    // A failure while checking cancellation is ignored and the call is treated as
                    // not canceled.
                    canceled = chain.call().isCanceled();
                } catch (Throwable ignore) {
                }

                if (canceled) {
                    throw e;
                }

                doRetry = true;
                // Marks the flag only on the first failure, so the bit means at least one retry
                // happened.
                if(tryCount == 0){
                    tag.flags |= 0x10;
                }
                tryCount++;

                if (tryCount >= tag.retryCount) {
                    //上报详情,传递指定错误
                    JSONObject extraJson = new JSONObject();
                    HttpUtils.putErrorDetail(e, extraJson);
                    tag.errorDetail=extraJson.optString("error_detail");
                    tag.errorName=extraJson.optString("error_name");
                    throw e;
                } else {
                    try {
                        // An interrupt during the pause is printed and the next attempt still
                        // runs.
                        Thread.sleep(300);
                        HttpUtils.logMessage(tag.channelId, false, "Retry: " + tryCount);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

            } catch (NoSuchElementException e) {
                // NoSuchElementException is not retried; it is converted to an IOException with
                // the same message so callers only see I/O failures.
                throw new IOException(e.getMessage());
            }
        }

        return response;
    }
}
