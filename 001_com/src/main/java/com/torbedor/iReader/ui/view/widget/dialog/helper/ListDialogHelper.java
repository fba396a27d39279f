/*
 * Turns an Integer-to-String map into a ListView of text rows and shows it in a ZYDialog or in a
 * support AlertDialog. Each key becomes the item id and each value the row text. Three pieces of
 * state feed the adapter's getView: selectedPosition highlights a row, unenablePosition greys out
 * one row and blocks its click, and style decides whether a check indicator appears. Each setter
 * refreshes the list. buildDialogSys keeps the created AlertDialog in a field so its click
 * callback and tryDimissAlertDialog can reach it; the field is cleared on dismissal.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.SmoothCheckBox;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.util.ArrayList;
import java.util.Map;

public class ListDialogHelper {

    private ListAdapter adapter;
    private ListView listView;
    /**
     * Overwritten by every getView call, so it holds the root layout of the most recently built
     * row.
     */
    RelativeLayout rootLayout;
    private Context context;

    /**
     * -1 means no row is selected. getView compares it against each row position for highlight and
     * check state.
     */
    private int selectedPosition = -1;

    /**
     * -1 means every row is enabled. Only one position can be disabled at a time.
     */
    private int unenablePosition = -1;

    private AlertDialog alertDialog = null;

    /**
     * setStyle accepts only these two values, 0 and 1.
     */
    public static final int STYLE_TEXT_ONLY = 0;

    public static final int STYLE_TEXT_CHECK_VIEW = 1;

    private int style;

    private ArrayList<ItemView> items;

    public ListDialogHelper(Context activity, Map<Integer, String> item) {
        this(activity, item, -1);
    }

    public ListDialogHelper(Map<Integer, String> item) {
        this(item, -1);
    }

    /**
     * The context and id arguments are not read here. A null map leaves items null, and the
     * adapter then reports zero rows.
     */
    public ListDialogHelper(Context activity, Map<Integer, String> item,
                            @SuppressWarnings("unused") int id) {
        if (item != null) {
            items = buildItems(item, id);
        }
        style = STYLE_TEXT_ONLY;
        init();
    }

    public ListDialogHelper(Map<Integer, String> item,
                            @SuppressWarnings("unused") int id) {
        if (item != null) {
            items = buildItems(item, id);
        }
        style = STYLE_TEXT_ONLY;
        init();
    }

    /**
     * Values outside 0..1 throw before anything changes. A valid style redraws the rows.
     */
    public void setStyle(int style) {
        if (style < 0 || style > 1) {
            throw new RuntimeException("style must be 0, 1");
        }
        this.style = style;
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs from each constructor. The ListView is built on the application context and tagged for
     * ZYDialog item clicks, so buildDialog's listener receives row taps.
     */
    public void init() {
        listView = new ListView(APP.getAppContext());
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setDivider(APP.getResources().getDrawable(R.drawable.dialog_list_item_line));
        listView.setSelector(R.color.transparent);
        listView.setBackgroundResource(R.color.transparent);
        listView.setVerticalScrollBarEnabled(false);
        ZYDialog.setTagOnZYItemClick(listView);
    }

    /**
     * Refreshes only when the position actually changes, unlike setSelectPosition, which always
     * redraws.
     */
    public void updateView(int position) {
        if (selectedPosition != position) {
            selectedPosition = position;
            adapter.notifyDataSetChanged();
        }
    }

    public void setSelectPosition(int position) {
        selectedPosition = position;
        adapter.notifyDataSetChanged();
    }

    public void setUnEnbalePosition(int position) {
        unenablePosition = position;
        adapter.notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public ListView getView() {
        return listView;
    }

    /**
     * Rows follow the order the map's keySet yields. For example, entries 3→"A" and 7→"B" give two
     * rows whose item ids are 3 and 7 and whose texts are "A" and "B".
     */
    private ArrayList<ItemView> buildItems(Map<Integer, String> data, int id) {
        int size = data.size();
        ArrayList<ItemView> items = new ArrayList<ItemView>();
        Object[] keyArray = data.keySet().toArray();
        for (int i = 0; i < size; i++) {
            int key = (int) keyArray[i];
            ItemView itemView = new ItemView((int) keyArray[i], data.get(key));
            items.add(itemView);
        }
        return items;
    }

    /**
     * Each call wraps the same ListView returned by getView.
     */
    public ZYDialog buildDialog(Context context, OnZYItemClickListener listener) {
        return ZYDialog.newDialog(context).setBackgroundResource(R.drawable.dialog_rectange_background).setGravity(Gravity.CENTER).setRadius(context.getResources().getDimension(R.dimen.dialog_circle_radius))
                .setContent(getView())
                .setOnZYItemClickListener(listener)
                .create();
    }

    public AlertDialog buildDialogSys(Context context,
                                      final OnZYItemClickListener listener) {
        return buildDialogSys(context, listener, null);
    }

    public AlertDialog buildDialogSys(Context context,
                                      final OnZYItemClickListener listener, final DialogInterface.OnDismissListener dismissListener) {
        // The adapter is shared with the ListView path. The click callback passes a null ZYDialog,
        // the alert's list view, its child at which, the position, and the map key as id.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onItemClick(null, alertDialog.getListView(),
                        alertDialog.getListView().getChildAt(which), which,
                        (int) adapter.getItemId(which));

            }
        });
        alertDialog = builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Night-mode and screen adjustments are applied every time the dialog is shown.
                AlertDialogController
                        .buildAlertNight(alertDialog);
                AlertDialogController
                        .buildAlertScreen(alertDialog);

            }
        });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The caller's dismiss listener runs first. The field is then cleared so
                // tryDimissAlertDialog finds nothing, and an app message is posted with a 250 ms
                // delay.
                if(dismissListener!=null){
                    dismissListener.onDismiss(dialog);
                }
                alertDialog = null;
                APP.sendEmptyMessage(920008, 250L);
            }
        });
        return alertDialog;
    }

    /**
     * Does nothing when no AlertDialog exists or it is not showing.
     */
    public void tryDimissAlertDialog(){
        if(alertDialog!=null && alertDialog.isShowing()){
            alertDialog.dismiss();
        }
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items == null ? null : items.get(position);
        }

        /**
         * Returns the map key for the row, falling back to the position when the row entry is
         * null.
         */
        @Override
        public long getItemId(int position) {
            if (items == null || items.get(position) == null) {
                return position;
            }
            return items.get(position).id.intValue();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call; convertView is not reused.
            View view = LayoutInflater.from(APP.getAppContext()).inflate(
                    R.layout.dialog_list_item, parent, false);
            rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
            final TextView tvContent = (TextView) view
                    .findViewById(R.id.tv_content);

            final SmoothCheckBox scBox = (SmoothCheckBox) view.findViewById(R.id.sc_check);
            View vLine = view.findViewById(R.id.view_line);
            boolean isClikable =  position != unenablePosition;
            Drawable backgroundDrawable = null;
            // The background depends on position. A single row gets the fully rounded shape. With
            // several rows, the first gets the top shape, the last the bottom shape, and the rest
            // the plain one. With 3 rows that is top, plain, bottom. A disabled row overrides all
            // of these.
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

            if (!isClikable) {
                backgroundDrawable = APP.getResources().getDrawable(R.drawable.dialog_list_item_rectangle_normal);
            }
            rootLayout.setBackgroundDrawable(backgroundDrawable);
            tvContent.setText(items.get(position).content);
            // In text-only style the check box is always hidden. In check style only the selected
            // row is forced visible and checked; the others are unchecked.
            switch (style) {
                case STYLE_TEXT_ONLY:
                    scBox.setVisibility(View.GONE);
                    break;
                case STYLE_TEXT_CHECK_VIEW:
                    if (selectedPosition == position) {
                        scBox.setVisibility(View.VISIBLE);
                        scBox.setChecked(true, true);
                    } else {
                        scBox.setChecked(false, true);
                    }
                    break;
            }
            // The separator line is hidden under the last row only.
            if (position == getCount() - 1) {
                vLine.setVisibility(View.INVISIBLE);
            } else {
                vLine.setVisibility(View.VISIBLE);
            }
            // An enabled row is accent-colored when selected and secondary otherwise. The disabled
            // row uses its own color whatever the selection.
            if (isClikable) {
                if (selectedPosition == position) {
                    tvContent.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                } else {
                    tvContent.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
                }
            } else {
                tvContent.setTextColor(APP.getResources()
                        .getColor(R.color.color_ffcbcbcb));
            }
            // The disabled row is made clickable, so the row view consumes the tap and the
            // ListView item click does not fire for it. Enabled rows stay non-clickable, so
            // ListView handles them.
            view.setClickable(isClikable ? false : true);
            return view;
        }

    }

    /**
     * One row: the map key as id and the value as display text.
     */
    private class ItemView {
        private Integer id;
        private String content;

        ItemView(String content) {
            this(0, content);
        }

        ItemView(int id, String content) {
            this.id = id;
            this.content = content;
        }
    }
}
