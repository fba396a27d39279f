/*
 * Binds banner-style message rows: each row shows a title, publish time, banner image and unread
 * red point taken from one map in the data list. The base adapter calls initViewHolder and then
 * bindView on the same view, and bindView reads the holder that initViewHolder left in a field, so
 * that order must hold. A banner comes from a cache file keyed by its URL's hash, or is fetched
 * asynchronously and set only if the image view still carries the same URL tag.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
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

public class BannerMessageAdapter extends BaseMessageAdapter {
    /**
     * Holder of the row being bound; every initViewHolder call replaces it, so it belongs to the
     * current row only until the next one is prepared.
     */
    private BannerHolder holder;

    public BannerMessageAdapter(Context context, List<? extends Map<String, ?>> data, int resource) {
        super(context, data, resource);
    }

    @Override
    public void initViewHolder(View view) {
        holder = (BannerHolder) view.getTag();
        if (holder == null) {
            holder = new BannerHolder();
            holder.bannerIcon = (ImageView) view.findViewById(R.id.message_banner);
            holder.titleView = (TextView) view.findViewById(R.id.common_title);
            holder.timeView = (TextView) view.findViewById(R.id.common_time);
            holder.redPoint = (ImageView) view.findViewById(R.id.remind_red_point);
            view.setTag(holder);
        }
        // Reset on every bind because hideIfBlank only ever hides and the read state changes
        // colours, so a reused view would otherwise keep the last row's state.
        holder.titleView.setVisibility(View.VISIBLE);
        holder.timeView.setVisibility(View.VISIBLE);
        holder.titleView.setTextColor(0xff333333);
        holder.redPoint.setVisibility(View.GONE);
    }

    @Override
    public void bindView(int position, View view) {
        Map<String, ?> dataSet = getData().get(position);
        String title = (String) dataSet.get("title");
        String time = (String) dataSet.get("publish_time");
        // The cast unboxes the value, so each map must hold an Integer under is_read.
        int isRead = (int) dataSet.get("is_read");

        String bannerUrl = "";
        if (dataSet.get("banner_url") != null)
            bannerUrl = (String) dataSet.get("banner_url");


        // Final local copy so the asynchronous callback keeps this row's holder after the field
        // moves on to another row.
        final BannerHolder binder = holder;

        binder.titleView.setText(title);
        binder.timeView.setText(time);
        binder.bannerIcon.setTag(bannerUrl);

        // The cache path is the cache directory plus the URL's String.hashCode, so equal URLs
        // share one file; a missing banner_url still yields a path from the empty string.
        String iconPath = PATH.getCacheDir() + bannerUrl.hashCode();
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(iconPath);
        if (!BitmapUtil.isInvalid(bitmap)) {
            binder.bannerIcon.setImageBitmap(bitmap);
        } else {
            binder.bannerIcon.setImageDrawable(null);
            VolleyLoader.getInstance().get(bannerUrl, iconPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                    Log.d("TAG", "获取图片失败");
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    String tagUrl = (String) binder.bannerIcon.getTag();
                    if (BitmapUtil.isInvalid(response.mBitmap))
                        return;
                    // A view reused for another row since the request began carries a different
                    // tag and keeps its own image.
                    if (response.getRequestUrl().equals(tagUrl))
                        binder.bannerIcon.setImageBitmap(response.mBitmap);
                }
            });
        }

        if (isRead == 1) {
            // Read rows keep the red point's space with INVISIBLE and use the tertiary title
            // colour; unread rows show it with the primary colour.
            holder.redPoint.setVisibility(View.INVISIBLE);
            holder.titleView.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
        } else {
            holder.redPoint.setVisibility(View.VISIBLE);
            holder.titleView.setTextColor(APP.getResources().getColor(R.color.color_common_text_primary));
        }

        hideIfBlank(binder.titleView);
        hideIfBlank(binder.timeView);
    }


    private class BannerHolder {
        private ImageView bannerIcon;
        private TextView titleView;
        private TextView timeView;
        private ImageView redPoint;
    }
}
