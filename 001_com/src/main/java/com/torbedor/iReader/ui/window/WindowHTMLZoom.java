/*
 * Builds a bottom panel for zooming HTML content. It has two buttons that share one click listener
 * and tell direction apart by tag, plus a switch bound to the read config's chm zoom flag. Both
 * listeners must be set before build, because build copies the current field values onto the
 * views.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.Line_SwitchCompat;
import com.torbedor.iReader.View.box.listener.ListenerCheck;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;

/**
 * HTML缩放
 */
public class WindowHTMLZoom extends WindowBase {
    private ImageView zoomMinus, zoomAdd;
    private Line_SwitchCompat disableZoomSwitch;
    private boolean hideDisableZoom = false;
    private View.OnClickListener zoomClickListener;
    private ListenerCheck checkListener;

    public WindowHTMLZoom(Context context) {
        super(context);
    }

    public WindowHTMLZoom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WindowHTMLZoom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void build(int gravity) {
        super.build(gravity);
        enableAnimation();
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_zoom, null);
        zoomMinus = (ImageView) root.findViewById(R.id.zoom_minus);
        zoomAdd = (ImageView) root.findViewById(R.id.zoom_add);
        disableZoomSwitch = (Line_SwitchCompat) root.findViewById(R.id.setting_read_disable_zoom_id);

        if (!hideDisableZoom) {
            disableZoomSwitch.setSubjectText(APP.getString(R.string.setting_disablezoom));
            disableZoomSwitch.setSubjectColor(getResources().getColor(R.color.color_b2ffffff));
            // The checked state is read from the config once, at build time.
            disableZoomSwitch.setChecked(ConfigMgr.getInstance().getReadConfig().mEnableChmZoom);
            disableZoomSwitch.setListenerCheck(checkListener);
        } else {
            disableZoomSwitch.setVisibility(GONE);
        }

        // Tags -1 and 1 let the shared zoomClickListener read the direction as a step: the minus
        // button gives -1 and the plus button gives +1.
        zoomMinus.setTag(-1);
        zoomMinus.setOnClickListener(zoomClickListener);
        zoomAdd.setTag(1);
        zoomAdd.setOnClickListener(zoomClickListener);
        addButtom(root);
        // The accessibility description follows the same flag: it ends in /on when mEnableChmZoom
        // is true and /off otherwise.
        Util.setContentDesc(disableZoomSwitch, ConfigMgr.getInstance().getReadConfig().mEnableChmZoom ? "zoom_two_finger_disable/on" : "zoom_two_finger_disable/off");
    }

    public void setZoomClickListener(View.OnClickListener zoomClickListener) {
        this.zoomClickListener = zoomClickListener;
    }

    public void setListenerCheck(ListenerCheck listener) {
        this.checkListener = listener;
    }
}
