/*
 * Deduplicates push ids across calls using a short history of recent ids, newest first, joined by
 * dashes in an internal cache file. isNewPushId reads that history, reports whether the id was
 * absent, moves or adds it to the front, trims to eight and writes it back.
 */
package push.messaging;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushIdFilter {

    private static final String HISTORY_FILE_PATH = PATH.getCacheDirInternal() + ".key_pushid_history";

    private static final String SEPARATOR = "-";
    private static final int MAX_HISTORY = 8;

    public static boolean isNewPushId(String pushId){
        List<String> historyList = new CopyOnWriteArrayList<>();
        //读取历史
        String strData = FILE.readPathContent(HISTORY_FILE_PATH);
        LOG.I("PushMessageFilter", "strData:" + strData + " pushId:" + pushId + " myPid:" + android.os.Process.myPid());
        if (strData != null && !TextUtils.isEmpty(strData.trim())) {
            historyList.addAll(Arrays.asList(strData.split(SEPARATOR)));
        }

        //判断本次推送的ID是否需要显示
        boolean result = !historyList.remove(String.valueOf(pushId));

        //添加ID到历史
        if (result) {
            //限制历史的长度
            if (historyList.size() >= MAX_HISTORY) {
                // Drops the oldest entry only for a new id, since a repeat already shrank the
                // list. With a-b-c-d-e-f-g-h, new id x gives x-a-b-c-d-e-f-g, while a repeat of c
                // gives c-a-b-d-e-f-g-h.
                historyList.remove(MAX_HISTORY - 1);
            }
        }
        //添加本次ID到列表最前面
        historyList.add(0, String.valueOf(pushId));

        //生成-分割的ID字符串
        StringBuilder historyKey = new StringBuilder();
        for (int i = 0; i < historyList.size(); i++) {
            if (i != 0) {
                historyKey.append(SEPARATOR);
            }
            historyKey.append(historyList.get(i));
        }

        //写入历史
        FILE.writePathContent(HISTORY_FILE_PATH, historyKey.toString());
        LOG.I("PushMessageFilter", "historyKey.toString():" + historyKey.toString() + " result:" + result);

        historyList.clear();
        historyKey.setLength(0);

        return result;
    }
}
