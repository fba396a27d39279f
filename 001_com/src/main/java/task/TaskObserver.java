/*
 * Callback for TaskObservable, where finished is true for completion and false for progress.
 */
package task;

public interface TaskObserver {
    public void onUpdate(TaskObservable observable, boolean finished, Object object);
}
