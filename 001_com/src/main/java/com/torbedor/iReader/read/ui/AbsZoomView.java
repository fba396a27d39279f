/*
 * Abstract ImageView base for zoom views that also implements Runnable. Subclasses decide which
 * URLs they support and how a URL maps to a path. A ZoomListener set through setListener_Zoom is
 * kept in a protected field for them.
 */
package com.torbedor.iReader.read.ui;

import android.content.Context;
import android.graphics.Point;
import android.widget.ImageView;

public abstract class AbsZoomView extends ImageView implements Runnable
{

    public static final byte		MODE_IDLE					= 0;
    public static final byte		MODE_ZOOM					= 2;
    protected ZoomListener			listener				= null;

    public abstract boolean isSupported(String strUrl);

    public abstract String  transformPath(String strUrl);

    public AbsZoomView(Context context)
    {
        super(context);
    }

    public static AbsZoomView create(android.content.Context context, android.graphics.Point point)
    {
        return null;
    }

    public void setListener_Zoom(ZoomListener listener)
    {
        this.listener = listener;
    }
}
