/*
 * Binds general message rows with an icon, title, publish time, unread red point and an edit-mode
 * checkbox, each row filled from one map of the data list. The holder prepared in initViewHolder
 * is kept in a field that bindView reads, so the base adapter's order of those two calls matters.
 * Icons come from a cache file keyed by the URL hash, or are fetched asynchronously and set only
 * if the view's URL tag still matches. In edit mode the checkbox shows the row's is_selected value
 * and reports clicks by position to the base adapter's listener.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.BitmapUtil;

import java.util.List;
import java.util.Map;

public class CommonMessageAdapter extends BaseMessageAdapter {
    private CommonHolder holder;

    public CommonMessageAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
        super(context, data, resource);
    }

    @Override
    public void initViewHolder(View view) {
        holder = (CommonHolder) view.getTag();
        if (holder == null) {
            holder = new CommonHolder();
            holder.iconView = (ImageView) view.findViewById(R.id.common_icon);
            holder.titleView = (TextView) view.findViewById(R.id.common_title);
            holder.timeView = (TextView) view.findViewById(R.id.common_time);
            holder.redPoint = (ImageView) view.findViewById(R.id.remind_red_point);
            holder.checkBox = (CheckBox) view.findViewById(R.id.message_checkbox);
            view.setTag(holder);
        }
        // Resets visibility and checkbox state for a reused view, since hideIfBlank only hides and
        // edit mode may have changed since the view was last bound.
        holder.titleView.setVisibility(View.VISIBLE);
        holder.timeView.setVisibility(View.VISIBLE);
        holder.redPoint.setVisibility(View.GONE);
        holder.checkBox.setChecked(false);
        holder.checkBox.setVisibility(View.GONE);
    }

    @Override
    public void bindView(final int position, View view) {
        Map<String, ?> dataSet = getData().get(position);

        String title = (String) dataSet.get("title");
        String content = (String) dataSet.get("content");
        String time = (String) dataSet.get("publish_time");
        // Each map must hold a non-null icon string, because its hashCode forms the cache path
        // below; is_read must be an Integer for the unboxing cast.
        String iconUrl = (String) dataSet.get("icon");
        int isRead = (int) dataSet.get("is_read");

        // Final local copy so the asynchronous callback keeps this row's holder after the field
        // points at another row.
        final CommonHolder binder = holder;

        binder.titleView.setText(title);
        binder.timeView.setText(time);
        // The URL tag lets the callback tell whether this view has since been rebound to a
        // different icon.
        binder.iconView.setTag(iconUrl);

        String iconPath = PATH.getCacheDir() + iconUrl.hashCode();
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(iconPath);
        if (!BitmapUtil.isInvalid(bitmap)) {
            Log.d("TAG", "使用缓存图片");
            binder.iconView.setImageBitmap(bitmap);
        } else {

            Log.d("TAG", "获取网络图片");
            binder.iconView.setImageDrawable(null);
            VolleyLoader.getInstance().get(iconUrl, iconPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                    Log.d("TAG", "获取图片失败");
                }



                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    String tagUrl = (String) binder.iconView.getTag();

                    if (BitmapUtil.isInvalid(response.mBitmap))
                        return;

                    // Only a matching tag gets the bitmap, so a recycled view keeps the icon of
                    // the row it now shows.
                    if (response.getRequestUrl().equals(tagUrl))
                        binder.iconView.setImageBitmap(response.mBitmap);
                }
            });

        }

        if (isRead == 1) {
            // Read rows drop the red point entirely with GONE and use the tertiary title colour;
            // unread rows show it with the primary colour.
            holder.redPoint.setVisibility(View.GONE);
            holder.titleView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            holder.redPoint.setVisibility(View.VISIBLE);
            holder.titleView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }

        hideIfBlank(binder.timeView);
        hideIfBlank(binder.titleView);

        if (isEditMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // A missing is_selected counts as unchecked; a present value must be a Boolean.
            Object selectstatus = dataSet.get("is_selected");
            boolean status = false;
            if (selectstatus != null)
                status = (boolean) selectstatus;
            holder.checkBox.setChecked(status);
            // Clicks report the position captured at bind time; this code does not write
            // is_selected back into the map.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onItemChecked(position);
                }
            });

        } else {
            holder.checkBox.setChecked(false);
            holder.checkBox.setVisibility(View.GONE);
            // Removing the click listener keeps a reused row from reporting the position it was
            // last bound to.
            holder.checkBox.setOnClickListener(null);
        }
    }

    private class CommonHolder {
        private ImageView iconView;
        private TextView titleView;
        private TextView timeView;
        private ImageView redPoint;
        private CheckBox checkBox;
    }
}
