/*
 * Hosts the network diagnosis fragment in fragment_container, titles the toolbar with the diagnose
 * string and slides out to the right when closed.
 */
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
        // The fragment is added on the first create only. After a recreate the restored fragment
        // is kept.
        if (savedInstanceState == null) {
            FragmentTransaction ft=fm.beginTransaction();
            ft.add(R.id.fragment_container, NetworkDiagnoseFragment.newInstance());
            ft.commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in,
                R.anim.push_right_out);
    }

    /**
     * The title is set through the assembleToolbar hook of ActivityBase instead of in onCreate.
     */
    @Override public void assembleToolbar() {
        mToolbar.setTitle(R.string.diagnose_network_button);
    }
}
