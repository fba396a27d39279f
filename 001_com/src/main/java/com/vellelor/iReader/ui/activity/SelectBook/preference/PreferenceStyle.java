/*
 * Keeps static lookup tables, keyed by the category ids 1, 2, 4, 8 and 16, for the colors, icon
 * drawables and screen positions used to draw each preference category. init fills every table,
 * converting design values to pixels through DimensionScaler and Util.dipToPixelRounded. It must
 * run before any getter, since the int getters unbox a missing entry and throw
 * NullPointerException. The open origins are derived from the icon positions inside init, so those
 * two steps must keep their order. The array and list getters hand back the stored objects
 * themselves, so a caller that writes into one changes it for every later reader.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class PreferenceStyle {

    /**
     * Every Integer-valued map holds Android resource ids, one color or drawable per category id.
     */
    private static HashMap<Integer, Integer> categoryColors = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> categoryIcons = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> categorySelectedIcons = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> categoryRefreshIcons = new HashMap<Integer, Integer>();
    /**
     * Filled from categoryIconPositions by computeOpenPosition rather than from literal values.
     */
    private static HashMap<Integer, int[]> categoryOpenOrigins = new HashMap<Integer, int[]>();
    //选项最初位置
    private static HashMap<Integer, int[]> categoryIconPositions = new HashMap<Integer, int[]>();
    /**
     * Each value is a two-element array: index 0 is scaled with scaleWidthWithInset and index 1
     * with scaleHeightWithOffset. categoryIconPositions and the inner maps of
     * openCategoryPositions use the same layout.
     */
    private static HashMap<Integer, int[]> categoryLayoutOffsets = new HashMap<Integer, int[]>();
    /**
     * Four width-scaled values per category.
     */
    private static HashMap<Integer, int[]> categoryLabelMargins = new HashMap<Integer, int[]>();
    private static HashMap<Integer, Integer> categoryOpenIcons = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> categoryDefaultIcons = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> categorySelectIcons = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> categoryAddIcons = new HashMap<Integer, Integer>();
    private static HashMap<Integer, Integer> categoryBgColors = new HashMap<Integer, Integer>();
    //点击展开时，展开选项的位置
    private static HashMap<Integer, HashMap<Integer, int[]>> openCategoryPositions = new HashMap<Integer, HashMap<Integer, int[]>>();

    /**
     * Each category has a list of two five-element pixel arrays whose first element is always 0.
     */
    private static HashMap<Integer, ArrayList<int[]>> categoryFloatPadding = new HashMap<Integer, ArrayList<int[]>>();

    /**
     * Calling init again recomputes every value and replaces each entry under the same key, so the
     * tables keep exactly the five category ids.
     */
    public static void init() {
        // Colors and background colors use the same five ids as every icon map below; a new
        // category must be added to each block, or its getter throws NullPointerException.
        categoryColors.put(1, R.color.color_7BBBFC);
        categoryColors.put(2, R.color.color_FC7786);
        categoryColors.put(4, R.color.color_71E1D0);
        categoryColors.put(8, R.color.color_FFBF07);
        categoryColors.put(16, R.color.color_BC81F2);

        categoryBgColors.put(1, R.color.color_A5DDFF);
        categoryBgColors.put(2, R.color.color_FDCFD7);
        categoryBgColors.put(4, R.color.color_A0D6E7);
        categoryBgColors.put(8, R.color.color_FDDB86);
        categoryBgColors.put(16, R.color.color_E4D2F8);

        // Seven drawable maps follow, one per icon state, each with the same five keys.
        categoryIcons.put(1, R.drawable.prefere_boy_2nd);
        categoryIcons.put(2, R.drawable.prefere_girl_2nd);
        categoryIcons.put(4, R.drawable.prefere_publish_2nd);
        categoryIcons.put(8, R.drawable.prefere_cartoon_2nd);
        categoryIcons.put(16, R.drawable.prefere_media_2nd);

        categorySelectedIcons.put(1, R.drawable.prefere_boy_2nd_selected);
        categorySelectedIcons.put(2, R.drawable.prefere_girl_2nd_selected);
        categorySelectedIcons.put(4, R.drawable.prefere_publish_2nd_selected);
        categorySelectedIcons.put(8, R.drawable.prefere_cartoon_2nd_selected);
        categorySelectedIcons.put(16, R.drawable.prefere_media_2nd_selected);

        categoryRefreshIcons.put(1, R.drawable.prefere_boy_refresh);
        categoryRefreshIcons.put(2, R.drawable.prefere_girl_refresh);
        categoryRefreshIcons.put(4, R.drawable.prefere_publish_refresh);
        categoryRefreshIcons.put(8, R.drawable.prefere_cartoon_refresh);
        categoryRefreshIcons.put(16, R.drawable.prefere_media_refresh);

        categoryOpenIcons.put(1, R.drawable.prefere_boy_open);
        categoryOpenIcons.put(2, R.drawable.prefere_girl_open);
        categoryOpenIcons.put(4, R.drawable.prefere_publish_open);
        categoryOpenIcons.put(8, R.drawable.prefere_cartoon_open);
        categoryOpenIcons.put(16, R.drawable.prefere_media_open);

        categoryDefaultIcons.put(1, R.drawable.prefere_boy);
        categoryDefaultIcons.put(2, R.drawable.prefere_girl);
        categoryDefaultIcons.put(4, R.drawable.prefere_publish);
        categoryDefaultIcons.put(8, R.drawable.prefere_cartoon);
        categoryDefaultIcons.put(16, R.drawable.prefere_media);

        categoryAddIcons.put(1, R.drawable.prefere_boy_add);
        categoryAddIcons.put(2, R.drawable.prefere_girl_add);
        categoryAddIcons.put(4, R.drawable.prefere_publish_add);
        categoryAddIcons.put(8, R.drawable.prefere_cartoon_add);
        categoryAddIcons.put(16, R.drawable.prefere_media_add);

        categorySelectIcons.put(1, R.drawable.prefere_boy_select);
        categorySelectIcons.put(2, R.drawable.prefere_girl_select);
        categorySelectIcons.put(4, R.drawable.prefere_publish_select);
        categorySelectIcons.put(8, R.drawable.prefere_cartoon_select);
        categorySelectIcons.put(16, R.drawable.prefere_media_select);

        // These offsets are read only through getLayoutOffset and feed no other table, unlike
        // categoryIconPositions.
        categoryLayoutOffsets.put(8,
                new int[]{DimensionScaler.scaleWidthWithInset(-18), DimensionScaler.scaleHeightWithOffset(10)});
        categoryLayoutOffsets.put(4,
                new int[]{DimensionScaler.scaleWidthWithInset(138), DimensionScaler.scaleHeightWithOffset(-10)});
        categoryLayoutOffsets.put(2,
                new int[]{DimensionScaler.scaleWidthWithInset(98),
                        DimensionScaler.scaleHeightWithOffset(260)});
        categoryLayoutOffsets.put(1,
                new int[]{DimensionScaler.scaleWidthWithInset(-46),
                        DimensionScaler.scaleHeightWithOffset(183)});
        categoryLayoutOffsets.put(16,
                new int[]{DimensionScaler.scaleWidthWithInset(206), DimensionScaler.scaleHeightWithOffset(130)});

        // All four numbers of each entry go through scaleWidth, so they scale with screen width
        // alone.
        categoryLabelMargins
                .put(8, new int[]{DimensionScaler.scaleWidth(139.0F), DimensionScaler.scaleWidth(142.0F), DimensionScaler.scaleWidth(132.0F), DimensionScaler.scaleWidth(150.0F)});
        categoryLabelMargins.put(4, new int[]{
                DimensionScaler.scaleWidth(142.0F), DimensionScaler.scaleWidth(148.0F), DimensionScaler.scaleWidth(128.0F), DimensionScaler.scaleWidth(135.0F)});
        categoryLabelMargins.put(2, new int[]{
                DimensionScaler.scaleWidth(133.0F), DimensionScaler.scaleWidth(142.0F), DimensionScaler.scaleWidth(143.0F), DimensionScaler.scaleWidth(150.0F)});
        categoryLabelMargins.put(1, new int[]{
                DimensionScaler.scaleWidth(133.0F), DimensionScaler.scaleWidth(142.0F), DimensionScaler.scaleWidth(146.0F), DimensionScaler.scaleWidth(130.0F)});
        categoryLabelMargins.put(16, new int[]{
                DimensionScaler.scaleWidth(136.0F), DimensionScaler.scaleWidth(146.0F), DimensionScaler.scaleWidth(143.0F), DimensionScaler.scaleWidth(143.0F)});


        // These base positions feed computeOpenPosition, so this block must stay ahead of the
        // categoryOpenOrigins block. Category 8 sits at the scaled origin (0, 0).
        categoryIconPositions.put(8,
                new int[]{DimensionScaler.scaleWidthWithInset(0), DimensionScaler.scaleHeightWithOffset(0)});
        categoryIconPositions.put(4,
                new int[]{DimensionScaler.scaleWidthWithInset(112), DimensionScaler.scaleHeightWithOffset(-4)});
        categoryIconPositions.put(2,
                new int[]{DimensionScaler.scaleWidthWithInset(91), DimensionScaler.scaleHeightWithOffset(170)});
        categoryIconPositions.put(1,
                new int[]{DimensionScaler.scaleWidthWithInset(0), DimensionScaler.scaleHeightWithOffset(160)});
        categoryIconPositions.put(16,
                new int[]{DimensionScaler.scaleWidthWithInset(110), DimensionScaler.scaleHeightWithOffset(135)});

        //分类选项展开时的位置
        //Cartoon
        HashMap<Integer, int[]> mOpenCartoon = new HashMap<Integer, int[]>();
        // Each inner map holds positions for the four other categories and never a key for the
        // category being opened, so getOpenCategoryPosition(8, 8) returns null rather than an
        // array.
        mOpenCartoon.put(4,
                new int[]{DimensionScaler.scaleWidthWithInset(245), DimensionScaler.scaleHeightWithOffset(-14)});
        mOpenCartoon.put(2,
                new int[]{DimensionScaler.scaleWidthWithInset(103), DimensionScaler.scaleHeightWithOffset(260)});
        mOpenCartoon.put(1,
                new int[]{DimensionScaler.scaleWidthWithInset(-46), DimensionScaler.scaleHeightWithOffset(235)});
        mOpenCartoon.put(16,
                new int[]{DimensionScaler.scaleWidthWithInset(216), DimensionScaler.scaleHeightWithOffset(172)});

        //Publish
        HashMap<Integer, int[]> mOpenPublish = new HashMap<Integer, int[]>();
        mOpenPublish.put(8,
                new int[]{DimensionScaler.scaleWidthWithInset(-59), DimensionScaler.scaleHeightWithOffset(5)});
        mOpenPublish.put(2,
                new int[]{DimensionScaler.scaleWidthWithInset(82), DimensionScaler.scaleHeightWithOffset(265)});
        mOpenPublish.put(1,
                new int[]{DimensionScaler.scaleWidthWithInset(-43), DimensionScaler.scaleHeightWithOffset(167)});
        mOpenPublish.put(16,
                new int[]{DimensionScaler.scaleWidthWithInset(246), DimensionScaler.scaleHeightWithOffset(242)});

        //BOY
        HashMap<Integer, int[]> mOpenBoy = new HashMap<Integer, int[]>();
        mOpenBoy.put(8,
                new int[]{DimensionScaler.scaleWidthWithInset(-15), DimensionScaler.scaleHeightWithOffset(-4)});
        mOpenBoy.put(2,
                new int[]{DimensionScaler.scaleWidthWithInset(216), DimensionScaler.scaleHeightWithOffset(310)});
        mOpenBoy.put(4,
                new int[]{DimensionScaler.scaleWidthWithInset(151), DimensionScaler.scaleHeightWithOffset(-4)});
        mOpenBoy.put(16,
                new int[]{DimensionScaler.scaleWidthWithInset(241), DimensionScaler.scaleHeightWithOffset(131)});

        //MEDIA
        HashMap<Integer, int[]> mOpenMedia = new HashMap<Integer, int[]>();
        mOpenMedia.put(8,
                new int[]{DimensionScaler.scaleWidthWithInset(-53), DimensionScaler.scaleHeightWithOffset(8)});
        mOpenMedia.put(2,
                new int[]{DimensionScaler.scaleWidthWithInset(0), DimensionScaler.scaleHeightWithOffset(325)});
        mOpenMedia.put(1,
                new int[]{DimensionScaler.scaleWidthWithInset(-61), DimensionScaler.scaleHeightWithOffset(171)});
        mOpenMedia.put(4,
                new int[]{DimensionScaler.scaleWidthWithInset(107), DimensionScaler.scaleHeightWithOffset(-30)});

        //GIRL
        HashMap<Integer, int[]> mOpenGirl = new HashMap<Integer, int[]>();
        mOpenGirl.put(4,
                new int[]{DimensionScaler.scaleWidthWithInset(53), DimensionScaler.scaleHeightWithOffset(-8)});
        mOpenGirl.put(8,
                new int[]{DimensionScaler.scaleWidthWithInset(-53), DimensionScaler.scaleHeightWithOffset(121)});
        mOpenGirl.put(1,
                new int[]{DimensionScaler.scaleWidthWithInset(-53), DimensionScaler.scaleHeightWithOffset(316)});
        mOpenGirl.put(16,
                new int[]{DimensionScaler.scaleWidthWithInset(225), DimensionScaler.scaleHeightWithOffset(4)});

        // The outer key is the category being opened; an id missing here makes
        // getOpenCategoryPosition throw NullPointerException on the inner lookup.
        openCategoryPositions.put(8, mOpenCartoon);
        openCategoryPositions.put(4, mOpenPublish);
        openCategoryPositions.put(1, mOpenBoy);
        openCategoryPositions.put(16, mOpenMedia);
        openCategoryPositions.put(2, mOpenGirl);

        // Each origin is computed from the icon position registered above for the same id; running
        // this before that block would fail on a null array.
        categoryOpenOrigins.put(8,
                computeOpenPosition(8));
        categoryOpenOrigins.put(4,
                computeOpenPosition(4));
        categoryOpenOrigins.put(2,
                computeOpenPosition(2));
        categoryOpenOrigins.put(1,
                computeOpenPosition(1));
        categoryOpenOrigins.put(16,
                computeOpenPosition(16));

        // Lengths are dips converted with rounding; a negated call, as in floatBoy and floatGirl,
        // stores a negative pixel value.
        ArrayList<int[]> floatCartoon = new ArrayList<int[]>();
        floatCartoon.add(new int[]{0, Util.dipToPixelRounded(6), Util.dipToPixelRounded(15), 0, 0});
        floatCartoon.add(new int[]{0, Util.dipToPixelRounded(15), 0, Util.dipToPixelRounded(15), 0});
        categoryFloatPadding.put(8, floatCartoon);

        ArrayList<int[]> floatPublish = new ArrayList<int[]>();
        floatPublish.add(
                new int[]{0, Util.dipToPixelRounded(10), Util.dipToPixelRounded(3), Util.dipToPixelRounded(10), 0});
        floatPublish.add(
                new int[]{0, Util.dipToPixelRounded(7), 0, Util.dipToPixelRounded(10), Util.dipToPixelRounded(6)});
        categoryFloatPadding.put(4, floatPublish);

        ArrayList<int[]> floatBoy = new ArrayList<int[]>();
        floatBoy.add(
                new int[]{0, -Util.dipToPixelRounded(5), Util.dipToPixelRounded(10), Util.dipToPixelRounded(15), 0});
        floatBoy.add(
                new int[]{0, Util.dipToPixelRounded(15), Util.dipToPixelRounded(15), Util.dipToPixelRounded(10), 0});
        categoryFloatPadding.put(1, floatBoy);

        ArrayList<int[]> floatMedia = new ArrayList<int[]>();
        floatMedia.add(new int[]{
                0, Util.dipToPixelRounded(6), Util.dipToPixelRounded(12),
                Util.dipToPixelRounded(15), Util.dipToPixelRounded(7)
        });
        floatMedia.add(
                new int[]{0, Util.dipToPixelRounded(4), Util.dipToPixelRounded(7), Util.dipToPixelRounded(15), 0});
        categoryFloatPadding.put(16, floatMedia);

        ArrayList<int[]> floatGirl = new ArrayList<int[]>();
        floatGirl.add(new int[]{0, Util.dipToPixelRounded(8), Util.dipToPixelRounded(15), 0, 0});
        floatGirl.add(new int[]{
                0, -Util.dipToPixelRounded(15), Util.dipToPixelRounded(0), Util.dipToPixelRounded(8), 0
        });

        categoryFloatPadding.put(2, floatGirl);
    }

    /**
     * Like every int getter here, this unboxes the map value, so an id other than 1, 2, 4, 8 or
     * 16, or a call before init, throws NullPointerException.
     */
    public static int getColor(int categoryId) {
        return categoryColors.get(categoryId);
    }

    public static int getBgColor(int categoryId) {
        return categoryBgColors.get(categoryId);
    }

    public static int getSelectedIcon(int categoryId) {
        return categorySelectedIcons.get(categoryId);
    }

    public static int getRefreshIcon(int categoryId) {
        return categoryRefreshIcons.get(categoryId);
    }

    /**
     * Returns the drawable from categoryIcons. The drawables that PreferenceManager passes to
     * PreferenceCategory are the ones stored in categoryDefaultIcons.
     */
    public static int getIcon(int categoryId) {
        return categoryIcons.get(categoryId);
    }

    public static int getOpenIcon(int categoryId) {
        return categoryOpenIcons.get(categoryId);
    }

    public static int getDefaultIcon(int categoryId) {
        return categoryDefaultIcons.get(categoryId);
    }

    public static int getSelectIcon(int categoryId) {
        return categorySelectIcons.get(categoryId);
    }

    public static int getAddIcon(int categoryId) {
        return categoryAddIcons.get(categoryId);
    }

    /**
     * Two-level lookup: an unknown openingCategory throws, while an unknown or equal categoryId
     * returns null.
     */
    public static int[] getOpenCategoryPosition(int openingCategory, int categoryId) {
        return openCategoryPositions.get(openingCategory).get(categoryId);
    }

    /**
     * Returns the stored list, or null for an unknown id; changes to it alter the table.
     */
    public static ArrayList<int[]> getFloatPadding(int categoryId) {
        return categoryFloatPadding.get(categoryId);
    }

    /**
     * Returns the stored array, or null for an unknown id; its values are fixed when init runs.
     */
    public static int[] getOpenOrigin(int categoryId) {
        return categoryOpenOrigins.get(categoryId);
    }

    /**
     * Returns PrefConfig.topCategoryCodes unchanged.
     */
    public static int[] getTopCategoryCodes() {
        // Callers receive PrefConfig's own array, so writing into it changes it for every other
        // reader.
        return PrefConfig.topCategoryCodes;
    }

    /**
     * Array getters such as this one return null for an unknown id instead of throwing.
     */
    public static int[] getLayoutOffset(int catId) {
        return categoryLayoutOffsets.get(catId);
    }

    public static int[] getLabelMargins(int catId) {
        return categoryLabelMargins.get(catId);
    }

    public static int[] getIconPosition(int catId) {
        // Returns the base position that computeOpenPosition also reads.
        return categoryIconPositions.get(catId);
    }

    /**
     * 点击展开时的位置
     */
    private static int[] computeOpenPosition(int categoryId) {
        // Shifts the icon position by half of largeItemHeight minus smallItemSize on both axes,
        // using integer division. For example, with largeItemHeight 201, smallItemSize 60 and an
        // icon at (10, 20), 201 / 2 is 100, so the result is (50, 60).
        int[] initXY = getIconPosition(categoryId);
        return new int[]{
                initXY[0] + PrefConfig.largeItemHeight / 2 - PrefConfig.smallItemSize,
                initXY[1] + PrefConfig.largeItemHeight / 2 - PrefConfig.smallItemSize
        };
    }
}
