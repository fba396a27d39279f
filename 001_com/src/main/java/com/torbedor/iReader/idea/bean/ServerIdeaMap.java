/*
 * Collects server ideas grouped under a Double key, with a total count kept apart.
 */
package com.torbedor.iReader.idea.bean;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerIdeaMap {

    private int total;
    private HashMap<Double, ArrayList<ServerIdea>> ideaMap = new HashMap<Double, ArrayList<ServerIdea>>();

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void addIdeas(HashMap<Double, ArrayList<ServerIdea>> serverIdeaBeanList) {
        // The first batch becomes the map itself. Later, putAll replaces the list of any key
        // already present rather than extending it.
        if (ideaMap == null || ideaMap.size() == 0)
            ideaMap = serverIdeaBeanList;
        else
            ideaMap.putAll(serverIdeaBeanList);
    }

    public HashMap<Double, ArrayList<ServerIdea>> getIdeaMap() {
        return ideaMap;
    }

}
