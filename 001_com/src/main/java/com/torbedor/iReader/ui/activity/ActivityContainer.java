/*
 * Builds a WrapNoSaveStateFrameLayout as the whole content and hands it to showFragment. That
 * method routes the intent's "url" extra through UrlRouter with all extras as arguments, then
 * starts the resulting fragment in the cover fragment manager. getHandler forwards to the top
 * fragment's handler so messages posted to this activity reach the page. Subclasses override
 * showFragment to wrap the container before calling the base version.
 */
package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

/**
 * Hosts a routed fragment in an activity of its own, for a fragment page opened from an activity
 * that cannot stack it: the "url" extra is routed again and the fragment fills the screen. The
 * screen closes if no fragment is found.
 */
public class ActivityContainer extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frameLayout = new WrapNoSaveStateFrameLayout(this);
        setContentView(frameLayout);
        // The frame is set as content first, so it is attached before any subclass nests views in
        // it and before the fragment starts.
        showFragment(frameLayout);
    }

    /** As the shelf's screen does: messages sent to this screen go to its fragment first. */
    @Override
    public Handler getHandler() {
        BaseFragment top = getCoverFragmentManager() == null ? null : getCoverFragmentManager().getTopFragment();
        Handler handler = top == null ? null : top.getHandler();
        // Falls back to the activity's own handler when there is no fragment or the fragment has
        // none.
        return handler != null ? handler : super.getHandler();
    }

    protected void showFragment(FrameLayout container) {
        Bundle args = getIntent().getExtras();
        String url = args == null ? null : args.getString("url");
        // The whole extras bundle becomes the fragment's arguments, so it also sees "url".
        BaseFragment fragment = url == null ? null : UrlRouter.getFragment(url, args);
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment, container);
        } else {
            // A missing url or an unknown route closes the screen; onCreate still returns
            // normally.
            finish();
        }
    }
}
