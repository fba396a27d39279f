/*
 * Reports an integer UI type; Note returns 5 and PercentIdeaBean returns 3.
 */
package com.torbedor.iReader.idea.bean;

public interface UiTypeProvider {

    int getUIType();
}
