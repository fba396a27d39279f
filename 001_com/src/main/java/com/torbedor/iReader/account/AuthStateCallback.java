/*
 * Receives authorization state changes, along with a pending token-refresh flag.
 */
package com.torbedor.iReader.account;

public interface AuthStateCallback
{
	public void onStateChanged(boolean authorized, boolean pendingTokenRefresh);
}
