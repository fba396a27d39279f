/*
 * Generic holder tying a presenter to its view type V; the view is set once in the constructor and
 * only destroyUI() clears it.
 */
package com.torbedor.iReader.ui.presenter;

/**
 * Holds the view a presenter drives. The view is dropped when its UI is destroyed, so callbacks
 * arriving later find isViewAttached() false and getView() null.
 */
public class BasePresenter<V> {

    protected V mView;

    public BasePresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    public void destroyUI() {
        mView = null;
    }
}
