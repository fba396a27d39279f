/*
 * Base class for units of work run by TaskExecutor; it tracks a status integer and reports
 * progress or completion through TaskObservable.
 */
package task;

public abstract class Task extends TaskObservable {

    public static final int STATUS_IDLE = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_PAUSED = 2;
    public static final int STATUS_FINISHED = 3;

    protected int status = STATUS_IDLE;

    /**
     * setChanged must come before each notification, because notifyObservers returns without
     * calling anyone while the changed flag is clear.
     */
    protected void notifyTaskFinished() {
        setChanged();
        notifyFinished();
    }

    protected void notifyTaskProgress() {
        setChanged();
        notifyProgress();
    }

    /**
     * The lifecycle methods here only record status; they start no work themselves.
     */
    public void start() {
        status = STATUS_RUNNING;
    }

    public void finish() {
        status = STATUS_FINISHED;
    }

    public void pause() {
        status = STATUS_PAUSED;
    }

    public void resume() {
        status = STATUS_RUNNING;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
