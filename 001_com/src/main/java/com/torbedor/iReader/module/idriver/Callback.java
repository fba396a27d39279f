/*
 * Reply hook through which a module returns a Bundle and extra values.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

public interface Callback {

    /**
     * 可有多个参数传递 注意参数的个数！
     *
     * @param bundle
     */
    void onReply(Bundle bundle, Object... object);
}
