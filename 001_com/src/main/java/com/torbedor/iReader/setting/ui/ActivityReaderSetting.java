/*
 * Puts one reading-settings fragment, chosen from the intent's "setting_type" extra, into a
 * FrameLayout with id activity_setting. It adds the fragment only on a fresh start and remembers
 * the last transaction it committed.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * Host of the reading settings; the extra "setting_type" picks the kind: "chm", "cartoon", "pdf",
 * else the text reader's.
 */
public class ActivityReaderSetting extends ActivityBase {

    protected FragmentTransaction mFragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.activity_setting);
        setContentView(content);
        // After recreation the FragmentManager restores the fragment, so it is added only on a
        // fresh start.
        if (savedInstanceState == null) {
            addPdfSettingFragment(getIntent().getStringExtra("setting_type"));
        }
    }

    /**
     * Adds the settings fragment of the given kind.
     */
    public void addPdfSettingFragment(String fromType) {
        Fragment fragment;
        // The constants are on the left of equals, so a missing extra (null) or an unknown kind
        // falls through to FragmentSettingDefault.
        if ("chm".equals(fromType)) {
            fragment = new FragmentSettingCHM();
        } else if ("cartoon".equals(fromType)) {
            fragment = new FragmentSettingCartoon();
        } else if ("pdf".equals(fromType)) {
            fragment = new FragmentSettingPDF();
        } else {
            fragment = new FragmentSettingDefault();
        }
        mFragmentTransaction = getFragmentManager().beginTransaction();
        // The kind string becomes the fragment's tag, which is null when the extra is missing.
        // Each call adds one more fragment to the same container.
        mFragmentTransaction.add(R.id.activity_setting, fragment, fromType);
        mFragmentTransaction.commit();
    }
}
