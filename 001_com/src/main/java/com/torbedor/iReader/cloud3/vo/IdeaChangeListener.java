/*
 * Declares one callback that is told of a local idea and the int action applied to it.
 */
package com.torbedor.iReader.cloud3.vo;

import com.torbedor.iReader.idea.bean.LocalIdeaBean;

public interface IdeaChangeListener {
    void onIdeaChanged(LocalIdeaBean idea, int action);
}
