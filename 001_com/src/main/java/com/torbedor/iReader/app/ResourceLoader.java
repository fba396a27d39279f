/*
 * Loads drawables by resource id, either on the caller's thread or on a new thread per request,
 * with the callback posted to the main looper. Cached entries are Drawable.ConstantState objects
 * keyed by id. Every cache hit builds a new Drawable from the shared state, using the requesting
 * context's Resources.
 */
package com.torbedor.iReader.app;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Loads drawables, on a background thread when asked, and keeps them for reuse when asked.
 */
public class ResourceLoader {

    public interface Callback<T> {
        void onLoaded(T result);
    }

    private static final ResourceLoader sInstance = new ResourceLoader();

    private final SparseArray<Drawable.ConstantState> cache = new SparseArray<Drawable.ConstantState>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static ResourceLoader getInstance() {
        return sInstance;
    }

    /**
     * The callback runs on the main thread when async, else at once.
     */
    public void loadDrawable(final Context context, final int resId, boolean async, final boolean useCache,
                             final Callback<Drawable> callback) {
        if (!async) {
            // The synchronous path runs the callback on the caller's thread before returning.
            callback.onLoaded(load(context, resId, useCache));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = load(context, resId, useCache);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(drawable);
                    }
                });
            }
        }).start();
    }

    private Drawable load(Context context, int resId, boolean useCache) {
        Drawable.ConstantState state;
        // The lock covers only the lookup and the put, not the load, so two threads missing the
        // same id both load it and the later put wins.
        synchronized (cache) {
            state = useCache ? cache.get(resId) : null;
        }
        if (state != null) {
            return state.newDrawable(context.getResources());
        }
        Drawable drawable = context.getResources().getDrawable(resId);
        // Drawables with no constant state are returned but never cached.
        if (useCache && drawable != null && drawable.getConstantState() != null) {
            synchronized (cache) {
                cache.put(resId, drawable.getConstantState());
            }
        }
        return drawable;
    }
}
