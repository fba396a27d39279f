/*
 * Replaces the mark and highlight steps of BookCloudMerger so that cloud JSON entries become
 * BookMark and BookHighLight objects added straight to alreBex, with no delete-list filtering and
 * no database writes in these two steps. applyCloudData in the base class still drives the order,
 * so readBookBase and the base syncIdeas run unchanged.
 */
package cloud.dalvetec;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds alreBex from the cloud JSON in memory only, with no database reads, writes or delete
 * handling.
 */
class AlreBexMemoryMerger extends BookCloudMerger {

    public AlreBexMemoryMerger() {
    }

    /**
     * A null array gives zero entries. A bad entry is printed and skipped without stopping the
     * loop; mBookID is never set on these marks.
     */
    @Override
    protected void syncMarks(JSONArray markArray) {
        JSONObject tmp;
        String unique;
        String marksummary;
        String markpostion;
        String markpercent;
        int markstyle;
        long marktime;

        int markLen = (markArray == null ? 0 : markArray.length());
        for (int i = 0; i < markLen; i++) {
            try {
                tmp = markArray.getJSONObject(i);
                unique = tmp.optString("uniquecheck", "");
                marksummary = tmp.optString("marksummary", "");
                markpostion = tmp.optString("markpostion", "");
                // markpercent is read as a string and parsed, so "0.42" gives 0.42f and a missing
                // key gives 0.0f; a non-numeric value throws NumberFormatException, which drops
                // only that mark.
                markpercent = tmp.optString("markpercent", "0.0");
                markstyle = tmp.optInt("markstyle", 0);
                marktime = tmp.optLong("marktime", 0);
                BookMark mark = new BookMark();
                mark.mDate = marktime;
                mark.mPercent = Float.parseFloat(markpercent);
                mark.mPositon = markpostion;
                mark.mStyle = markstyle;
                mark.mSummary = marksummary;
                alreBex.addBookMark(mark);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void syncHighLights(JSONArray noteArray) {
        JSONObject tmp;
        String unique;
        int style;
        String positonstart;
        String postionend;
        int color;
        String summary;
        String remark;
        long postionendl;
        long postionstartl;
        long marktime;

        int marktimeLen = (noteArray == null ? 0 : noteArray.length());
        // Each highlight is built from the entry's own positions; the unique read from JSON is not
        // stored on the object.
        for (int i = 0; i < marktimeLen; i++) {
            try {
                tmp = noteArray.getJSONObject(i);
                unique = tmp.optString("uniquecheck", "");
                style = tmp.optInt("style", 0);
                color = tmp.optInt("color", 0);
                summary = tmp.optString("summary", "");
                remark = tmp.optString("remark", "");
                positonstart = tmp.optString("positionstart", "");
                postionend = tmp.optString("positionend", "");
                postionendl = tmp.optLong("positionendl", 0);
                postionstartl = tmp.optLong("positionstartl", 0);
                marktime = tmp.optLong("marktime", 0);

                BookHighLight highLight = new BookHighLight();
                highLight.color = color;
                highLight.positionE = postionend;
                highLight.positionS = positonstart;
                highLight.positionEL = postionendl;
                highLight.positionSL = postionstartl;
                highLight.remark = remark;
                highLight.summary = summary;
                // style receives the entry's marktime value, as the database merge also does.
                highLight.style = marktime;

                // attach the related paragraph idea data
                highLight.mIdea = new ParagraphIdeaBean();
                // optInt without a default gives 0 for missing keys, so entries without paragraph
                // data get an idea with zeroed fields.
                highLight.mIdea.noteType =  tmp.optInt("notesType");
                highLight.mIdea.chapterId =  tmp.optInt("chapterId");
                highLight.mIdea.paragraphId =  tmp.optInt("paragraphId");
                highLight.mIdea.paragraphOffset =  tmp.optInt("paragraphOffset");
                highLight.mIdea.paragraphOffset =  tmp.optInt("paragraphOffset");

                alreBex.addHighLight(highLight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The sort runs once after all entries are added, and only when at least two highlights
        // exist.
        int size = (alreBex.highLights == null ? 0 : alreBex.highLights.size());
        if (size > 1) {
            Collections.sort(alreBex.highLights, AlreBexUtil.localIdeaStyleComparator());
        }
    }
}
