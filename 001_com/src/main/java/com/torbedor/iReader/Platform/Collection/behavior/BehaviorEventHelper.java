/*
 * Static helpers that turn a page, resource and block description into an analytics show or click
 * event. There are two routes. showEvent and clickEvent put five strings into a flat map and hand
 * it to BEvent. The other methods fill an EventMapData object and pass it to Util.showEvent or
 * Util.clickEvent. No state is kept; every call builds its own map or object, and any field a
 * method does not set stays null.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

public class BehaviorEventHelper {
    public static void showEvent(String page_type, String page_name, String page_key, String
            cli_res_type, String cli_res_id) {
        // ArrayMap accepts null values, so a null argument is stored under its key rather than
        // dropped, and every event carries all five keys.
        Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("page_type", page_type);
        eventMap.put("page_name", page_name);
        eventMap.put("page_key", page_key);
        eventMap.put("cli_res_type", cli_res_type);
        eventMap.put("cli_res_id", cli_res_id);
        BEvent.showEvent(eventMap, true,null);
    }

    public static void clickEvent(String page_type, String page_name, String page_key, String
            cli_res_type, String cli_res_id) {
        Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("page_type", page_type);
        eventMap.put("page_name", page_name);
        eventMap.put("page_key", page_key);
        eventMap.put("cli_res_type", cli_res_type);
        eventMap.put("cli_res_id", cli_res_id);
        BEvent.clickEvent(eventMap, true,null);
    }

    /**
     * Exposure of a reading-page window: page_type is fixed to "reading" and cli_res_type to
     * "expose". One block of type "window" is attached, with a fixed name and an empty id and pos.
     */
    public static void showWindowExpose(String page_name, String page_key, String page) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = page_name;
        eventMapData.page_key = page_key;
        eventMapData.cli_res_type = "expose";
        ExposeBlock exposeBlock = new ExposeBlock();
        exposeBlock.id = "";
        exposeBlock.name = "设置弹窗";
        exposeBlock.type = "window";
        exposeBlock.pos = "";
        eventMapData.blocks = new ArrayList<>();
        eventMapData.blocks.add(exposeBlock);
        // The caller's page value goes into ext under the key "page", not into a top-level field.
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("page", page);
        eventMapData.ext = ext;
        Util.showEvent(eventMapData);
    }

    public static void clickBlock(String page_type, String page_name, String page_key, String
            cli_res_type, String cli_res_name, String block_type,
                                    String block_name, ExposeBlock exposeBlock) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = page_type;
        eventMapData.page_name = page_name;
        eventMapData.page_key = page_key;
        eventMapData.cli_res_type = cli_res_type;
        eventMapData.cli_res_name = cli_res_name;
        eventMapData.block_type = block_type;
        eventMapData.block_name = block_name;
        // Without a block, blocks stays null rather than becoming an empty list; with one, it
        // becomes a one-element list.
        if (exposeBlock != null){
            eventMapData.blocks = new ArrayList<>();
            eventMapData.blocks.add(exposeBlock);
        }
        Util.clickEvent(eventMapData);
    }

    public static void clickBlockWithExt(String page_type, String page_name, String page_key, String
            cli_res_type, String cli_res_name, String block_type,
                                  String block_name, ExposeBlock exposeBlock, Object ext) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = page_type;
        eventMapData.page_name = page_name;
        eventMapData.page_key = page_key;
        eventMapData.cli_res_type = cli_res_type;
        eventMapData.cli_res_name = cli_res_name;
        eventMapData.block_type = block_type;
        eventMapData.block_name = block_name;
        if (exposeBlock != null){
            eventMapData.blocks = new ArrayList<>();
            eventMapData.blocks.add(exposeBlock);
        }
        // Same as clickBlock, plus an optional ext of any type; a null ext leaves the field null.
        if (ext != null) {
            eventMapData.ext = ext;
        }
        Util.clickEvent(eventMapData);
    }
}
