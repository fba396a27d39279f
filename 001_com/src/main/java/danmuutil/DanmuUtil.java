/*
 * Shared pixel sizes of danmu tracks, computed once from dp when the class loads. It also has
 * helpers to shuffle the order in which tracks start, to check whether a time interval has passed,
 * and to load round avatars through VolleyLoader. Several constants repeat one value under a
 * second name.
 */
package danmuutil;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.CircleBitmapDrawable;

import java.util.Random;

/**
 * 弹幕的尺寸(像素)和公用方法
 */
public class DanmuUtil {
    /** 一条弹幕(一条轨道)的高度 */
    public static final int DANMU_HEIGHT = Util.dipToPixelRounded(26);
    /**
     * Both names hold the same value as DANMU_HEIGHT.
     */
    public static final int pathHeight = DANMU_HEIGHT;
    public static final int lineHeight = DANMU_HEIGHT;
    /** 轨道之间的间距 */
    public static final int pathSpacing = Util.dipToPixelRounded(8);
    public static final int lineSpacing = pathSpacing;
    /** 第一条轨道上方的留白 */
    public static final int pathMarginTop = Util.dipToPixelRounded(10);
    public static final int baseHeight = pathMarginTop;
    /** 同一轨道上前后两条弹幕的水平间距 */
    public static final int spacing = Util.dipToPixelRounded(20);

    /**
     * 各轨道的起始延迟倍数: 0..count-1 打乱顺序,轨道不同时出发
     */
    public static int[] createDelayFactors(int count) {
        // Fisher-Yates shuffle: it starts from 0..count-1 and swaps each position i, from the end,
        // with a random j in 0..i, so every order is equally likely; for count 3 a result could be
        // [2,0,1]. A count of 0 gives an empty array, and a negative count throws
        // NegativeArraySizeException.
        int[] factors = new int[count];
        for (int i = 0; i < count; i++) {
            factors[i] = i;
        }
        Random random = new Random();
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int t = factors[i];
            factors[i] = factors[j];
            factors[j] = t;
        }
        return factors;
    }

    /**
     * @return 距time已超过interval毫秒(或time未记录)时为true
     */
    public static boolean isExpired(long time, long interval) {
        // Example: a time 1000 ms before now with interval 500 gives true, and with interval 2000
        // it gives false.
        return time <= 0 || System.currentTimeMillis() - time > interval;
    }

    /**
     * 载入头像到drawable,载入前显示其原有图片
     */
    public static void loadAvatar(final CircleBitmapDrawable drawable, String url) {
        if (drawable == null || TextUtils.isEmpty(url)) {
            return;
        }
        // Image folder plus the MD5 of the URL, so one URL always maps to the same cache key.
        final String cacheKey = PATH.getImageSaveDir() + MD5.getMD5(url);
        VolleyLoader.getInstance().get(url, cacheKey, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                // The bitmap is applied only if it is not recycled and the response key matches
                // (ignoring case), so an answer for another URL never reaches this drawable.
                // Errors are ignored and the drawable keeps its image.
                if (response.mBitmap != null && !response.mBitmap.isRecycled()
                        && cacheKey.equalsIgnoreCase(response.mCacheKey)) {
                    drawable.setBitmap(response.mBitmap);
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {
            }
        });
    }
}
