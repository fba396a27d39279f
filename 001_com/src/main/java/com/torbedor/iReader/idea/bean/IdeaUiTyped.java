/*
 * Wraps an idea id as a UI item whose type, as reported by getUIType, is always 6.
 */
package com.torbedor.iReader.idea.bean;

public class IdeaUiTyped implements UiTypeProvider {
    private String ideaId;

    @Override
    public int getUIType() {
        return 6;
    }

    public String getIdeaId() {
        return ideaId;
    }

    public void setIdeaId(String ideaId) {
        this.ideaId = ideaId;
    }
}
