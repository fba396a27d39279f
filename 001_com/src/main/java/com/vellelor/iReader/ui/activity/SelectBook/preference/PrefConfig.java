/*
 * Holds the preference-selection page's shared configuration in static fields: layout sizes
 * derived from the screen, the top-category codes, names and ids, and the sub-tag name arrays. The
 * size fields and expandOffsetsX/Y stay 0 or null until initLayoutMetrics runs, so that call must
 * come before DimensionScaler or ViewAnimHelper reads them. The top-level arrays are parallel:
 * index i of topCategoryCodes, topCategoryNames, topCategoryIds and subTagLists all describe the
 * same category.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 偏好选择页面配置类
 * 包含界面尺寸、分类数据、弹出位置等常量配置
 */
public class PrefConfig {

    // 动画相关尺寸
    public static int titleHeight;      // 标题高度
    public static int itemWidth;        // 标准项宽度
    public static int doubleItemWidth;  // 双倍项宽度
    public static int smallItemSize;    // 小图标尺寸
    public static int wideItemWidth;    // 宽项宽度
    public static int smallPadding;     // 小内边距
    public static int doublePadding;    // 双倍内边距
    public static int itemHeight;       // 标准项高度
    public static int largeItemHeight;  // 大图标高度
    public static int tinyGap;          // 微间隙
    public static int lineHeight;       // 行高
    public static int topOffset;        // 顶部偏移
    public static int bottomGap;        // 底部间隙

    // 展开动画半径
    public static float orbitRadius;
    public static float orbitRadiusY;
    public static float diagonalOffset;
    public static int extendedDisplayWidth;

    // 屏幕实际尺寸
    public static float screenWidth;
    public static float screenHeight;

    // 展开时8个方向子项的X偏移
    public static float[] expandOffsetsX;
    // 展开时8个方向子项的Y偏移
    public static float[] expandOffsetsY;

    // 缩放比例常量
    public static final float SCALE_ONE = 1.0F;
    public static final float SCALE_SMALL = 0.9F;
    public static final float SCALE_MIN = 0.6F;

    // 设计基准尺寸（用于DimensionScaler缩放计算）
    public static final float baseOffsetWidth = 360F;
    public static final float baseOffsetHeight = 640F;

    /**
     * This value is fixed once, when the class loads, from Util.dipToPixelRounded(50), and it does
     * not follow later screen changes. DimensionScaler.scaleWidthWithInset adds it to its result.
     */
    public static final int offset = Util.dipToPixelRounded(50);

    /**
     * 一级分类code
     * 1男频 2女频 4出版 8漫画 16音频
     */
    public static final int[] topCategoryCodes = {8, 4, 1, 16, 2};

    /**
     * 一级分类名称（与 topCategoryCodes 顺序一致）
     */
    public static final String[] topCategoryNames = {"漫画", "出版", "男频", "音频", "女频"};

    /**
     * 一级分类ID
     */
    public static final int[] topCategoryIds = {436, 78, 1, 5, 3};

