/*
 * Opens the club player as a plugin fragment routed under the "pluginwebdiff_bookstore" plugin
 * URL, carrying the query string of the caller's "url" extra. Any current ActivityFee screen is
 * closed first, and the activity finishes when the route resolves to no fragment. The window is
 * made translucent while resumed and opaque again when stopped.
 */
package com.torbedor.iReader.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.widget.SwipeBackActivityHelper;

public class ClubPlayerActivity extends ActivityBase{

    public final String idParamName ="id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Clears the window and decor backgrounds; a failure is only printed and creation
            // continues.
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().getDecorView().setBackgroundDrawable(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        FrameLayout frameLayout = new WrapNoSaveStateFrameLayout(this);
        setContentView(frameLayout);

        ActivityFee.finishCurrent();
        Bundle bundle = getIntent().getExtras();
        String root = UrlRouter.buildPluginUrl("pluginwebdiff_bookstore");
        // Example: a "url" extra of "x?id=5&p=1" gives root + "/ClubPlayerFragment?id=5&p=1".
        String uri = root + "/ClubPlayerFragment";
        if(bundle != null) {
            String _uri = bundle.getString("url");
            if(!TextUtils.isEmpty(_uri)) {
                Uri _url = Uri.parse(_uri);
                uri = uri + "?" + _url.getQuery();
            }
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The built route replaces the caller's "url" in the bundle handed to the fragment.
        bundle.putString("url", uri);
        BaseFragment fragment = UrlRouter.getFragmentFromConfig(uri, bundle);
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment,this);
        } else {
            finish();
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Paired with onResume: the window is translucent only while this screen is in the
        // foreground.
        SwipeBackActivityHelper.convertActivityFromTranslucent(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        SwipeBackActivityHelper.convertActivityToTranslucent(this);
    }
    @Override protected boolean isEnableGuesture(){
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // Slides the screen out downward with no enter animation for the screen beneath.
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_bottom_out);
    }
}
