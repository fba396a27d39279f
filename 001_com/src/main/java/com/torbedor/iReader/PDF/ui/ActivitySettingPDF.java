/*
 * Reader settings activity that overrides the PDF hook. In one committed transaction it adds a
 * FragmentSettingPDF, tagged "pdf", into the activity_setting container.
 */
package com.torbedor.iReader.PDF.ui;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.setting.ui.ActivityReaderSetting;
import com.torbedor.iReader.setting.ui.FragmentSettingPDF;

public class ActivitySettingPDF extends ActivityReaderSetting {

	@Override
	public void addPdfSettingFragment(String fromType) {
		mFragmentTransaction = getFragmentManager().beginTransaction();
        mFragmentTransaction.add(R.id.activity_setting, new FragmentSettingPDF(), "pdf");
        mFragmentTransaction.commit();
	}

}
