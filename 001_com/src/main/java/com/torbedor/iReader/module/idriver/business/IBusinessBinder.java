/*
 * Binder that builds a read widget inside an activity's root view and handles URLs with a boolean
 * result.
 */
package com.torbedor.iReader.module.idriver.business;

import android.app.Activity;
import android.view.ViewGroup;

import com.torbedor.iReader.module.idriver.IBinder;

public interface IBusinessBinder extends IBinder {

    IReadWidget getReadWidget(Activity activity, ViewGroup rootView);

    boolean processUrl(String url);

}
