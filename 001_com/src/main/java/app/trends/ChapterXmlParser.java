/*
 * Chapters are converted by PluginRely.jsonToArray and then marked free in order.
 */
package app.trends;

import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.voice.entity.MediaChapterItem;

import org.json.JSONException;

import java.util.List;

/**
 * 解析旧版保存的听书章节列表（章节的 JSON 数组），前 freeChapterNum 章标记为免费
 */
public class ChapterXmlParser {

    public static List<MediaChapterItem> parseChapters(String data, int freeChapterNum) throws JSONCodeException, JSONException {
        List<MediaChapterItem> chapters = PluginRely.jsonToArray(data, MediaChapterItem.class);
        // A null list is returned as is; freeChapterNum 3 with five chapters frees indexes 0 to 2,
        // and 0 or less frees none.
        for (int i = 0; chapters != null && i < chapters.size() && i < freeChapterNum; i++) {
            chapters.get(i).mIsFree = true;
        }
        return chapters;
    }
}
