/*
 * Reports whether an action succeeded, failed or was cancelled, each with a T.
 */
package callback;

/**
 * 异步动作（取专辑、章节、付费信息等）的结果回调
 */
public interface ActionCallback<T> {
    void onActionSuccess(T data);

    void onActionFailed(T data);

    void onActionCancel(T data);
}
