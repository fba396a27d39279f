/*
 * A list row that fetches its left icon from a URL and shows it only if the row still wants that
 * image when the load finishes.
 */
package com.torbedor.iReader.ui.view.discover;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.ui.view.widget.ItemLineView;

public class DiscoverItemLineView extends ItemLineView {

    public DiscoverItemLineView(Context context) {
        super(context);
    }

    public DiscoverItemLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setLeftIcon(String url) {
        // A null or empty URL changes nothing, so the previous icon and tag stay in place.
        if (!TextUtils.isEmpty(url)) {
            final String filePath = FileDownloadConfig.getDownloadFullIconPathHashCode(url);
            // The tag records the latest requested cache path. If the row is reused and asked for
            // another URL, responses for the older request no longer match it.
            setTag(R.id.bitmap_str_key, filePath);
            VolleyLoader.getInstance().get(url, filePath, new ImageListener() {
                @Override
                public void onResponse(ImageContainer response, boolean isImmidate) {
                    // Skips bitmaps that BitmapUtil reports as invalid, leaving the current icon
                    // as is.
                    if (BitmapUtil.isInvalid(response.mBitmap)) {
                        return;
                    }

                    // Applies the bitmap only when the response's cache key equals the current
                    // tag, which drops stale responses.
                    if (response.mCacheKey.equals(getTag(R.id.bitmap_str_key))) {
                        setIconDrawable(new BitmapDrawable(response.mBitmap));
                    }
                }

                @Override
                public void onErrorResponse(ErrorVolley error) {

                }
            });
        }
    }
}
