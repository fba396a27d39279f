/*
 * The handler receives both the failing client and the throwable.
 */
package com.torbedor.net;

// Called when a request fails; decides whether it should be retried.
public interface ErrorHandler {
    public boolean handleError(HttpClientBase httpClient, Throwable e);
}
