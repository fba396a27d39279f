/*
 * Builds the URL-encoded body of a fee query from a book id and chapter ids. buildQuery wraps one
 * chapter in a list and delegates to buildBatchQuery, which joins the ids, chooses the fields by
 * batch flag and request type, calls signParams for non-batch requests and encodes the map with
 * Util.getUrledParamStr.
 */
package app.drasalia;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

/**
 * 计费参数组装类
 */
public class FeeParamBuilder {

    public static String buildQuery(int type, int bookId, int chapterId, int quality) {
        ArrayList<Integer> chapterIds = new ArrayList<Integer>();
        chapterIds.add(chapterId);
        return buildBatchQuery(type, bookId, chapterIds, false, quality);
    }

    public static String buildBatchQuery(int type, int bookId, ArrayList<Integer> chapterId, boolean isBatch, int quality) {
        // Ids are joined with commas and no trailing separator, so [12, 15] becomes "12,15"; an
        // empty list gives an empty string.
        StringBuilder chapters = new StringBuilder();
        for (int i = 0; i < chapterId.size(); i++) {
            chapters.append(chapterId.get(i));
            if (i < chapterId.size() - 1) {
                chapters.append(",");
            }
        }
        Map<String, String> postData = new ArrayMap<>();
        if (isBatch) {
            postData.put("programId", chapters.toString());
        } else {
            if (type == 27) {
                postData.put("devId", DeviceInfor.getOriginIMEI());
                postData.put("albumId", String.valueOf(bookId));
                postData.put("programId", chapters.toString());
                postData.put("usrName", Account.getInstance().getUserName());
            } else if (type == 26) {
                postData.put("devId", DeviceInfor.getOriginIMEI());
                postData.put("bookId", String.valueOf(bookId));
                postData.put("chapterId", chapters.toString());
                postData.put("usrName", Account.getInstance().getUserName());
                postData.put("quality", String.valueOf(quality));
            }
            // programId is put after signParams is called, so it is not among the entries present
            // during that call. Only type 26 sends quality, and a type other than 26 or 27 sends
            // programId alone.
            BaseAccountLogin.signParams(postData);
            postData.put("programId", chapters.toString());
        }
        String param = Util.getUrledParamStr(postData);
        return param;
    }
}
