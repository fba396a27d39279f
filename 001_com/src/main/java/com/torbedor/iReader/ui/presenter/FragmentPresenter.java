/*
 * Base for fragment presenters: every lifecycle hook here is empty and handleMessage declines
 * every message, so a subclass overrides only the steps it needs.
 */
package com.torbedor.iReader.ui.presenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

/**
 * Presenter of a fragment: the fragment forwards each lifecycle step to it, and offers it each
 * handler message first.
 */
public class FragmentPresenter<V> extends BasePresenter<V> {

    public FragmentPresenter(V view) {
        super(view);
    }

    /**
     * Returns true when the message is consumed here.
     */
    public boolean handleMessage(Message msg) {
        // By default nothing is consumed, so the fragment goes on to handle every message itself.
        return false;
    }

    public void onAttach(Activity activity) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Runs before onDestroy, so view-bound work can stop here while the presenter itself lives on.
     */
    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }
}
