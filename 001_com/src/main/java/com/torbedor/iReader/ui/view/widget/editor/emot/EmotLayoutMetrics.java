/*
 * Computes pixel sizes, paddings and grid dimensions for the emoticon panel. Base sizes are
 * converted from dp once, when the class loads, and most getters halve them when ZyEditorHelper
 * reports landscape. getRowCount starts from the keyboard height, removes the pack bar, the top
 * area (buy prompt or tab padding) and the bottom indicator area, then divides by the row pitch.
 * getColCount divides the usable screen width by the column pitch. Both add one gap before
 * dividing, so that n items with n-1 gaps between them fit.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.graphics.Paint;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

/**表情布局尺寸常量*/
public class EmotLayoutMetrics {
    public static final int GAP_XS = 5;
    public static final int GAP_S = 10;
    public static final int GAP_M = 12;
    public static final int GAP_L = 16;

	/**
	 * These static finals are computed when the class is first initialized, so APP's context and
	 * resources must be ready before any member of this class is touched.
	 */
	private static final int ICON_SIZE_DP = Util.dipToPixelRounded(APP.getAppContext(), 11);
	private static final int TAB_SIZE_DP = Util.dipToPixelRounded(APP.getAppContext(), 11);
	private static final int AREA_SIZE_DP = Util.dipToPixelRounded(APP.getAppContext(), 11);
	private static final int INDICATOR_RADIUS = APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_indicator_radius);						// 翻页标签点半径
	private static final int INDICATOR_SIZE_DP = Util.dipToPixelRounded(APP.getAppContext(), 13);
	public static final int ITEM_HEIGHT_TEXT = Util.dipToPixelRounded(APP.getAppContext(), 30); 	// type为0时的item高度
	public static final int ITEM_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 7); 		// 表情item间隙
	public static final int TAG_OFFSET = Util.dipToPixelRounded(APP.getAppContext(), 4);
	public static final int TAG_SIZE = Util.dipToPixelRounded(APP.getAppContext(), 12);
	public static final int SIDE_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 20);		// 左右内边距
	public static final int DEFAULT_KEYBOARD_HEIGHT = Util.dipToPixelRounded(APP.getAppContext(), 150); // 固定高度
	public static final int textSideMargin = SIDE_PADDING;		// 文字表情页左右边距
	public static final int imageSideMargin = SIDE_PADDING;		// 图片表情页左右边距
	public static final int textColPadding = ITEM_PADDING;		// 文字表情列间隙
	public static final int textRowPadding = ITEM_PADDING;		// 文字表情行间隙
	public static final int textItemHeight = ITEM_HEIGHT_TEXT;	// 文字表情item高度

	/** 购买提示上下的间距，与getRowCount为购买提示留出的高度一致 */
	public static int getBuyPromptMargin() {
		return getIconSize();
	}

	/** 表情页顶部内边距(无购买提示时)，与getRowCount留出的高度一致 */
	public static int getTopPadding() {
		return getTabSize();
	}

	/** 表情页底部留给翻页标签的高度 */
	public static int getBottomPadding() {
		return getAreaHeight();
	}

	/** 图片表情行间隙与行高之比 */
	public static float getImageRowPaddingRatio() {
		return getItemPaddingRatio();
	}
	
	public static int getIconSize() {
		// Landscape halves with integer division, e.g. 11dp at density 3 gives 33px in portrait
		// and 16px in landscape.
		return ZyEditorHelper.isLandscape() ? ICON_SIZE_DP / 2 : ICON_SIZE_DP;
	}
	
	public static int getTabSize() {
		return ZyEditorHelper.isLandscape() ? TAB_SIZE_DP / 2 : TAB_SIZE_DP;
	}
	
	public static int getAreaHeight() {
		// Landscape halves the area-plus-indicator sum but adds only one radius, while portrait
		// keeps both sizes whole and adds the full diameter.
		return ZyEditorHelper.isLandscape() ? 
				((AREA_SIZE_DP + INDICATOR_SIZE_DP) / 2 + INDICATOR_RADIUS) : 
				(AREA_SIZE_DP + INDICATOR_SIZE_DP + INDICATOR_RADIUS * 2);
	}
	
	public static int getIndicatorSize() {
		return ZyEditorHelper.isLandscape() ? INDICATOR_SIZE_DP / 2 : INDICATOR_SIZE_DP;
	}
	
	/**
	 * 获取表情内边距比例
	 */
	public static float getItemPaddingRatio() {
		// The ratio is multiplied by an image item's height in getRowCount to get the row gap.
		// Small screens use smaller ratios in both orientations.
		return ZyEditorHelper.isLandscape() ?
				(isSmallScreen() ? (float)0.15 : (float)0.3) :
					(isSmallScreen() ? (float)0.2 : (float)0.4);
	}

	private static boolean isSmallScreen() {
		// The threshold is compared with the display height in pixels, not dp.
		return DeviceInfor.DisplayHeight() < 900;
	}
	
	/**
	 * 获取表情行数
	 */
	public static int getRowCount(EmotPackInfo packInfo, boolean isFixedHeight){
		int extra = 0;
		// A pack that needs buying reserves room for the prompt: one icon size above and below it
		// plus one line of 12dp text. This matches getBuyPromptMargin. Other packs reserve only
		// the tab-size top padding.
		if (ZyEditorHelper.isNeedBuy(packInfo)){
			extra = getIconSize() * 2 + EmotLayoutMetrics.measureTextHeight(12);
		} else {
			extra = EmotLayoutMetrics.getTabSize();
		}
		// With a fixed height the fixed constant is used instead of the measured keyboard height
		// from ZyEditorHelper.
		int keyboardHeight = isFixedHeight ? DEFAULT_KEYBOARD_HEIGHT
				: ZyEditorHelper.getKeyboardHeight();
		int height = keyboardHeight -
				APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_packbar_height) -
				extra - EmotLayoutMetrics.getAreaHeight();
		int itemHeight = getItemHeight(packInfo);
		int padding = packInfo.type == 0 ? ITEM_PADDING : (int)(itemHeight * EmotLayoutMetrics.getItemPaddingRatio());
		// Adding one gap lets n rows with n-1 gaps fit. For example, height 300, item 60 and
		// padding 12 give (300+12)/72 = 4 rows, since 4*60+3*12 = 276 fits and five rows would
		// need 348. A too-small height yields zero or a negative count.
		height += padding;
		return height / (itemHeight + padding);
	}
	
	/** 编辑区内容宽度：屏幕宽度减去左右内边距 */
	public static int getContentWidth() {
		return DeviceInfor.DisplayWidth() - SIDE_PADDING * 2;
	}

	public static int getScreenSize() {
	    return ZyEditorHelper.isLandscape() ? DeviceInfor.DisplayHeight() : DeviceInfor.DisplayWidth();
    }
	
	/**
	 * 获取表情列数
	 */
	public static int getColCount(EmotPackInfo packInfo, boolean isInMultiWindowModeAndLandscape){
		// In landscape this takes DisplayHeight instead of DisplayWidth. In landscape multi-window
		// mode only half of it is used.
		int width = getScreenSize();
		if (isInMultiWindowModeAndLandscape) {
			width /= 2;
		}
		// edit_width is divided by 3 in integer dp before conversion, and the column gap is 75% of
		// the item width.
		int itemWidth = Util.dipToPixelRounded(APP.getAppContext(), packInfo.edit_width / 3);
		int padding = (int)(itemWidth * 0.75);
		// This uses the same add-one-gap division as getRowCount. For example, usable 960 (1080
		// minus 60 on each side), item 96 and gap 72 give (960+72)/168 = 6 columns. A zero item
		// width returns 0, which avoids dividing by zero.
		return itemWidth > 0 ?
				(width - SIDE_PADDING * 2 + padding) / (itemWidth + padding) :
					0;
	}
	
	private static int getItemHeight(EmotPackInfo packInfo) {
	    // Text packs (type 0) use a fixed height. Image packs add the name padding and one line of
	    // 10dp text below the image.
	    return packInfo.type == 0 ? ITEM_HEIGHT_TEXT :
			(Util.dipToPixelRounded(APP.getAppContext(), packInfo.edit_height / 3)
			+ APP.getResources().getDimensionPixelSize(R.dimen.zyeditor_emot_name_padding) + EmotLayoutMetrics.measureTextHeight(10));
	}
	
	private static int measureTextHeight(int textSize) {
		Paint p = new Paint();
		p.setTextSize(Util.dipToPixelRounded(APP.getAppContext(), textSize));
		Paint.FontMetrics metrics = p.getFontMetrics();
		// bottom minus top spans the whole font box, including the extra ascent and descent, and
		// 2px of slack is added.
		int height = (int)(metrics.bottom - metrics.top);
		height += 2;
	    return height;
	}
}
