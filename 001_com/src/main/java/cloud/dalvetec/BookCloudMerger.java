/*
 * applyCloudData resets alreBex, stores the EBK flag, layout core and delete list in fields, then
 * runs readBookBase, syncMarks, syncHighLights and syncIdeas in that order. Each sync step holds
 * the DBAdapter singleton's monitor inside one transaction. It first deletes local rows whose key
 * appears in delList, then parses the cloud array entry by entry, skips deleted keys and writes
 * the rest while adding them to alreBex. For EBK data from an EBK3 book, positions and chapter
 * indices are converted through LayoutCore, and for marks and highlights the keys are then
 * rebuilt.
 */
package cloud.dalvetec;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.cloud3.vo.BookReadState;
import com.torbedor.iReader.idea.bean.ParagraphIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.read.Book.BookMark;

import app.idea.PercentIdeaDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Merges one cloud book record into the local database, deleting local items the cloud lists as
 * removed and inserting or updating the cloud's items, and keeps the merged items in alreBex.
 */
class BookCloudMerger {

    /**
     * Replaced by a new BookNoteData on every applyCloudData call, so it holds only the last
     * merged book.
     */
    public BookNoteData alreBex;
    /**
     * Local row id found through bookRels, or 0 when none matches; every mark, highlight and idea
     * written is given this id.
     */
    private long bookId;
    private boolean isFromEbkData;
    private LayoutCore layoutCore;
    /**
     * The cloud's delList for the current record; may be null, which each sync step treats as
     * empty.
     */
    private JSONArray deleteList;

    public BookCloudMerger() {
    }

    /**
     * Order matters: readBookBase must run first because it sets bookId and
     * alreBex.readPosition, which every sync step uses for lookups and unique keys.
     */
    protected void applyCloudData(LinkedHashMap<String, BookReadState> bookRels, JSONObject obj, final boolean isFromEBKData, final LayoutCore core) {
        alreBex = new BookNoteData();
        isFromEbkData = isFromEBKData;
        layoutCore = core;
        // obj must contain a bookbase object, because readBookBase reads it without a null check;
        // the three arrays may be absent.
        JSONObject base = obj.optJSONObject("bookbase");
        JSONArray markArray = obj.optJSONArray("bookmarks");
        JSONArray noteArray = obj.optJSONArray("booknotes");
        JSONArray scaleNoteArray = obj.optJSONArray("bookScaleNotes");
        deleteList = obj.optJSONArray("delList");

        readBookBase(bookRels, base);
        syncMarks(markArray);
        syncHighLights(noteArray);
        syncIdeas(scaleNoteArray);
    }

    private void readBookBase(LinkedHashMap<String, BookReadState> bookRels, JSONObject base) {
        // Each cloud key fills the alreBex field assigned here; for example, the readpostion value
        // lands in author and the deviceName value lands in alreBex.bookId.
        alreBex.bookName = base.optString("name", "");
        alreBex.bookType = base.optInt("type", 0);
        alreBex.author = base.optString("readpostion", "");
        // The percent is read as a string and parsed, so "0.35" gives 0.35f; a
        // NumberFormatException here is not caught and leaves applyCloudData before any sync step
        // runs.
        alreBex.readPercent = Float.parseFloat(base.optString("readpercent", "0.0"));
        // readPosition is the bookRels lookup key below and the first argument to every
        // buildUniqueKey and buildRangeUniqueKey call in the sync steps.
        alreBex.readPosition = base.optString("bookid", "");
        alreBex.readTime = base.optLong("updatetime", 0L);
        alreBex.bookId = base.optString("deviceName", "");

        // Conversion runs only when all four conditions hold; the same guard appears in each sync
        // step.
        if (isFromEbkData && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
            alreBex.author = layoutCore.convertEBK3PosToSerialEpub(alreBex.author);
        }

        // For example, bookRels mapping "b1" to a state with itemId 7 and a readPosition of "b1"
        // gives bookId 7; a null map, an empty map or a missing key gives 0.
        bookId = (bookRels == null || bookRels.isEmpty() || bookRels.get(alreBex.readPosition) == null) ? 0 : bookRels.get(alreBex.readPosition).itemId;
    }

