/*
 * Extends the base action callback with a notification for requests cancelled midway.
 */
package app.callback;

/**
 * 带中途取消的回调
 * @param <T>
 */
public interface ActionCallback<T> extends com.torbedor.iReader.message.data.ActionCallback<T> {
    void onActionCancel(T data);
}
