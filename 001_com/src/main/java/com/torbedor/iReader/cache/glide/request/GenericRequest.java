/*
 * An immutable holder of the model object a load was made for; SimpleTarget builds one when the
 * result arrives.
 */
package com.torbedor.iReader.cache.glide.request;

/**
 * A finished load as a SimpleTarget reports it: the model (url, resource id or Uri) it was made for.
 */
public class GenericRequest {
    private final Object mModel;

    public GenericRequest(Object model) {
        mModel = model;
    }

    public Object getModel() {
        return mModel;
    }
}
