/*
 * Parses the server's paragraph idea listing into a ServerIdeaList. The book, chapter and group
 * ids given to the constructor are kept so each parsed idea can be stamped with this request's
 * context.
 */
package com.torbedor.iReader.idea;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.torbedor.iReader.idea.bean.ServerIdea;
import com.torbedor.iReader.idea.bean.ServerIdeaList;

public class IdeaParagraphRequest extends HttpJsonChannel {
    private int bookId;
    private int chapterId;
    private Double groupId;

    public IdeaParagraphRequest(int bookId, int chapterId, Double groupId) {
        super();
        this.bookId = bookId;
        this.chapterId = chapterId;
        this.groupId = groupId;
    }

    @Override
    protected ServerIdeaList parseBody(String result) throws JSONException {
        // A missing total falls back to 0, but a missing data array throws JSONException.
        JSONObject obj = new JSONObject(result);
        ServerIdeaList ideaParagraphBodyBean = new ServerIdeaList();
        ideaParagraphBodyBean.setTotal(obj.optInt("total"));
        JSONArray dataArray = obj.getJSONArray("data");
        ArrayList<ServerIdea> ideas = new ArrayList<ServerIdea>();
        for (int i = 0; i < dataArray.length(); i++) {
            // Each array entry is read as a string and parsed by ServerIdea.fromJson. It is then
            // stamped with this request's values and isAuthor is cleared.
            ServerIdea bean = ServerIdea.fromJson(dataArray.getString(i));
            bean.sortOrder = this.bookId;
            bean.replyCount = this.chapterId;
            bean.groupId = this.groupId;
            bean.isAuthor = false;
            ideas.add(bean);
        }
        ideaParagraphBodyBean.addIdeas(ideas);
        return ideaParagraphBodyBean;
    }

}
