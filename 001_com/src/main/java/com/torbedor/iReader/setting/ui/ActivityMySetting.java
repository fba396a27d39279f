/*
 * Puts a settings fragment into a FrameLayout with id activity_setting and routes Handler messages
 * through that fragment's presenter. Subclasses change only createSettingFragment, so they share
 * the container, the restore behaviour and the message path.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.ui.ActivityBase;

/**
 * Host of the app settings screen; the other settings screens (account safety, notifications,
 * backup, eye protection) are hosted the same way with their own fragment.
 */
public class ActivityMySetting extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        content.setId(R.id.activity_setting);
        setContentView(content);
        // Adds only on a fresh start. After recreation the FragmentManager restores the fragment
        // itself, and adding again would stack a second one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.activity_setting, createSettingFragment()).commit();
        }
    }

    /**
     * The page's presenter sees a message first (as the shelf's pages get theirs), the update offer
     * among them; what it leaves goes to the common handling.
     */
    @Override
    public boolean handleMessage(Message msg) {
        AbsFragmentSetting page = (AbsFragmentSetting) getFragmentManager().findFragmentById(R.id.activity_setting);
        // && binds tighter than ||, so super.handleMessage runs when there is no page, the page
        // has no presenter, or the presenter returns false.
        return page != null && page.presenter != null && page.presenter.handleMessage(msg) || super.handleMessage(msg);
    }

    protected Fragment createSettingFragment() {
        // The default screen. Subclasses return their own fragment here.
        return new FragmentSetting();
    }
}
