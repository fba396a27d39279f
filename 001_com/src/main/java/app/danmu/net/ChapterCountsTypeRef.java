/*
 * Captures the nested map type so fastjson can parse chapter danmu counts.
 */
package app.danmu.net;

import java.util.HashMap;

class ChapterCountsTypeRef extends DanmuApi.TypeRef<HashMap<Integer, HashMap<Integer, Integer>>> {

    ChapterCountsTypeRef(DanmuApi api) {
        api.super();
    }
}
