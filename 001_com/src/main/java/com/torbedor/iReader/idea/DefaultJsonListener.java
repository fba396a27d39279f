/*
 * Supplies a pass-through transformResult and an empty onHttpEvent, leaving subclasses to
 * implement only onError and onSuccess.
 */
package com.torbedor.iReader.idea;

import com.torbedor.net.HttpClientBase;

/**
 * 空实现
 *
 * @param <T>
 */
public abstract class DefaultJsonListener<T> implements JsonResponseListener<T> {

    @Override
    public JsonResponse transformResult(JsonResponse<T> result) {
        return result;
    }

    @Override
    public void onHttpEvent(HttpClientBase absHttpChannel, int eventType, Object data) {

    }
}