    public static final int[] everyChoice = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * 男频分类
     */
    public static final String[] thirdSubTagNames = {"都市", "玄幻仙侠", "悬疑", "历史军事", "科幻", "校园", "游戏竞技", "武侠奇幻"};
    public static final int[] thirdChoice = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * 漫画分类
     */
    public static final String[] firstSubTagNames = {"恋爱物语", "热血冒险", "玄幻魔幻", "小说改编", "搞笑日常", "青春校园", "悬疑猎奇", "儿童漫画"};
    public static final int[] firstChoice = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21};

    /**
     * 女频分类
     */
    public static final String[] fourthSubTagNames = {"现代言情", "古代言情", "惊悚/恐怖", "幻想言情", "青春校园", "推理悬疑", "轻小说", "同人作品"};
    public static final int[] fourthChoice = {1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * 出版分类
     */
    public static final String[] secondSubTagNames = {"小说传记", "青春励志", "文学社科", "少儿亲子", "历史名著", "国学养生", "考试教辅",
            "哲学心理", "两性孕产", "经济管理", "休闲美食", "外文", "医学", "理财", "计算机", "健身时尚", "艺术", "政治军事", "宗教", "科普", "旅游"};
    public static final int[] secondChoice = {1, 2, 3, 4, 5, 6, 7, 8};


    /**
     * 音频分类
     */
    public static final String[] fifthSubTagNames = {"言情小说", "文学社科", "悬疑推理", "穿越武侠", "都市玄幻", "亲子儿童", "官场商战", "历史军事"};

    /**
     * 各一级分类对应的二级标签名数组，下标与 topCategoryNames 一致
     */
    public static ArrayList subTagLists = new ArrayList();

    static {
        //index按topCategoryCodes的顺序
        subTagLists.add(firstSubTagNames);
        // The list is raw, and each entry is a String[] that callers cast back. Because the add
        // order matches topCategoryNames, PrefUtils.restoreSelectedFromJson can fetch a category's
        // tags with the same index it uses for the name.
        subTagLists.add(secondSubTagNames);
        subTagLists.add(thirdSubTagNames);
        subTagLists.add(fifthSubTagNames);
        subTagLists.add(fourthSubTagNames);
    }

    /**
     * 初始化动画配置数据
     */
    public static void initLayoutMetrics() {
        // The screen size must be stored first, because every DimensionScaler call below divides
        // by the design base size and multiplies by these fields.
        screenHeight = DeviceInfor.DisplayHeight();
        screenWidth = DeviceInfor.DisplayWidth();

        extendedDisplayWidth = DeviceInfor.DisplayWidth() + Util.dipToPixelRounded(100);
        // topOffset must be set before anything calls DimensionScaler.getCenteringOffset. That
        // method adds topOffset and caches the sum, so an earlier call would freeze a value
        // without it.
        topOffset = DimensionScaler.scaleHeight(56);
        itemWidth = DimensionScaler.scaleWidth(100);
        // Shifting left by one doubles the width, so doubleItemWidth and wideItemWidth both end up
        // equal to 2 × itemWidth.
        doubleItemWidth = itemWidth << 1;
        smallItemSize = DimensionScaler.scaleWidth(60);
        wideItemWidth = itemWidth << 1;
        smallPadding = DimensionScaler.scaleWidth(40);
        doublePadding = smallPadding << 1;

        // These heights are scaled with scaleWidth, so they follow the screen width rather than
        // its height. On a 1080-px-wide screen, itemHeight = 98/360*1080 = 294.
        titleHeight = DimensionScaler.scaleWidth(86);
        itemHeight = DimensionScaler.scaleWidth(98);
        largeItemHeight = DimensionScaler.scaleWidth(268);
        tinyGap = DimensionScaler.scaleWidth(7);
        lineHeight = DimensionScaler.scaleWidth(44);
        bottomGap = DimensionScaler.scaleWidth(35);

        // On a 1080×1920 screen: smallItemSize = 180, scaleHeight(10) = 30 and smallPadding = 120,
        // so orbitRadius = 270 and diagonalOffset ≈ 210.3.
        orbitRadius = smallItemSize - DimensionScaler.scaleHeight(10) + smallPadding;
        orbitRadiusY = orbitRadius;
        diagonalOffset = orbitRadius * 0.77894735F;

        // Index i of expandOffsetsX pairs with index i of expandOffsetsY. In order, the pairs are
        // (0,r), (d,d), (r,0), (d,−d), (0,−r), (−d,−d), (−r,0), (−d,d), where r is orbitRadius and
        // d is diagonalOffset. ViewAnimHelper reads them by item index, so an expand container can
        // have at most 8 items.
        expandOffsetsX = new float[]{
                0,
                diagonalOffset,
                orbitRadiusY,
                diagonalOffset,
                0,
                -diagonalOffset,
                -orbitRadiusY,
                -diagonalOffset
        };

        expandOffsetsY = new float[]{
                orbitRadius,
                diagonalOffset,
                0,
                -diagonalOffset,
                -orbitRadius,
                -diagonalOffset,
                0,
                diagonalOffset
        };
    }
}
