/*
 * Abstract fee callback over AssetInfo that accepts every request key by default; subclasses
 * choose which beans they handle.
 */
package app.drasalia;

import app.callback.ActionCallback;

import com.torbedor.iReader.voice.entity.DrasaLiaBean;

/**
 * 计费回调
 */
public abstract class DrasaLiaCallback implements ActionCallback<AssetInfo> {

    public boolean shouldHandleKey(String requestKey) {
        return true;
    }

    public abstract boolean shouldHandleBean(DrasaLiaBean drasaLiaBean);

}
