/*
 * Video module contract that builds an IVideoView for a given Android Context, used through
 * VideoProxy.
 */
package com.torbedor.iReader.module.idriver.video;

import android.content.Context;

import com.torbedor.iReader.module.idriver.IBinder;
import com.torbedor.iReader.reject.VersionCode;

@VersionCode(770)
public interface IVideoBinder extends IBinder {

    IVideoView getVideoView(Context context);
}
