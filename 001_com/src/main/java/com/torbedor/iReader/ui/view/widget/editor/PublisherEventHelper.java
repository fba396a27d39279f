/*
 * Builds analytics records for the publisher page and hands them to Util.showEvent or
 * Util.clickEvent. Every method fills an EventMapData with page type "publisher", the page name
 * and a result type naming the action. Methods that take an entrance code also attach an ext map
 * with a "source" channel from buildExtMap. The font, bold, colour, picture and book methods send
 * no source.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

public class PublisherEventHelper {

    /**
     * Maps the entrance code to a channel. Example: 4 with isIdeaInBook false gives "note_edit",
     * while 4 with true gives "note". Codes 2 and 6 share "reply_post". Any unlisted code keeps
     * "other". A new map is built on each call.
     */
    private static ArrayMap<String, String> buildExtMap(int entrace, boolean isIdeaInBook) {
        String channel = "other";
        switch (entrace) {
            case 4:
                channel = "note";
                if (!isIdeaInBook) {
                    channel += "_edit";
                }
                break;
            case 8:
                channel = "comment";
                break;
            case 7:
                channel = "com_banli";
                break;
            case 3:
                channel = "danmaku";
                break;
            case 2:
            case 6:
                channel = "reply_post";
                break;
            case 1:
                channel = "add_post";
                break;
            case 5:
                channel = "com_audio";
                break;
        }
        ArrayMap<String, String> arrayMap = new ArrayMap<>();
        arrayMap.put("source", channel);
        return arrayMap;
    }

    /**
     * The only method here that reports through showEvent. All the others report clicks.
     */
    public static void trackShow(int entrace, boolean isIdeaInBook) {
        EventMapData mapData = new EventMapData();
        mapData.ext = buildExtMap(entrace, isIdeaInBook);
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "show";
        Util.showEvent(mapData);
    }

    /**
     * Records a tap on the expression control, with the source channel.
     */
    public static void trackExpressionClick(int entrace, boolean isIdeaInBook) {
        EventMapData mapData = new EventMapData();
        mapData.ext = buildExtMap(entrace, isIdeaInBook);
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "expression";
        Util.clickEvent(mapData);
    }

    /**
     * Records a publish tap, with the source channel.
     */
    public static void trackPublishClick(int entrace, boolean isIdeaInBook) {
        EventMapData mapData = new EventMapData();
        mapData.ext = buildExtMap(entrace, isIdeaInBook);
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "publish";
        Util.clickEvent(mapData);
    }

    /**
     * Sends nothing for a null pack. Otherwise it adds the pack name and its id, converted with
     * String.valueOf.
     */
    public static void trackStickerPackClick(int entrace, boolean isIdeaInBook, EmotPackInfo packInfo) {
        if (packInfo != null) {
            EventMapData mapData = new EventMapData();
            mapData.ext = buildExtMap(entrace, isIdeaInBook);
            mapData.page_type = "publisher";
            mapData.page_name = "发布器";
            mapData.cli_res_type = "sticker_package";
            mapData.cli_res_name = packInfo.name;
            mapData.cli_res_id = String.valueOf(packInfo.id);
            Util.clickEvent(mapData);
        }
    }

    /**
     * Same as the pack event, but for a single sticker: a null sticker sends nothing, and its name
     * and id are added.
     */
    public static void trackStickerClick(int entrace, boolean isIdeaInBook, EmotInfo emotInfo) {
        if (emotInfo != null) {
            EventMapData mapData = new EventMapData();
            mapData.ext = buildExtMap(entrace, isIdeaInBook);
            mapData.page_type = "publisher";
            mapData.page_name = "发布器";
            mapData.cli_res_type = "sticker";
            mapData.cli_res_name = emotInfo.name;
            mapData.cli_res_id = String.valueOf(emotInfo.id);
            Util.clickEvent(mapData);
        }
    }

    /**
     * Carries no ext map, so it records no source.
     */
    public static void trackFontClick() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "font";
        Util.clickEvent(mapData);
    }

    public static void trackBoldClick() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "bold";
        Util.clickEvent(mapData);
    }

    public static void trackColorClick() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "color";
        Util.clickEvent(mapData);
    }

    public static void trackAddPicClick() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "add_pic";
        Util.clickEvent(mapData);
    }

    public static void trackAddBookClick() {
        EventMapData mapData = new EventMapData();
        mapData.page_type = "publisher";
        mapData.page_name = "发布器";
        mapData.cli_res_type = "add_bk";
        Util.clickEvent(mapData);
    }
}