    protected void syncMarks(JSONArray markArray) {
        // Locking the shared adapter keeps any other code that synchronizes on the same instance
        // from interleaving with this transaction.
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> deleteUniques = new ArrayList<String>();
            ArrayList<BookMark> list = DBAdapter.getInstance().queryBookMarksA(bookId);
            String uni;
            // collect the uniques deleted in the cloud and remove matching local marks;
            // a failure here does not stop the merge below
            try {
                int count = (list == null ? 0 : list.size());
                // With no local marks there is nothing to delete, so every delList entry is
                // collected and any cloud mark carrying one of those keys is skipped below.
                if (count == 0) {
                    int delLen = (deleteList == null ? 0 : deleteList.length());
                    for (int j = 0; j < delLen; j++) {
                        uni = deleteList.getString(j);
                        deleteUniques.add(uni);
                    }
                } else {
                    // With local marks, only delList entries that equal a local mark's rebuilt key
                    // are collected, and that mark's row is deleted; entries matching no local
                    // mark stay out of deleteUniques.
                    for (int i = 0; i < count; i++) {
                        BookMark mark = list.get(i);
                        String u = AlreBexUtil.buildUniqueKey(alreBex.readPosition, mark.mPositon);
                        int delLen = (deleteList == null ? 0 : deleteList.length());
                        for (int j = 0; j < delLen; j++) {
                            uni = deleteList.getString(j);
                            if (u.equals(uni)) {
                                deleteUniques.add(uni);
                                DBAdapter.getInstance().deleteBookMark(mark.mID);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e1) {
            }

            String marksummary;
            String markpostion;
            String unique;
            String markpercent;
            int markstyle;
            long marktime;

            int markLen = (markArray == null ? 0 : markArray.length());
            for (int i = 0; i < markLen; i++) {
                try {
                    JSONObject tmp = markArray.getJSONObject(i);
                    unique = tmp.optString("uniquecheck", "");
                    markpostion = tmp.optString("markpostion", "");
                    marksummary = tmp.optString("marksummary", "");
                    markpercent = tmp.optString("markpercent", "0.0");
                    markstyle = tmp.optInt("markstyle", 0);
                    marktime = tmp.optLong("marktime", 0);

                    if (isFromEbkData && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        // The unique is rebuilt from the converted position, so the delete check
                        // and the containment check below both see the converted form.
                        markpostion = layoutCore.convertEBK3PosToSerialEpub(markpostion);
                        unique = AlreBexUtil.buildUniqueKey(alreBex.readPosition, markpostion);
                    }

                    if (deleteUniques.contains(unique))
                        continue;
                    // A mark is kept only if its unique contains its position string; with the
                    // default empty position, indexOf("") returns 0, so the test passes.
                    if (unique.indexOf(markpostion) < 0)
                        continue;
                    // Marks are always inserted, never updated, and each inserted mark is also
                    // added to alreBex.
                    BookMark mark = new BookMark();
                    mark.mBookID = bookId;
                    mark.mDate = marktime;
                    mark.mPercent = Float.parseFloat(markpercent);
                    mark.mPositon = markpostion;
                    mark.mStyle = markstyle;
                    mark.mSummary = marksummary;
                    DBAdapter.getInstance().insertBookMark(mark);
                    alreBex.addBookMark(mark);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // The success mark is set after the loop however many entries failed.
            DBAdapter.getInstance().setTransactionSuccessful();
            DBAdapter.getInstance().endTransaction();
        }
    }

    protected void syncHighLights(JSONArray noteArray) {
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> deleteUniques = new ArrayList<String>();
            ArrayList<BookHighLight> list = DBAdapter.getInstance().queryHighLightsList(bookId);
            String uni;
            // collect the uniques deleted in the cloud and remove matching local highlights;
            // a failure here does not stop the merge below
            try {
                int count = (list == null ? 0 : list.size());
                if (count == 0) {
                    int delLen = (deleteList == null ? 0 : deleteList.length());
                    for (int j = 0; j < delLen; j++) {
                        uni = deleteList.getString(j);
                        deleteUniques.add(uni);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        BookHighLight highLight = list.get(i);
                        // Local highlights are matched by a range key rebuilt from readPosition
                        // and their start and end positions.
                        String u = AlreBexUtil.buildRangeUniqueKey(alreBex.readPosition, highLight.positionS, highLight.positionE);
                        int delLen = (deleteList == null ? 0 : deleteList.length());
                        for (int j = 0; j < delLen; j++) {
                            uni = deleteList.getString(j);
                            if (u.equals(uni)) {
                                deleteUniques.add(uni);
                                DBAdapter.getInstance().deleteHighLight(highLight.id);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e1) {
            }

            String unique;
            long style;
            String positonstart;
            String postionend;
            int color;
            String summary;
            String remark;
            long postionendl;
            long postionstartl;
            long marktime;
            int chapterId;
            int paragraphId;
            int paragraphOffset;
            int notesType;
            String chapterName;

            int marktimeLen = (noteArray == null ? 0 : noteArray.length());
            ArrayList<BookHighLight> addList = new ArrayList<BookHighLight>();
            for (int i = 0; i < marktimeLen; i++) {
                try {
                    JSONObject tmp = noteArray.getJSONObject(i);
                    unique = tmp.optString("uniquecheck", "");
                    // style and marktime both read the marktime key, so they always hold the same
                    // value.
                    style = tmp.optLong("marktime", 0);
                    positonstart = tmp.optString("positionstart", "");
                    postionend = tmp.optString("positionend", "");
                    chapterId = tmp.optInt("chapterId", 0);

                    if (isFromEbkData && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        positonstart = layoutCore.convertEBK3PosToSerialEpub(positonstart);
                        postionend = layoutCore.convertEBK3PosToSerialEpub(postionend);
                        unique = AlreBexUtil.buildRangeUniqueKey(alreBex.readPosition, positonstart, postionend); // rebuild unique
                        // The converted chapter index is stored with one added to it.
                        chapterId = layoutCore.convertEBK3ChapIndexToSerialEpub(chapterId) + 1;
                    }

                    if (deleteUniques.contains(unique))
                        continue;
                    // As with marks, an empty start position always passes this containment test.
                    if (unique.indexOf(positonstart) < 0)
                        continue;
                    color = tmp.optInt("color", 0);
                    summary = tmp.optString("summary", "");
                    remark = tmp.optString("remark", "");
                    postionendl = tmp.optLong("positionendl", 0);
                    postionstartl = tmp.optLong("positionstartl", 0);
                    marktime = tmp.optLong("marktime", 0);
                    paragraphId = tmp.optInt("paragraphId", 0);
                    paragraphOffset = tmp.optInt("paragraphOffset", 0);
                    notesType = tmp.optInt("notesType", 0);
                    chapterName = tmp.optString("chaptername");

                    BookHighLight highLight = new BookHighLight();
                    highLight.bookId = bookId;
                    highLight.color = color;
                    highLight.positionE = postionend;
                    highLight.positionS = positonstart;
                    highLight.positionEL = postionendl;
                    highLight.positionSL = postionstartl;
                    highLight.remark = remark;
                    if (summary.equals("1234@5678&0000"))
                        summary = "";
                    highLight.summary = summary;
                    // Because style equals marktime, a missing or zero marktime becomes
                    // System.currentTimeMillis(), while any nonzero value such as 1500 is kept as
                    // is.
                    if (style == 0) {
                        if (marktime == 0)
                            marktime = System.currentTimeMillis();
                    } else
                        marktime = style;
                    highLight.style = marktime;
                    highLight.chapterName = chapterName;
                    highLight.unique = unique;

                    ParagraphIdeaBean idea = new ParagraphIdeaBean();
                    idea.chapterId = chapterId;
                    idea.chapterName = chapterName;
                    idea.paragraphId = paragraphId;
                    idea.paragraphOffset = paragraphOffset;
                    idea.noteType = notesType;
                    highLight.mIdea = idea;

                    // Only highlights whose unique contains both the start and end position
                    // strings are queued; the others are dropped without a log.
                    if (!(unique.indexOf(highLight.positionS) < 0) && !(unique.indexOf(highLight.positionE) < 0)) {
                        addList.add(highLight);
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            // write the collected highlights in sorted order: update the stored row, insert when none matched
            try {
                int len = addList.size();
                if (len > 0) {
                    // Queued highlights are written in highLightStyleComparator order.
                    Collections.sort(addList, AlreBexUtil.highLightStyleComparator());
                }
                for (int i = 0; i < len; i++) {
                    BookHighLight highLight = addList.get(i);
                    // An update matched by position comes first, and a result of 0 or less means
                    // no row changed, so the highlight is inserted instead; either way it is added
                    // to alreBex.
                    int rst = DBAdapter.getInstance().updateHighLightByPostion(highLight, false);
                    if (rst <= 0) {
                        DBAdapter.getInstance().insertHighLight(highLight);
                    }
                    alreBex.addHighLight(highLight);
                }
                int size = (alreBex.highLights == null ? 0 : alreBex.highLights.size());
                if (size > 1) {
                    // alreBex.highLights is re-sorted with a different comparator than the one
                    // used for writing.
                    Collections.sort(alreBex.highLights, AlreBexUtil.localIdeaStyleComparator());
                }
                // Unlike syncMarks, a failure during the writes skips the success mark, and the
                // finally block ends the transaction without it.
                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e2) {
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }
    }

    protected void syncIdeas(JSONArray noteArray) {
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            ArrayList<String> deleteUniques = new ArrayList<String>();
            ArrayList<PercentIdeaBean> list = PercentIdeaDao.getInstance().queryByBook(bookId);
            // collect the uniques deleted in the cloud and remove matching local ideas;
            // a failure here does not stop the merge below
            try {
                int count = (list == null ? 0 : list.size());
                if (count == 0) {
                    int delLen = (deleteList == null ? 0 : deleteList.length());
                    for (int j = 0; j < delLen; j++) {
                        String uni = deleteList.getString(j);
                        deleteUniques.add(uni);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        PercentIdeaBean idea = list.get(i);
                        // Local ideas are matched by their stored unique field instead of a
                        // rebuilt key.
                        String u = idea.unique;
                        int delLen = (deleteList == null ? 0 : deleteList.length());
                        for (int j = 0; j < delLen; j++) {
                            String uni = deleteList.getString(j);
                            if (u.equals(uni)) {
                                deleteUniques.add(uni);
                                PercentIdeaDao.getInstance().deleteById(idea.id);
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e1) {
            }

            int marktimeLen = (noteArray == null ? 0 : noteArray.length());
            ArrayList<PercentIdeaBean> addList = new ArrayList<PercentIdeaBean>();
            for (int i = 0; i < marktimeLen; i++) {
                try {
                    // Ideas whose unique is in the delete list are skipped; insertIfNew guards
                    // against duplicates.
                    PercentIdeaBean idea = PercentIdeaBean.parsreJSON(noteArray.getJSONObject(i));
                    // The delete check uses the unique as parsed, before any position conversion,
                    // and the unique is not rebuilt after conversion.
                    if (deleteUniques.contains(idea.unique))
                        continue;
                    if (isFromEbkData && layoutCore != null && layoutCore.getBookInfo() != null && layoutCore.getBookInfo().mIsFromEBK3Book) {
                        idea.positionS = layoutCore.convertEBK3PosToSerialEpub(idea.positionS);
                        idea.positionE = layoutCore.convertEBK3PosToSerialEpub(idea.positionE);
                        // The chapter index is shifted by one after conversion, the same as for
                        // highlights.
                        idea.chapterId = layoutCore.convertEBK3ChapIndexToSerialEpub(idea.chapterId) + 1;
                    }
                    // Every parsed idea is bound to the local book row id found by readBookBase.
                    idea.bookId = bookId;
                    addList.add(idea);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }

            try {
                int len = addList.size();
                if (len > 0) {
                    // The same percentIdeaComparator orders both the insert sequence and the final
                    // alreBex.ideas list.
                    Collections.sort(addList, AlreBexUtil.percentIdeaComparator());
                }
                for (int i = 0; i < len; i++) {
                    PercentIdeaBean tmp = addList.get(i);
                    PercentIdeaDao.getInstance().insertIfNew(tmp);
                    // Each queued idea is added to alreBex after its insertIfNew call, whatever
                    // that call stores.
                    alreBex.addIdea(tmp);
                }
                int size = (alreBex.ideas == null ? 0 : alreBex.ideas.size());
                if (size > 1) {
                    Collections.sort(alreBex.ideas, AlreBexUtil.percentIdeaComparator());
                }
                // Reached only when every insert and sort succeeded; otherwise the finally block
                // ends the transaction without the success mark.
                DBAdapter.getInstance().setTransactionSuccessful();
            } catch (Exception e2) {
            } finally {
                DBAdapter.getInstance().endTransaction();
            }
        }
    }
}
