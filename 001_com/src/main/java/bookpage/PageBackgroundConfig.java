/*
 * Per-page background configuration. Items list background images, each with a page range string,
 * and buildPageMap expands those ranges into a page-number lookup that getPageBackground reads.
 * Pages count from 1 and are capped at 100 in the map. getColorValue turns the color string into a
 * color int, with white as the fallback.
 */
package bookpage;

import android.graphics.Color;
import android.util.SparseArray;

import java.util.List;

public class PageBackgroundConfig {
    public String color;
    public String id;

    public String name;
    public String url;
    public boolean isVip;
    public boolean isDefault;
    public int type;

    public int version;
    public String category;
    public int pageCount;
    public boolean changeTheme;
    public boolean changePage;

    public List<PageBackgroundItem> items;
    public SparseArray<PageBackgroundItem> pageMap;

    public boolean isTypeOne() {
        return type == 1;
    }

    /**
     * Color.parseColor throws for null or unrecognised text; that exception is caught and white
     * returned, while "#FF0000" gives red.
     */
    public int getColorValue() {
        try {
            return Color.parseColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.WHITE;
    }

    public PageBackgroundItem getPageBackground(int pageIndex) {
        // Returns null before buildPageMap has run, or for a page that no item covers.
        return pageMap != null ? pageMap.get(pageIndex) : null;
    }

    /**
     * The existing map is reused, not cleared, so pages set by an earlier build keep their item
     * unless a later item covers them. Items apply in list order, so where ranges overlap the
     * later item wins: items "1-5" then "3" leave page 3 on the second item.
     */
    public void buildPageMap() {
        if (items == null || items.isEmpty()) {
            return;
        }
        if (pageMap == null) {
            pageMap = new SparseArray<PageBackgroundItem>();
        }

        // This local cap of 100 hides the pageCount field; pages outside 1..100 are dropped.
        int pageCount = 100;
        int itemSize = items.size();
        for (int i = 0; i < itemSize; i++) {
            PageBackgroundItem item = items.get(i);
            String pages = item.pageRange;
            // 未指定页数的项跳过
            if (pages == null || pages.length() == 0) {
                continue;
            }
            // 连续页数 指定为 pageStart1-pageStart2样式
            if (pages.indexOf('-') != -1) {
                // A '-' is checked before ',' and '+', and only the first two pieces are used.
                // Text that isn't a number, as in "1-3,5", throws NumberFormatException out of
                // buildPageMap and leaves the pages added so far in the map.
                String[] sarr = pages.split("-");
                int startIndex = Integer.parseInt(sarr[0].trim());
                int endIndex = Integer.parseInt(sarr[1].trim());
                // E.g. "98-103" stores pages 98, 99 and 100; pages 101 to 103 are over the cap.
                while (startIndex <= endIndex) {
                    if (startIndex > 0 && startIndex <= pageCount) {
                        pageMap.put(startIndex, item);
                    }
                    startIndex++;
                }
            }
            // 2,4,6  指定不连续的页数 单用逗号,分隔
            else if (pages.indexOf(',') != -1) {
                String[] sarr = pages.split(",");
                int len = sarr.length;
                for (int i1 = 0; i1 < len; i1++) {
                    int num = Integer.parseInt(sarr[i1].trim());
                    if (num > 0 && num <= pageCount) {
                        pageMap.put(num, item);
                    }
                }
            }
            // pageStart+ 指定 后续所有页数
            else if (pages.indexOf('+') != -1) {
                // E.g. "97+" fills pages 97 to 100.
                String pageNo = pages.substring(0, pages.indexOf('+'));
                int startIndex = Integer.parseInt(pageNo.trim());
                while (startIndex <= pageCount) {
                    if (startIndex > 0) {
                        pageMap.put(startIndex, item);
                    }
                    startIndex++;
                }
            } else {
                int pageNo = Integer.parseInt(pages.trim());
                if (pageNo > 0 && pageNo <= pageCount) {
                    pageMap.put(pageNo, item);
                }
            }
        }

    }


    /**
     * 背景
     */
    public static class PageBackgroundItem {
        /**
         * url
         */
        public String imageUrl;
        /**
         * md5
         */
        public String imageMd5;
        /**
         * 逗号分隔 . 或者生效的页数范围
         */
        public String pageRange;
        public String portraitImage;
        public String landscapeImage;
    }

}
