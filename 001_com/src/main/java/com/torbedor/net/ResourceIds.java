/*
 * Exposes a single raw resource id through a nested static holder class.
 */
package com.torbedor.net;

import com.vellelor.xincao.kuaidiankanshu.R;

// Resource ids used by this module.
public final class ResourceIds {
    public static final class IdHolder {
        public static final int resourceId = R.raw.zhangyuecerts;
    }
}
