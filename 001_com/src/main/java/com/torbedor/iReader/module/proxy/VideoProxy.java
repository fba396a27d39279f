/*
 * Forwards getVideoView to the module bound as "pluginwebdiff_video". While none is bound it
 * returns null, so callers must handle a missing view.
 */
package com.torbedor.iReader.module.proxy;

import android.content.Context;

import com.torbedor.iReader.module.idriver.video.IVideoBinder;
import com.torbedor.iReader.module.idriver.video.IVideoView;

public class VideoProxy extends Proxy<IVideoBinder> implements IVideoBinder {
    
    public VideoProxy() {
    }
    
    @Override
    public IVideoView getVideoView(Context cont) {
        return (mBinder != null) ? mBinder.getVideoView(cont) : null;
    }
    
    @Override
    public String getModuleId() {
        return "pluginwebdiff_video";
    }
}
