/*
 * Base class for tasks identified by a string key and a book id, which the manager tracks and
 * schedules by that key. The lifecycle overrides call through to Task first and then log the
 * transition with the task key. fail reports a failure to observers as a JSON payload.
 */
package app.syvetia;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import task.Task;

public abstract class ReadOrderTask extends Task {
    protected abstract int getBookId();

    protected abstract String getTaskKey();

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Marks the task changed, then notifies observers with false and a JSON object holding this
     * task's toString, its key and the given reason. If a put throws, the error is only printed
     * and observers still receive the partly filled object.
     */
    protected void fail(Object reason) {
        setChanged();
        JSONObject failedJS = new JSONObject();
        try {
            failedJS.put("task", toString());
            failedJS.put("taskKey", getTaskKey());
            failedJS.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifyObservers(false, failedJS);
    }

    @Override
    public void notifyObservers(boolean finish, Object data) {
        super.notifyObservers(finish, data);
        if (finish) {
            LOG.D("SERIALIZEDEPUB", "finish task " + toString() + " success ,taskKey=" + getTaskKey());
        } else {
            LOG.E("SERIALIZEDEPUB", "finish task " + toString() + " fail ,taskKey=" + getTaskKey());
        }
    }

    @Override
    public void start() {
        super.start();
        LOG.D("SERIALIZEDEPUB", "execute task " + toString() + ", taskKey=" + getTaskKey());
    }

    @Override
    public void finish() {
        super.finish();
        LOG.E("SERIALIZEDEPUB", "cancel task " + toString() + ", taskKey=" + getTaskKey());
    }

    @Override
    public void pause() {
        super.pause();
        LOG.E("SERIALIZEDEPUB", "pause task " + toString() + " ,taskKey=" + getTaskKey());
    }

    @Override
    public void resume() {
        super.resume();
        LOG.D("SERIALIZEDEPUB", "resume task " + toString() + " ,taskKey=" + getTaskKey());
    }

    /**
     * Class simple name plus hex hash code, so log lines can tell apart tasks of the same type.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
    }

    public ReadOrderTask copy() throws CloneNotSupportedException {
        return (ReadOrderTask) super.clone();
    }
}
