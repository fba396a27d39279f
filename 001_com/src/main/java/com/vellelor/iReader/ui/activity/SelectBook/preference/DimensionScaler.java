/*
 * Converts sizes from a 360×640 design grid into screen pixels using PrefConfig.screenWidth and
 * screenHeight, and can add either a cached vertical centering offset or the fixed
 * PrefConfig.offset inset. These methods read PrefConfig's screen fields, so
 * PrefConfig.initLayoutMetrics must set them first; until then every scaled size is 0.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

/**
 * 尺寸缩放工具类
 * 基于屏幕分辨率对设计稿尺寸进行等比缩放计算
 */
public class DimensionScaler {

    // 缓存垂直居中偏移量，避免重复计算
    private static float cachedOffset = 0f;

    /**
     * 按比例缩放高度（相对于基准高度640px）
     *
     * @return 缩放后的高度
     */
    public static int scaleHeight(int height) {
        // The float ratio is cast to int, which truncates. For example, on a 1920-px-high screen,
        // 56 → 56/640*1920 = 168.
        return (int) (((float) height / PrefConfig.baseOffsetHeight) * PrefConfig.screenHeight);
    }

    /**
     * 按比例缩放宽度（相对于基准宽度360px）
     *
     * @return 缩放后的宽度
     */
    public static int scaleWidth(float width) {
        return (int) ((width / PrefConfig.baseOffsetWidth) * PrefConfig.screenWidth);
    }

    /**
     * 计算按16:9比例居中时的垂直偏移（取80%，不小于0），再加上 topOffset，结果会被缓存
     *
     * @return 垂直偏移量
     */
    public static float getCenteringOffset() {
        // The value 0 means "not computed yet", so a result that is exactly 0 is recomputed on
        // every call. Once a non-zero value is stored, later changes to the screen size or
        // topOffset are not picked up.
        if (cachedOffset == 0f) {
            float ratio = 1.7777778F;
            // On a 1080×2340 screen: 2340 − 1080*1.7777778 = 420, halved to 210, times 0.8 gives
            // 168, plus topOffset. A screen shorter than that ratio gives a negative value, which
            // is clamped to 0.
            cachedOffset = PrefConfig.screenHeight - PrefConfig.screenWidth * ratio;
            cachedOffset = cachedOffset / 2;
            cachedOffset = cachedOffset * 0.8F;
            if (cachedOffset < 0) {
                cachedOffset = 0;
            }
            cachedOffset += PrefConfig.topOffset;
        }
        return cachedOffset;
    }

    /**
     * 带垂直居中偏移的高度缩放
     * 将高度除以640,乘以屏幕逻辑高度加上居中偏移量
     *
     * @return 缩放并居中后的高度
     */
    public static int scaleHeightWithOffset(int height) {
        return (int) (((float) height / PrefConfig.baseOffsetHeight) * PrefConfig.screenHeight
                + getCenteringOffset());
    }

    /**
     * 带固定偏移的宽度缩放
     * 将宽度除以360,乘以屏幕逻辑宽度加上偏移量
     *
     * @return 缩放后的宽度（含偏移）
     */
    public static int scaleWidthWithInset(int width) {
        return (int) (((float) width / PrefConfig.baseOffsetWidth) * PrefConfig.screenWidth
                + PrefConfig.offset);
    }
}
