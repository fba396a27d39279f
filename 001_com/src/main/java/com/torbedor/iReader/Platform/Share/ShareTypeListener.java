/*
 * Callback that receives a selected share target as a ShareEnum.
 */
package com.torbedor.iReader.Platform.Share;

public interface ShareTypeListener {

	public void onShareTypeSelected(ShareEnum shareType);

}
