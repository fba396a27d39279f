/*
 * Reports the start of a sync, then its success and result code.
 */
package com.torbedor.iReader.account;

public interface SyncCallback {
	
	public void onSyncStart();

	public void onSyncResult(boolean success, int resultCode);

}
