/*
 * Per-screen reporting helpers. Each method fixes the page_type, page_name or cli_res_type that
 * identify one screen or action, adds the caller's values, and sends the resulting EventMapData
 * through Util.showEvent or Util.clickEvent. showEvent and clickEvent are the generic path: they
 * send a flat five-key map to BEvent, as BehaviorEventHelper does. Nothing is shared between
 * calls, and any field a method does not set stays null.
 */
package com.torbedor.iReader.Platform.Collection.behavior;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.sign.SignData;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * @Description: 页面、模块、资源数据统计
 */
public class PageEventReporter {
    //通用曝光
    public static void showEvent(String page_type, String page_name, String page_key, String
            cli_res_type, String cli_res_id) {
        // All five keys are put even when a value is null.
        Map<String, String> eventMap = new ArrayMap<>();
        eventMap.put("page_type", page_type);
        eventMap.put("page_name", page_name);
        eventMap.put("page_key", page_key);
        eventMap.put("cli_res_type", cli_res_type);
        eventMap.put("cli_res_id", cli_res_id);
        BEvent.showEvent(eventMap, true,null);
    }

    //通用点击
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

    //阅读页休息提醒曝光
    public static void showRestReminderExpose(String page_name, String page_key) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        // A null or empty page_name becomes "", while page_key is passed on as given, null
        // included.
        eventMapData.page_name = TextUtils.isEmpty(page_name) ? "" : page_name;
        eventMapData.page_key = page_key;
        eventMapData.cli_res_type = "expose";
        // The single block carries only the fixed name; id, type and pos are empty strings, not
        // null.
        ExposeBlock exposeBlock = new ExposeBlock();
        exposeBlock.id = "";
        exposeBlock.name = "休息提醒";
        exposeBlock.type = "";
        exposeBlock.pos = "";
        eventMapData.blocks = new ArrayList<>();
        eventMapData.blocks.add(exposeBlock);
        Util.showEvent(eventMapData);
    }

    //阅读页"知道了"点击
    public static void clickKnowEvent(String page_name, String page_key,
                                                      String ext_type) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = page_name;
        eventMapData.page_key = page_key;
        eventMapData.cli_res_type = "know";
        // The ext map is built even when ext_type is null, so the event then carries a "type" key
        // with a null value.
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type",ext_type);
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }

    //阅读偏好页点击
    public static void clickPreferEntry(String cli_res_type, String ext_entry) {
        EventMapData eventMapData = new EventMapData();
        // No page_key is set here, so it stays null.
        eventMapData.page_type = "read_prefer";
        eventMapData.page_name = "阅读偏好页面";
        eventMapData.cli_res_type = cli_res_type;
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("entry",ext_entry);
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }

    //书架页点击
    public static void clickBookshelfItem(String cli_res_type,String cli_res_id, String
            cli_res_name, String block_type, String block_name, String ext_type) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        eventMapData.page_name = "书架页";
        eventMapData.cli_res_type = cli_res_type;
        eventMapData.cli_res_id = cli_res_id;
        eventMapData.cli_res_name = cli_res_name;
        eventMapData.block_type = block_type;
        eventMapData.block_name = block_name;
        // Unlike clickKnowEvent, ext is left null when ext_type is null or empty, so no "type" key
        // is sent.
        if (!TextUtils.isEmpty(ext_type)) {
            ArrayMap<String, String> ext = new ArrayMap<>();
            ext.put("type",ext_type);
            eventMapData.ext = ext;
        }
        Util.clickEvent(eventMapData);
    }

    //降价提醒点击
    public static void clickReducePriceRemind(String cli_res_type,String cli_res_id, String cli_res_name){
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reduce_price";
        eventMapData.page_name = "降价提醒";
        // Only page, resource type, id and name are set; there is no block and no ext.
        eventMapData.cli_res_type = cli_res_type;
        eventMapData.cli_res_id = cli_res_id;
        eventMapData.cli_res_name = cli_res_name;
        Util.clickEvent(eventMapData);
    }


    //降价提醒tips曝光
    public static void showDigestTipExpose(String page_name, String page_key, SignData.SignTip
            tip) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "digest";
        eventMapData.page_name = TextUtils.isEmpty(page_name) ? "" : page_name;
        eventMapData.page_key = page_key;
        eventMapData.cli_res_type = "expose";
        // A null tip still sends the exposure, just with blocks left null.
        if (tip != null) {
            ExposeBlock exposeBlock = new ExposeBlock();
            // A tip id of "-1" is sent as an empty id; any other id, null included, passes through
            // unchanged, so "12" stays "12".
            exposeBlock.id = TextUtils.equals(tip.tipId, "-1")? "" : tip.tipId;
            exposeBlock.name = "降价提醒";
            exposeBlock.type = "link";
            exposeBlock.pos = "";
            eventMapData.blocks = new ArrayList<>();
            eventMapData.blocks.add(exposeBlock);
        }
        Util.showEvent(eventMapData);
    }

    //书架页曝光
    public static void showBookshelfExpose(String cli_res_id, String cli_res_name) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "bookshelf";
        eventMapData.page_name = "书架页";
        eventMapData.cli_res_type = "expose";
        // The exposed item is recorded in the clicked-resource fields, not as a block.
        eventMapData.cli_res_id = cli_res_id;
        eventMapData.cli_res_name = cli_res_name;
        Util.showEvent(eventMapData);
    }

    //更换封面点击
    public static void clickChangeCover(String cli_res_type, String cli_res_id) {
        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "change_cover";
        eventMapData.page_name = "更换封面";
        eventMapData.cli_res_type = cli_res_type;
        eventMapData.cli_res_id = cli_res_id;
        // The ext type is always "edit", whatever cli_res_type is.
        ArrayMap<String, String> ext = new ArrayMap<>();
        ext.put("type","edit");
        eventMapData.ext = ext;
        Util.clickEvent(eventMapData);
    }
}
