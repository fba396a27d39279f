/*
 * Asynchronous outcome: parsed data on success, or the exception that stopped it.
 */
package com.torbedor.iReader.message.data;

public interface ResponseCallback<T> {
    void onSuccess(T data);

    void onError(Exception ex);
}
