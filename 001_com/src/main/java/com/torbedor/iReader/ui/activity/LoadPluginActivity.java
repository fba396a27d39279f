/*
 * Fills the viewroot container with a LoadPluginFragment built from the intent extras. Unlike
 * NetworkDiagnoseActivity this runs on every create, so after a recreate replace swaps any
 * restored fragment for a fresh one built from the same extras.
 */
package com.torbedor.iReader.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.LoadPluginFragment;

@SuppressLint("Registered")
public class LoadPluginActivity extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pluginactivity_layout);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = LoadPluginFragment.newInstance(getIntent().getExtras());
        fragmentTransaction.replace(R.id.viewroot,fragment);
        fragmentTransaction.commit();
    }


}
