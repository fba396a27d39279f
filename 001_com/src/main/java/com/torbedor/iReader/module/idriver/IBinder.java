/*
 * Base binder contract: Bundle and action-id transactions, each answered through an optional
 * Callback.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

public interface IBinder {

    static final String ACTION = "action";


    Bundle transact(Bundle bundle, Callback callback);

    Object transactObject(int actionId, Object object, Callback callback);


}
