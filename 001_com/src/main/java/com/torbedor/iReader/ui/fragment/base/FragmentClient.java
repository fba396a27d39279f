/*
 * Keeps what is needed to rebuild or tear down a BaseFragment: its class name, arguments and saved
 * state, plus a live instance that release ends. A static map from class name to Class is shared
 * by every client, and BaseFragment also uses it to cache a plugin class.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;

public class FragmentClient {
    /**
     * ArrayMap is not thread-safe, so every access below locks FragmentClient.class.
     */
    private static ArrayMap<String, Class> classCache = new ArrayMap<String, Class>();
    String className = null;

    BaseFragment fragment = null;

    Bundle arguments = null;
    Bundle savedState = null;

    public FragmentClient() {
        super();
    }

    public FragmentClient(BaseFragment fragment) {
        this.fragment = fragment;
        this.className = fragment.getClass().getName();
        synchronized (FragmentClient.class) {
            classCache.put(this.className, fragment.getClass());
        }
        arguments = fragment.getArguments();
    }

    public void saveState(Fragment fragment) {
        Bundle state = new Bundle();
        fragment.onSaveInstanceState(state);
        // An empty bundle leaves the previously saved state in place.
        if (!state.isEmpty()) {
            savedState = state;
        }
    }

    /**
     * Drives the fragment through destroy view, destroy and detach in that order, then drops it. A
     * second call does nothing because the fragment is then null.
     */
    public void release() {
        if (fragment != null) {
            fragment.onDestroyView();
            fragment.onDestroy();
            fragment.onDetach();
        }
        fragment = null;
    }


    /**
     * Returns null after clearCache until the class is put again.
     */
    public Class getFragmentClass() {
        synchronized (FragmentClient.class) {
            return classCache.get(className);
        }
    }

    public static Class getCachedClass(String cname) {
        if (cname == null)
            return null;
        synchronized (FragmentClient.class) {
            return classCache.get(cname);
        }
    }

    public static void putCachedClass(String cname, Class cls) {
        if (cname == null || cls == null)
            return;
        synchronized (FragmentClient.class) {
            classCache.put(cname, cls);
        }
    }

    public String getClassName() {
        return className;
    }

    public BaseFragment getFragment() {
        return fragment;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle saveState) {
        this.savedState = saveState;
    }

    public void setFragment(BaseFragment mFragment) {
        this.fragment = mFragment;
    }

    public static void clearCache() {
        synchronized (FragmentClient.class) {
            classCache.clear();
        }
    }
}
