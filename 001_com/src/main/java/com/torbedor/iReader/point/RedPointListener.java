package com.torbedor.iReader.point;

import java.util.HashMap;

/**
 * 红点显示监听器
 */
public interface RedPointListener {

    /**
     * 红点item改变
     */
    public void onPointsChanged(HashMap<String, RedPoint> map);
}
