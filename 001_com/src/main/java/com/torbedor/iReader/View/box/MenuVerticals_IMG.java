/*
 * Builds a vertical list with one Line_Aliquots row per Aliquot entry. Each row gets the same
 * spacing, gravity and listener.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.torbedor.iReader.View.box.listener.ListenerAliquot;

import java.util.ArrayList;

public class MenuVerticals_IMG extends ABSPluginView {
    /**
     * Spacing passed to each row; 0 means the row keeps its own default.
     */
    private int space;
    private ListenerAliquot aliquotListener;

    public MenuVerticals_IMG(Context context) {
        this(context, null);
    }
    public MenuVerticals_IMG(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        setOrientation(LinearLayout.VERTICAL);
    }
    public void setSpace(int space) {
        this.space = space;
    }
    /**
     * A null list adds nothing, and repeated calls append more rows after the existing ones.
     * setSpace and setListenerAliquot must come first, since their values are only read while the
     * rows are built.
     */
    public void populate(ArrayList<Aliquot> data, int gravity) {
        int count = data == null ? 0 : data.size();
        for (int i = 0; i < count; i++) {
            Aliquot node = data.get(i);
            LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = gravity;
            Line_Aliquots line = new Line_Aliquots(getContext());

            if (space != 0) {
                line.setSpace(space);
            }
            line.setSingleAliquot(node, true, gravity);
            line.setListenerAliquot(aliquotListener);
            addView(line, lp);
        }
    }
    public void setListenerAliquot(ListenerAliquot listen) {
        aliquotListener = listen;
    }
}
