/*
 * Builds analytics event records for the reader's catalog-and-notes page, keyed by book id, and
 * hands them to the click or show reporter.
 */
package app.reader.util;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;

public class ReadNoteEventTracker {
    public static void sendCatalogClickEvent(String bookId) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "read_note";
        eventMapData.page_name = "阅读页目录想法";
        eventMapData.page_key = bookId;
        // Marks a click on the catalog block with the result type down.
        eventMapData.cli_res_type = "down";
        eventMapData.block_type = "catalog";
        eventMapData.block_name = "目录";

        Util.clickEvent(eventMapData);
    }

    public static void sendTabShowEvent(String bookId, int tabIndex) {
        String blockType;
        String blockName;
        // Tab 0 maps to bookmarks and tab 1 to notes; any other index, including a negative one,
        // is reported as the catalog.
        if (tabIndex == 0) {
            blockType = "mark";
            blockName = "书签";
        } else if (tabIndex == 1) {
            blockType = "note";
            blockName = "想法";
        } else {
            blockType = "catalog";
            blockName = "目录";
        }
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "read_note";
        eventMapData.page_name = "阅读页目录想法";
        eventMapData.page_key = bookId;
        eventMapData.cli_res_type = "show";
        eventMapData.block_type = blockType;
        eventMapData.block_name = blockName;

        Util.showEvent(eventMapData);
    }
}
