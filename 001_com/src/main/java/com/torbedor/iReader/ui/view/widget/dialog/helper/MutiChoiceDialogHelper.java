/*
 * Shows a list of strings with check boxes in the dialog of an ActivityBase. On confirm, it
 * reports which entries differ from the state given at construction. The caller's array is copied
 * into a working array; taps on a row or its check box write into that copy through position tags
 * set in getView. The confirm handler in buildDialog then turns the copy into per-item change
 * flags and hands it to IMutiChangeListener.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

public class MutiChoiceDialogHelper {

    private String[] items;

    private ListView listView;

    /**
     * Working copy of the check states. After confirm it holds change flags instead, so it no
     * longer shows what is checked.
     */
    private boolean selected[];

    /**
     * The caller's array. This class only reads it, as the baseline for the change flags.
     */
    private boolean[] initSelected;

    /**
     * selected must be non-null and at least as long as items, because getView reads
     * selected[position] for every row.
     */
    public MutiChoiceDialogHelper(String[] items, boolean[] selected) {
        this.items = items;
        initSelected = selected;
        this.selected = new boolean[initSelected.length];
        System.arraycopy(initSelected, 0,
                this.selected, 0, initSelected.length);
        init();
    }

    public void init() {
        listView = new ListView(APP.getAppContext());
        listView.setAdapter(new MutiChoiceAdapter());
        listView.setDividerHeight(0);
        listView.setSelector(R.color.transparent);
        listView.setBackgroundResource(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
    }

    /**
     * Only an ActivityBase context shows anything. For any other context no dialog appears and the
     * listener is never called.
     */
    public void buildDialog(Context activity, String title, final IMutiChangeListener listener) {
        if (activity instanceof ActivityBase) {
            AlertDialogController dialogControl = ((ActivityBase) activity).getAlertDialogController();
            IDefaultFooterListener newListener = new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object obj) {
                    // 11: confirm button; report which items changed from their initial state
                    if (which == 11 && listener != null) {
                        for (int i = 0; i < initSelected.length; i++) {
                            // Each flag becomes true when it differs from the initial state. For
                            // example, initial {true, false} with final checks {false, false}
                            // reports {true, false}.
                            selected[i] = selected[i] == initSelected[i] ? false : true;
                        }
                        listener.mutiChangeData(selected);
                    }
                }
            };
            // The result listener is installed before the dialog is shown, so confirm reaches the
            // code above.
            dialogControl.setListenerResult(newListener);
            dialogControl.showDialog(activity, listView, title);
        }
    }

    private class MutiChoiceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so each row gets
            // fresh listeners.
            View view = LayoutInflater.from(APP.getAppContext()).inflate(
                    R.layout.dialog_muti_list_item, parent, false);
            final RelativeLayout rlRoot = (RelativeLayout) view.findViewById(R.id.rl_root);
            final TextView tvContent = (TextView) view
                    .findViewById(R.id.tv_content);
            final CheckBox scBox = (CheckBox) view
                    .findViewById(R.id.sc_check);

            // The position tag is how the checked-change listener knows which array slot to
            // update.
            rlRoot.setTag(position);
            scBox.setTag(position);

            rlRoot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping anywhere on the row toggles the box, which fires the change listener
                    // below.
                    scBox.toggle();
                }
            });
            scBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = (int) buttonView.getTag();
                    selected[pos] = isChecked;
                }
            });
            Drawable backgroundDrawable = null;
            if (getCount() == 1) {
                backgroundDrawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle);
            } else if (getCount() > 1) {
                if (position == 0) {
                    backgroundDrawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_top_rectangle);
                } else if (position == getCount() - 1) {
                    backgroundDrawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_bottom_rectangle);
                } else {
                    backgroundDrawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_bg);
                }
            }
            rlRoot.setBackgroundDrawable(backgroundDrawable);
            tvContent.setText(items[position]);
            // The listener is already attached, so this call may fire it, but it only writes back
            // the value it just read.
            scBox.setChecked(selected[position]);
            return view;
        }

    }

    public interface IMutiChangeListener {
        public void mutiChangeData(boolean[] isSelected);
    }

}
