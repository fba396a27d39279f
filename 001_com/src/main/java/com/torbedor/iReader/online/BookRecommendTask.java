/*
 * A recommendation request that also sends the book's chapter count and, when present, its feature
 * words joined by commas.
 */
package com.torbedor.iReader.online;

import android.net.Uri;

import java.util.ArrayList;

/**
 * The recommendations of a book, chosen by its chapter count and hot words.
 */
public class BookRecommendTask extends RecommendTask {

    private int chapterCount;
    private ArrayList<String> features;

    public BookRecommendTask(String url) {
        super(url);
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public void setFeatures(ArrayList<String> features) {
        this.features = features;
    }

    @Override
    protected String extraParams() {
        // Example: 30 chapters and features [a, b] give "&chapters=30&features=a%2Cb", because
        // Uri.encode also escapes the joining comma. Null or empty features give just
        // "&chapters=30".
        StringBuilder sb = new StringBuilder("&chapters=").append(chapterCount);
        if (features != null && !features.isEmpty()) {
            StringBuilder words = new StringBuilder();
            for (String word : features) {
                words.append(words.length() > 0 ? "," : "").append(word);
            }
            sb.append("&features=").append(Uri.encode(words.toString()));
        }
        return sb.toString();
    }
}
