/*
 * Loads the ideas attached to one paragraph group of a book chapter, paging them from the server
 * and blending them with the reader's own local highlight. fetchIdeaPage posts a form request
 * through an IdeaParagraphRequest. Its transformResult adds local notes the server list lacks,
 * clears the cached rows of that paragraph on page one and saves the page. Its onSuccess then
 * accumulates pages in ideaList and hands merged results to the listener. The BookHighLightMap
 * given to setIdeaGroup is shared by the counting, merging and uniqueness checks, and at most one
 * paragraph request is kept as pending.
 */
package com.torbedor.iReader.idea;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.BookHighLightMap;
import com.torbedor.iReader.idea.bean.ChapterHighLightHolder;
import com.torbedor.iReader.idea.bean.IdeaBase;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.ServerIdea;
import com.torbedor.iReader.idea.bean.ServerIdeaList;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpClientBase;

import app.idea.IdeaDatabase;
import app.idea.ServerIdeaTable;
import cloud.dalvetec.AlreBexUtil;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class IdeaListLoader extends AbstractIdeaFetcher<BookHighLight> {

    /**
     * Highlight holders keyed by chapter and group. While this is null, mergeUnsyncedIdeas returns
     * null and holderContains is false. It must be set before containsUnique is called.
     */
    private BookHighLightMap ideaGroup;
    /**
     * Ideas gathered across pages of the current paragraph: page 1 replaces the list, later pages
     * append to it, and clearCache resets it to null.
     */
    private ArrayList<ServerIdea> ideaList;
    /**
     * The pending request, or null once it has succeeded, failed or been cancelled.
     */
    private IdeaParagraphRequest paragraphRequest;

    public IdeaListLoader(BookItem bookItem, TreeSet delteSet) {
        super(bookItem, delteSet);
        // Ideas here are keyed by paragraph group, not by percentage position. The same flag is
        // passed when the paragraph's cached rows are deleted.
        isPercent = false;
    }

    public void setIdeaGroup(BookHighLightMap group) {
        ideaGroup = group;
    }

    @Override
    protected String getIdeaUrl() {
        return URL.URL_IDEA_NUM_PARAGRAPH;
    }

    @Override
    protected String getPageOverride() {
        return null;
    }

    @Override
    protected String getPageUrl() {
        return URL.URL_IDEA_LIST_PARAGRAPH_V720;
    }

    @Override
    public void fetchIdeaPage(final int chapterId, final Double groupId, final BookHighLight paragraphNote, final int page, final int pageSize, final String uuids, final IdeaManager.IdeaPageListener listener) {
        // Without a real book id nothing is requested, and the listener gets a successful, empty
        // last page with total 0.
        if (bookItem == null || bookItem.mBookID == 0) {
            if (listener != null) {
                listener.onIdeasLoaded(true, null, page, 0, true);
            }

            return;

        }
        // Any earlier request is cancelled first, so only the newest paragraph request is kept in
        // paragraphRequest.
        cancelParagraphRequest();
        paragraphRequest = new IdeaParagraphRequest(bookItem.mBookID, chapterId, groupId);
        paragraphRequest.setListener(new JsonResponseListener<ServerIdeaList>() {
            @Override
            public void onHttpEvent(HttpClientBase absHttpChannel, int msgType, Object paramObject) {

            }

            @Override
            public JsonResponse<ServerIdeaList> transformResult(JsonResponse<ServerIdeaList> result) {
                // 添加当前订阅未同步的笔记
                ArrayList<ServerIdea> addIdeas = mergeUnsyncedIdeas(chapterId, groupId, paragraphNote, result.body.getIdeas());
                // This user's local notes that the server page lacks are appended to the body
                // before it is saved and shown.
                if (result.body.getIdeas() == null || addIdeas != null) {
                    result.body.addIdeas(addIdeas);
                }
                IdeaDatabase.getInstance().initDatabase(false);
                // The first page deletes the paragraph's cached server rows, so the stored set
                // matches the fresh listing. Later pages only add rows.
                if (page == 1) {
                    ServerIdeaTable.getInstance().deleteByParagraph(bookItem.mBookID, isPercent, chapterId, groupId);
                }

                // Only what filterServerIdeas keeps from the page is persisted, while the full
                // body is returned.
                ServerIdeaTable.getInstance().saveAll(filterServerIdeas(chapterId, groupId, result.body.getIdeas()));
                return result;
            }

            @Override
            public void onSuccess(JsonResponse<ServerIdeaList> result) {
                if (page == 1) {
                    ideaList = result.body.getIdeas();
                } else {
                    if (ideaList == null) {
                        ideaList = new ArrayList<ServerIdea>();
                    }
                    ideaList.addAll(result.body.getIdeas());
                }
                HashMap<Double, ArrayList<ServerIdea>> map = new HashMap<Double, ArrayList<ServerIdea>>();
                map.put(groupId, ideaList);
                // Chapter totals are updated only when the final page arrives. For example, with
                // pageSize 20 and total 45, page 3 gives 60 >= 45 and triggers the update, but
                // pages 1 and 2 do not.
                if (page * pageSize >= result.body.getTotal()) {
                    chapterInfo.updateChapterIdeas(chapterId, map, result.body.getTotal());
                }
                boolean isLastPage = page * pageSize >= result.body.getTotal();
                if (listener != null) {
                    // The listener receives this page merged with local notes, not the accumulated
                    // ideaList.
                    ArrayList<IdeaBase> ideas = getMergedIdeas(chapterId, groupId, paragraphNote, result.body.getIdeas());
                    listener.onIdeasLoaded(true, ideas, page, result.body.getTotal(), isLastPage);
                }
                paragraphRequest = null;
            }

            @Override
            public void onError(int errCode, String msg) {
                if (listener != null) {
                    // On failure the listener gets no ideas, a total of 0, and isLastPage false.
                    listener.onIdeasLoaded(false, null, page, 0, false);
                }
                paragraphRequest = null;
            }
        });
        // The value parameter is the group id written as decimal text by getPageValue.
        String value = getPageValue(chapterId, groupId, paragraphNote, page, pageSize);
        StringBuffer param = new StringBuffer();
        param.append("bookId=" + bookItem.mBookID);
        param.append("&usr=" + Account.getInstance().getUserName());
        param.append("&chapterId=" + chapterId);
        param.append("&size=" + pageSize);
        param.append("&value=" + value);
        param.append("&page=" + page);
        // The uuids are sent only with the first page.
        if (page == 1) {
            param.append("&uuids=" + uuids);
        }
        try {
            // The form text is sent as UTF-8 bytes to the paragraph list URL.
            paragraphRequest.postBytes(URL.appendURLParam(getPageUrl()), param.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    public int countIdeas(int chapterId, Double groupId, BookHighLight paragraphNote) {
        // With the idea switch off or no book id, only the local note is counted, giving 0 or 1.
        if (!SPHelper.getInstance().isIdeaSwitchOn() || bookItem.mBookID == 0) {
            return countLocalIdeas(chapterId, groupId, paragraphNote);
        }
        // In the paragraph view there is no single note, so the count comes from getIdeaCount
        // alone.
        if (paragraphNote == null) {
            // 段落视图计数
            return getIdeaCount(chapterId, groupId, null);

        }

        int localCount = countLocalIdeas(chapterId, groupId, paragraphNote);
        int count = getIdeaCount(chapterId, groupId, paragraphNote);
        ChapterHighLightHolder holder = null;
        if (ideaGroup != null) {
            holder = ideaGroup.getHolder(chapterId, groupId);
        }
        // The server count includes this holder's notes, which are swapped for the local count,
        // and the maximum keeps the result at or above the local count. For example, count 5,
        // holder notes 2 and local 1 give 5 - 2 + 1 = 4. When the note is not the holder's first
        // highlight, only the local count is returned.
        if (holderContains(chapterId, groupId, paragraphNote)) {
            count -= holder.countNotes();
            count += localCount;
            return Math.max(localCount, count);
        } else {
            return localCount;
        }
    }

    @Override
    protected int countLocalIdeas(int chapterId, Double groupId, BookHighLight paragraphNote) {
        // A note counts only if it has remark text, so the result is 0 or 1.
        return (paragraphNote != null && !TextUtils.isEmpty(paragraphNote.remark)) ? 1 : 0;
    }

    @Override
    protected int countPrivateIdeas(int chapterId, Double groupId, BookHighLight paragraphNote) {
        return (null != paragraphNote && !TextUtils.isEmpty(paragraphNote.remark) && paragraphNote.isPrivate()) ? 1 : 0;
    }

    @Override
    protected int countServerIdeas(ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> ideaMap, int chapterId, Double groupId, BookHighLight paragraphNote) {
        if (ideaMap == null) {
            return 0;
        }
        ConcurrentHashMap<Double, Integer> ideaData = ideaMap.get(chapterId);
        Integer count = null;
        if (ideaData != null) {
            count = ideaData.get(groupId);
        }
        return count == null ? 0 : count;
    }

    @Override
    protected ArrayList<LocalIdeaBean> loadLocalIdeas(int chapterId, Double groupId, BookHighLight paragraphNote) {
        ArrayList<LocalIdeaBean> localIdeas = null;
        if (paragraphNote != null) {
            // The note's unique key is rebuilt from the book and its start and end positions
            // before it is returned as the only local idea. A null note gives a null list.
            paragraphNote.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(bookItem), paragraphNote.positionS, paragraphNote.positionE);
            localIdeas = new ArrayList<LocalIdeaBean>();
            localIdeas.add(paragraphNote);
        }
        return localIdeas;
    }

    @Override
    protected ArrayList<ServerIdea> loadRemoteIdeas(int chapterId, Double groupId, BookHighLight paragraphNote) {
        // If the note carries an idea, that idea's paragraphId replaces groupId. Nothing is loaded
        // unless the note is the first highlight of that group's holder.
        Double targetGroupId = groupId;
        if (paragraphNote != null && paragraphNote.mIdea != null) {
            targetGroupId = paragraphNote.mIdea.paragraphId;
            if (!holderContains(chapterId, targetGroupId, paragraphNote)) {
                return null;
            }
        }
        return ServerIdeaTable.getInstance().queryByParagraph(bookItem.mBookID, chapterId, targetGroupId);
    }

    @Override
    protected String getPageValue(int chapterId, Double groupId, BookHighLight paragraphNote, int page, int pageSize) {
        // new BigDecimal(double) keeps the exact binary value of groupId. So 0.5 gives "0.5", but
        // a value with no exact binary form prints its full expansion. A null groupId fails on
        // unboxing.
        BigDecimal b = new BigDecimal(groupId);
        return String.valueOf(b);
    }

    /**
     * Returns placeholder ServerIdea objects that carry only the unique key, one for each public
     * highlight with remark text in the holder that has no server entry with this user and key.
     * Returns null when there is no map, no user name or no holder.
     */
    protected ArrayList<ServerIdea> mergeUnsyncedIdeas(int chapterId, Double groupId, BookHighLight unSyncedHighlight, ArrayList<ServerIdea> result) {

        String userName = Account.getInstance().getUserName();
        ArrayList<ServerIdea> unsyncedIdeas = null;
        if (null == this.ideaGroup || TextUtils.isEmpty(userName)) {
            return null;
        }
        ChapterHighLightHolder holder = this.ideaGroup.getHolder(chapterId, groupId);
        if (holder == null) {
            return null;
        }
        Iterator<BookHighLight> highLights = holder.getHighLights().values().iterator();
        unsyncedIdeas = new ArrayList<ServerIdea>();
        while (highLights.hasNext()) {
            BookHighLight localIdea = highLights.next();
            // 标记范围标识
            if (TextUtils.isEmpty(localIdea.unique)) {
                // A missing key is written onto the highlight itself, so later calls reuse it.
                localIdea.unique = AlreBexUtil.buildRangeUniqueKey(AlreBexUtil.getBookUnique(bookItem), localIdea.positionS, localIdea.positionE);
            }
            // 过滤掉当前订阅自己的隐藏笔记以及无笔记内容的划线
            if (localIdea.isPrivate() || TextUtils.isEmpty(localIdea.remark)) {
                continue;
            }
            // 服务器是否包含本地未同步数据
            boolean serverContains = false;
            // A match needs both this user's id and the same range key. A null server list makes
            // every remaining note count as unsynced.
            if (result != null) {
                for (int i = 0; i < result.size(); i++) {
                    ServerIdea idea = result.get(i);
                    if (idea.userId.equals(userName) && idea.unique.equals(localIdea.unique)) {
                        serverContains = true;
                        break;
                    }
                }
            }
            if (!serverContains) {
                ServerIdea idea = new ServerIdea();
                idea.unique = localIdea.unique;
                unsyncedIdeas.add(idea);
            }
        }
        return unsyncedIdeas;
    }

    @Override
    protected ArrayList<ServerIdea> loadServerIdeas(int chapterId, Double groupId, BookHighLight paragraphNote, ArrayList<ServerIdea> list) {
        return filterServerIdeas(chapterId, groupId, list);
    }

    @Override
    protected boolean containsUnique(int chapterId, Double groupId, String unique) {
        // ideaGroup must already be set here.
        return ideaGroup.findByUnique(chapterId, groupId, unique) != null;
    }

    private boolean holderContains(int chapterId, Double groupId, BookHighLight paragraphNote) {
        ChapterHighLightHolder holder = null;
        if (this.ideaGroup != null) {
            holder = this.ideaGroup.getHolder(chapterId, groupId);
        }

        // True only when a holder exists for the group and reports paragraphNote as its first
        // highlight.
        return (holder != null && holder.isFirstHighLight(paragraphNote));

    }

    /**
     * Forces the next page to rebuild ideaList from scratch.
     */
    public void clearCache() {
        ideaList = null;
    }

    public void cancelParagraphRequest() {
        if (paragraphRequest != null) {
            paragraphRequest.cancel();
            paragraphRequest = null;
        }
    }

    @Override
    public void cancel() {
        // The base class cancels first, and then the pending paragraph request is cancelled and
        // cleared.
        super.cancel();
        cancelParagraphRequest();
    }

}
