package com.torbedor.iReader.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.NetworkDiagnoseFragment;

//网络诊断
public class NetworkDiagnoseActivity extends ActivityBase{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose);
        FragmentManager fm=getSupportFragmentManager();
        FragmentTransaction ft=fm.beginTransaction();
        // The fragment is added on every create. After a recreate the restored fragment and a new
        // one can both be present.
        ft.add(R.id.fragment_container, NetworkDiagnoseFragment.newInstance());
        ft.commit();
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }

    /**
     * The title is set here instead of in the layout.
     */
    @Override public void assembleToolbar() {
        mToolbar.setTitle(R.string.diagnose_network_button);
    }
}
