/*
 * Callback that receives one result object on success or on failure.
 */
package com.torbedor.iReader.message.data;

/**
 * 回调
 */
public interface ActionCallback<T> {
    void onActionSuccess(T entity);

    void onActionFailed(T entity);
}
