/*
 * Dialog with one switch that turns epub font changing on or off. onCreate loads the stored value
 * from the read config into the switch. Each later toggle writes the value back, notifies
 * GlobalObserver, sets the switch's content description to on or off and shows a success toast.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ToastHelper;

/**
 * 设置是否支持修改epub字体的弹窗
 */

public class EpubSettingFontDilaog extends BaseDialog {

    private CompoundButton.OnCheckedChangeListener fontSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            ConfigMgr.getInstance().getReadConfig().changeEpubFont(b);
            GlobalObserver.getInstance().notifyEpubFontSwitchChange(b);
            Util.setContentDesc(switchButton, "epub_support_change_font/" + (b ? "on" : "off"));
            ToastHelper.showStringResource(R.string.set_success);
        }
    };

    private SwitchCompat switchButton;

    public EpubSettingFontDilaog(Context context) {
        super(context, R.style.EpubSettingFontDilaog);
        // The window uses the menu animation style for showing and hiding, and getDialogWidth
        // makes the dialog span the full width.
        getWindow().setWindowAnimations(R.style.Animation_menuAnim);
    }


    @Override
    protected int getDialogWidth(){
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_epub_font_setting);
        switchButton = (SwitchCompat) findViewById(R.id.switch_button);
        // The checked state is set before the listener is attached, so showing the stored value
        // neither saves it again nor shows the toast.
        switchButton.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont);
        switchButton.setOnCheckedChangeListener(fontSwitchListener);
        Util.setContentDesc(switchButton, "epub_support_change_font/" + (ConfigMgr.getInstance().getReadConfig().mEnableEpubChangeFont ? "on" : "off"));
    }

}
