/*
 * Routes the "url" extra to a fragment through UrlRouter and pushes it on the cover fragment
 * stack, finishing when nothing matches. Each new intent pushes another fragment on the same
 * stack, unless the top fragment has the same class and its key equals the URL's "id" parameter.
 * Every activity started from here slides in from the left, and closing slides out to the right.
 */
package com.torbedor.iReader.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

public class SubscribeDetailActivity extends ActivityBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(0));
            getWindow().getDecorView().setBackgroundDrawable(null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        FrameLayout frameLayout = new WrapNoSaveStateFrameLayout(this);
        setContentView(frameLayout);

        Intent intent = getIntent();

        String uri = intent.getStringExtra("url");

        Bundle bundle = getIntent().getExtras();
        // The whole extras bundle, "url" included, becomes the fragment's arguments.
        BaseFragment fragment = UrlRouter.getFragmentFromConfig(uri, bundle);
        if (fragment != null) {
            getCoverFragmentManager().startFragment(fragment,this);
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        try{
            // getIntent() returns the new intent here, because setIntent is called
            // with it above.
            Intent _intent =  getIntent();
            String uri = _intent.getStringExtra("url");
            Bundle bundle = _intent.getExtras();
            BaseFragment fragment = UrlRouter.getFragmentFromConfig(uri, bundle);
            if (fragment != null) {
                Uri _uri = Uri.parse(uri);
                // Example: for "...?id=42" with a top fragment of the same class keyed "42",
                // nothing is pushed; with key "41" a new fragment goes on top.
                String id = _uri.getQueryParameter("id");
                if(!StringUtil.isEmpty(id) && getCoverFragmentManager() != null) {
                    BaseFragment top = getCoverFragmentManager().getTopFragment();
                    if(top != null && !StringUtil.isEmpty(top.getFragmentKey()) && top.getClass().getName().equals(fragment.getClass().getName()) && id.equals(top.getFragmentKey())) return;
                }
                getCoverFragmentManager().startFragment(fragment, this);
            } else {
                // An unresolved route closes the whole activity, along with the fragments already
                // on its stack.
                finish();
            }
        }catch (Exception e){}
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Covers every activity started from here: push-left enter with no exit animation.
        Util.overridePendingTransition(this, R.anim.push_left_in, 0);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.anim_none, R.anim.push_right_out);
    }
}
