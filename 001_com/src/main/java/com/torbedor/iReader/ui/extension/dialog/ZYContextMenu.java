/*
 * Shows a list dialog built from Aliquot entries and passes the tapped entry to a slide-text
 * listener. Every overload ends in the six-argument build. That build copies each entry's id and
 * content into an insertion-ordered map, has ListDialogHelper build a system AlertDialog from it,
 * and shows the dialog at once. The last dialog shown is kept in a field so that dismiss can close
 * it. Calling build again replaces that reference.
 */
package com.torbedor.iReader.ui.extension.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZYContextMenu {

    private Context context;
    private AlertDialog dialog;

    public ZYContextMenu(Context context) {

        this.context = context;
    }

    public void build(ArrayList<Aliquot> list, int iv, int type, final ListenerSlideText listener) {
        build("", list, iv, type, listener);
    }

    public void build(ArrayList<Aliquot> list, int type, final ListenerSlideText listener) {
        build("", list, type, 0, listener);
    }

    public void build(String title, ArrayList<Aliquot> list, int iv, int type, final ListenerSlideText listener) {

        // Defaults the top padding to 20 dp, converted to pixels through the application context.
        build(title, list, iv, type, Util.dipToPixel(APP.getAppContext(), 20), listener);
    }

    public void build(String title, final ArrayList<Aliquot> list, int iv, int type, int paddingTop, final ListenerSlideText listener) {
        // A null list shows nothing and leaves any earlier dialog reference as it was.
        if (list == null) {
            return;
        }

        // LinkedHashMap keeps the list order for the dialog rows. Entries that share an mAliquotId
        // collapse into one key holding the last content, so the map can hold fewer rows than the
        // list.
        Map<Integer, String> map = new LinkedHashMap<Integer, String>();

        for (int i = 0; i < list.size(); i++) {

            map.put(list.get(i).mAliquotId, list.get(i).mContent);
        }

        OnZYItemClickListener clickListener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog diaog, AdapterView<?> parent, View view, int position, long id) {

                if (listener != null) {

                    // The Aliquot at the clicked position travels as the view's tag, so the
                    // listener reads the entry from the view it receives.
                    view.setTag(list.get(position));
                    listener.onSlideClick(view);
                }
            }
        };

        ListDialogHelper helper = new ListDialogHelper(context, map);
        dialog = helper.buildDialogSys(context, clickListener, null);
        dialog.show();
    }

    public void dismiss() {

        // Covers both a dismiss before any build and a dialog that is already closed.
        if (dialog != null && dialog.isShowing()) {

            dialog.dismiss();
        }
    }
}
