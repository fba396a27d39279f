/*
 * Collects pages of server ideas in one list, with a total count kept apart.
 */
package com.torbedor.iReader.idea.bean;

import java.util.ArrayList;

public class ServerIdeaList {

    private int total;
    private ArrayList<ServerIdea> ideas = new ArrayList<ServerIdea>();

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void addIdeas(ArrayList<ServerIdea> serverIdeaBeanList) {
        // The first batch into an empty list is adopted as the list itself, not copied. Later
        // batches are appended to it.
        if (ideas == null || ideas.size() == 0)
            ideas = serverIdeaBeanList;
        else
            ideas.addAll(serverIdeaBeanList);
    }

    public ArrayList<ServerIdea> getIdeas() {
        return ideas;
    }

}
