/*
 * Base for the store screens. A subclass copies its launch extras with getLaunchArgs, may add
 * flags, and hands them to showWebPage, which sets a fresh frame layout as content and starts a
 * WebFragment on the cover fragment manager. Handler lookups and avatar uploads are forwarded to
 * whichever fragment is on top, so they reach the page now shown.
 */
package com.torbedor.iReader.online.ui;

import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

/**
 * Host of the store's web pages: each page is a WebFragment on the cover fragment manager, made
 * from the launch extras (url, rightStr, hideRightIcon …).
 */
public class ActivityOnlineBase extends ActivityBase {

    /**
     * Last avatar upload url asked for; it is kept even when no web page is on top to receive it.
     */
    protected String uploadIconUrl;

    protected void showWebPage(Bundle args) {
        FrameLayout frameLayout = new WrapNoSaveStateFrameLayout(this);
        setContentView(frameLayout);
        // A null bundle becomes an empty one, so the fragment always gets arguments.
        getCoverFragmentManager().startFragment(WebFragment.newInstance(args == null ? new Bundle() : args));
    }

    protected Bundle getLaunchArgs() {
        Bundle args = getIntent().getExtras();
        // The copy lets callers add keys without changing the intent's extras; with no extras the
        // result is an empty bundle, never null.
        return args == null ? new Bundle() : new Bundle(args);
    }

    /**
     * Messages (fees, payment results) go to the page shown on top, whose OnlineHelper answers
     * the page's script.
     */
    @Override
    public Handler getHandler() {
        // Falls back to the activity's own handler when there is no fragment manager yet, no
        // fragment on top, or the top fragment has no handler.
        BaseFragment top = getCoverFragmentManager() == null ? null : getCoverFragmentManager().getTopFragment();
        return top != null && top.getHandler() != null ? top.getHandler() : super.getHandler();
    }

    public void setUploadIconUrl(String url) {
        uploadIconUrl = url;
    }

    /**
     * The avatar upload asked by a page goes to the page shown on top.
     */
    public void startUploadIcon(String url, int position) {
        uploadIconUrl = url;
        BaseFragment top = getCoverFragmentManager().getTopFragment();
        if (top instanceof WebFragment) {
            ((WebFragment) top).onUploadUrl(url, position);
        }
    }
}
