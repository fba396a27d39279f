/*
 * Keeps the base request unchanged: no parameters beyond the book id and version.
 */
package com.torbedor.iReader.online;

/**
 * The recommendations of a magazine issue.
 */
public class MagazineRecommendTask extends RecommendTask {

    public MagazineRecommendTask(String url) {
        super(url);
    }
}
