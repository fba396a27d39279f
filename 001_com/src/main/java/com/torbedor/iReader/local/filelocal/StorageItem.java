/*
 * Holds a storage location's path, label and default flag; the card name string is read once at
 * class load.
 */
package com.torbedor.iReader.local.filelocal;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

public class StorageItem {
	
	public final static String STORAGE_CARD_NAME = APP.getString(R.string.storage_card);

	public String path = "";

	public String label = "";

	public boolean isDefault = false;
}
