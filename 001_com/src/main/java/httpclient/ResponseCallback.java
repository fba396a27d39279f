/*
 * Callback receiving a finished ModuleRequest together with its HttpResult.
 */
package httpclient;

public interface ResponseCallback {
    void onComplete(ModuleRequest request, HttpResult response);
}
