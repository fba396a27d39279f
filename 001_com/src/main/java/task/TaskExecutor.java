/*
 * Runs queued Task objects one at a time on the main thread. start attaches an observer to each
 * queued task and kicks off the first. Each completion triggers runNextTask, which posts to the
 * application handler and starts the next task from the head of the list, or calls finish when
 * none remain. stopTasks, finish and cancel tear the queue down by setting it to null. The
 * listener fires once, for onFinish or onCancel, and is then dropped. Every public method except
 * setListener throws unless called on the main looper.
 */
package task;

import android.os.Looper;

import com.torbedor.iReader.app.IreaderApplication;

import java.util.LinkedList;

/** 执行一个任务列表 */
public class TaskExecutor {

    private boolean running = false;

    /**
     * Holds tasks not yet started, since the running task has already been removed. It is null
     * after a stop, which getPendingCount reports as -1.
     */
    private LinkedList<Task> tasks = new LinkedList<Task>();

    private TaskExecutorListener listener;

    public void setListener(TaskExecutorListener l) {
        listener = l;
    }

    /**
     * A second call while running is ignored, and observers attach only to tasks queued at this
     * moment. A finished notification moves on to the next task. A non-finished notification
     * either cancels everything when forceStop is true, or drops that task and moves on. Example:
     * with A and B queued, A starts; A notifies finished and B starts; B notifies finished, the
     * queue is empty and finish calls onFinish.
     */
    public void start(final boolean forceStop) {
        if (!isMainThread()) {
            throw new RuntimeException("only upport main thread!");
        }
        if (!running) {
            running = true;
            for (final Task task : tasks) {
                task.addObserver(new TaskObserver() {
                    @Override
                    public void onUpdate(TaskObservable observable, boolean finished, Object nouse) {
                        if (!finished) {
                            if (forceStop) {
                                cancel();
                            } else {
                                if (tasks != null) {
                                    // The running task was already taken from the head, so this
                                    // removal usually finds nothing to remove.
                                    tasks.remove(task);
                                    runNextTask();
                                }
                            }
                        } else {
                            runNextTask();
                        }
                    }
                });
            }
            runNextTask();
        }
    }

    /** 停止任务 */
    public void stopTasks(boolean temporary) {
        if (!isMainThread()) {
            throw new RuntimeException("only support main thread!");
        }
        running = false;
        if (tasks != null) {
            for (Task t : tasks) {
                if (!temporary)
                    t.finish();
                else
                    t.pause();
            }
            tasks.clear();
            tasks = null;
        }
    }

    public void finish() {
        stopTasks(false);
        if (listener != null) {
            listener.onFinish();
            // Cleared so that a later finish or cancel does not call the listener again.
            listener = null;
        }
    }

    public void cancel() {
        stopTasks(false);
        if (listener != null) {
            listener.onCancel();
            listener = null;
        }
    }

    private void runNextTask() {
        if (!isMainThread()) {
            throw new RuntimeException("only support main thread!");
        }
        // Posting defers the start until the current observer callback has returned, so a task
        // that notifies from inside start does not re-enter this method on the same stack.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // A stopped executor discards whatever is left, so the code below finds no task
                // and calls finish.
                if (!running && tasks != null) {
                    tasks.clear();
                    tasks = null;
                }
                Task task = null;
                if (tasks != null && tasks.size() > 0)
                    task = tasks.removeFirst();
                if (task != null)
                    task.start();
                else {
                    // Reached when the queue is empty or null; repeated finish calls produce no
                    // second callback because the listener is cleared after the first.
                    finish();
                }
            }
        });
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public TaskExecutor addTask(Task newTask) {
        if (!isMainThread()) {
            throw new RuntimeException("only support main thread!");
        }
        // Recreates the list after a stop, so the executor can be refilled and started again.
        if (tasks == null)
            tasks = new LinkedList<Task>();
        tasks.add(newTask);

        return this;
    }

    /** 待执行任务数量, 不包括正在执行的任务, -1表示已经处于停止状态 */
    public int getPendingCount() {
        if (!isMainThread()) {
            throw new RuntimeException("only support main thread!");
        }
        return tasks == null ? -1 : tasks.size();
    }

    public interface TaskExecutorListener {
        public void onFinish();

        public void onCancel();
    }

}
