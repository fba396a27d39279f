/*
 * Reports a request's start and its result; KEY_ERRNO and KEY_ERRMSG name Bundle keys.
 */
package com.torbedor.iReader.account;

import android.os.Bundle;

public interface RequestCallback {

	String KEY_ERRNO = "errno";

	String KEY_ERRMSG = "errmsg";

	void onRequestStart();

	void onRequestResult(boolean result, Bundle bundle);
}
