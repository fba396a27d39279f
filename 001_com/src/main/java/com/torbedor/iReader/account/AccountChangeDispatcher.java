/*
 * Keeps one process-wide list of account-change listeners, held through weak references, and sends
 * before and after notifications to them. Callers register with addCallback and drop listeners
 * with removeCallback or clearCallbacks. Each notify method posts a task to APP.getCurrHandler(),
 * so listeners run later on that handler's thread and not inside the notify call. Every list
 * change and every delivery takes the same lock.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.app.APP;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AccountChangeDispatcher
{
    private static AccountChangeDispatcher instance = new AccountChangeDispatcher();

    private Object lock = new Object();

    /**
     * Weak references let a registered listener be garbage-collected; cleared entries stay in the
     * list until removeCallback prunes them, and delivery skips them.
     */
    private List<WeakReference<IAccountChangeCallback>> listeners = new ArrayList<WeakReference<IAccountChangeCallback>>();

    public static AccountChangeDispatcher getInstance()
    {
	return instance;
    }

    public void addCallback(IAccountChangeCallback listener)
    {
	if (listener != null) {
	    synchronized (lock) {
		// Registration is idempotent: the same object, compared by identity, is added at most
		// once.
		if (!hasCallback(listener)) {
		    listeners.add(new WeakReference<IAccountChangeCallback>(listener));
		}
	    }
	}
    }

    /**
     * Callers must already hold lock, because this walks the list without locking.
     */
    private boolean hasCallback(IAccountChangeCallback listener)
    {
	boolean ret = false;
	for (WeakReference<IAccountChangeCallback> reference : listeners) {
	    if (reference != null && reference.get() == listener) {
		ret = true;
		break;
	    }
	}
	return ret;
    }


    public void removeCallback(IAccountChangeCallback listener)
    {
	if (listener != null) {
	    synchronized (lock) {
		// Walks backwards so that remove(i) does not shift entries not yet visited; besides the
		// listener, it also drops any cleared references.
		for (int i = listeners.size() - 1; i >= 0; i--) {
		    WeakReference<IAccountChangeCallback> reference = listeners.get(i);
		    if (reference == null || reference.get() == null || reference.get() == listener) {
			listeners.remove(i);
		    }
		}
	    }
	}
    }

 

    public void notifyBeforeAccountChange(final String oldUserName, final String newUserName)
    {
	if (listeners.size() == 0) {
	    return;
	}
	APP.getCurrHandler().post(new Runnable()
	{
	    @Override
	    public void run()
	    {
		synchronized (lock) {
		    // Iterates a copy, so a listener that adds or removes callbacks during delivery does
		    // not cause a ConcurrentModificationException; the lock is reentrant for this thread.
		    Iterator<WeakReference<IAccountChangeCallback>> iterator = new ArrayList<WeakReference<IAccountChangeCallback>>(listeners).iterator();
		    while (iterator.hasNext()) {
			WeakReference<IAccountChangeCallback> reference = iterator.next();
			if (reference != null && reference.get() != null) {
			    reference.get().onBeforeAccountChange(oldUserName, newUserName);
			} 
		    }
		}
	    }
	});
    }

   public void notifyAfterAccountChange(final String oldUserName, final String newUserName)
    {
	if (listeners.size() == 0) {
	    return;
	}
	// The switch-user flag is set at once, before the posted callbacks run.
	APP.setSwitchUser(true);
	APP.getCurrHandler().post(new Runnable()
	{
	    @Override
	    public void run()
	    {
		synchronized (lock) {
		    Iterator<WeakReference<IAccountChangeCallback>> iterator = new ArrayList<WeakReference<IAccountChangeCallback>>(listeners).iterator();
		    while (iterator.hasNext()) {
			WeakReference<IAccountChangeCallback> reference = iterator.next();
			if (reference != null && reference.get() != null) {
			    reference.get().onAfterAccountChange(oldUserName, newUserName);
			} 
		    }
		}
	    }
	});
    }

    public void clearCallbacks()
    {
	synchronized (lock) {
	    if (listeners != null) {
		listeners.clear();
	    }
	}
    }

}
