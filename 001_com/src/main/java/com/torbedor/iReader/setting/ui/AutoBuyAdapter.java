/*
 * Shows a list of books from a JSON array as rows, each with a title and a switch for automatic
 * ordering. A row's switch starts from FeeManager.isAutoOrderBook for that row's BookId. Flipping
 * it sends the new state to FeeManager's database update, then to ReadAutoOrderManager, then
 * resets FeeManager's auto-order id. Rows are recycled through a ViewHolder kept in the view's
 * tag. One listener is shared by all switches, and it learns which book was flipped from the
 * switch's own tag.
 */
package com.torbedor.iReader.setting.ui;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.read.ui.ReadAutoOrderManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoBuyAdapter extends BaseAdapter {
    private Context context;
    private JSONArray books;

    public AutoBuyAdapter(Context context, JSONArray booksJsonArray) {
        this.context = context;
        books = booksJsonArray;
    }

    @Override
    public int getCount() {
        // The row count is the array length, so an empty array gives an empty list.
        return books.length();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Rows are identified by their position, as getItem supplies no object.
        return position;
    }

    @Override
    public View getView(int position, View covertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null view means nothing can be reused, so the row is inflated and its child views are
        // cached in the holder once.
        if (covertView == null) {
            viewHolder = new ViewHolder();
            covertView = View.inflate(context, R.layout.auto_buy_item, null);
            viewHolder.switchButton = (SwitchCompat) covertView.findViewById(R.id.switch_button);
            viewHolder.titleView = (TextView) covertView.findViewById(R.id.text_id);
            covertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) covertView.getTag();
        }
        try {
            // A missing or non-object entry throws JSONException and is only logged, so the
            // recycled row keeps whatever it showed before.
            JSONObject jObj = books.getJSONObject(position);
            // optString gives an empty title and optInt gives id 0 when the key is absent, so a
            // malformed entry still renders.
            viewHolder.titleView.setText(jObj.optString("BookName"));
            int bookId = jObj.optInt("BookId");
            viewHolder.switchButton.setChecked(FeeManager.isAutoOrderBook(bookId));
            // The switch's tag carries the boxed book id, so the shared listener can read it back.
            viewHolder.switchButton.setTag(bookId);
            viewHolder.switchButton.setOnCheckedChangeListener(checkListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return covertView;
    }

    private CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Unboxes the Integer stored in the tag by getView.
            int bookId = (Integer) buttonView.getTag();
            FeeManager.updateAutoOrderInDb(bookId, isChecked);
            ReadAutoOrderManager.getInstance().setAutoOrder(bookId, isChecked);
            FeeManager.getInstance().resetAutoOrderId();
        }
    };


    static class ViewHolder {
        SwitchCompat switchButton;
        TextView titleView;
    }
}
