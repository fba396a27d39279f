/*
 * Subclass of HttpRequest that adds a module name and a request id and acts as a hand-off point
 * between threads. One thread blocks in waitForResponse until another calls deliverResponse with
 * an HttpResult or the timeout passes. It cannot be sent on its own, because execute throws
 * UnsupportedOperationException.
 */
package httpclient;

import org.json.JSONObject;

public class ModuleRequest extends HttpRequest {
    private HttpResult response;
    private long requestId;
    private String module;

    public ModuleRequest(String module, String method, String url) {
        super(method, url);
        this.module = module;
    }

    public static ModuleRequest createGet(String module, String url) {
        return new ModuleRequest(module, "GET", url);
    }

    public static ModuleRequest createPost(String module, String url) {
        return new ModuleRequest(module, "POST", url);
    }

    public static ModuleRequest createHead(String module, String url) {
        return new ModuleRequest(module, "HEAD", url);
    }

    public static ModuleRequest createDelete(String module, String url) {
        return new ModuleRequest(module, "DELETE", url);
    }

    public static ModuleRequest createPut(String module, String url) {
        return new ModuleRequest(module, "PUT", url);
    }

    public static ModuleRequest createOptions(String module, String url) {
        return new ModuleRequest(module, "OPTIONS", url);
    }

    public static ModuleRequest createPatch(String module, String url) {
        return new ModuleRequest(module, "PATCH", url);
    }

    public String getModule() {
        return module;
    }

    public ModuleRequest setRequestId(long id) {
        this.requestId = id;
        return this;
    }

    public long getRequestId() {
        return requestId;
    }

    public ModuleRequest setModule(String name) {
        this.module = name;
        return this;
    }

    /**
     * Loops because wait can return early; e.g. with timeout 1000, a wake-up at 400 ms with no
     * response waits about 600 ms more. A timeout of zero or less starts with wait(0), which waits
     * until notified, and then exits. Returns null if nothing was delivered in time.
     */
    public synchronized HttpResult waitForResponse(long timeout) {
        long started = System.currentTimeMillis();
        long remaining = timeout;
        while(response == null) {
            try {
                wait(Math.max(remaining, 0));
            } catch (InterruptedException e) {
                // An interrupt ends the wait at once and returns whatever response is set,
                // possibly null.
                break;
            }
            long elapsed = System.currentTimeMillis() - started;
            remaining = timeout - elapsed;
            if (remaining <= 0) {
                break;
            }
        }

        return response;
    }

    /**
     * Setting the field and calling notify under the same monitor as waitForResponse makes the
     * value visible to the thread that wakes.
     */
    public synchronized void deliverResponse(HttpResult response) {
        this.response = response;
        notify();
    }

    public HttpResult getResponse() {
        return response;
    }

    @Override
    public JSONObject execute() {
        throw new UnsupportedOperationException("u kidding!");
    }
}
