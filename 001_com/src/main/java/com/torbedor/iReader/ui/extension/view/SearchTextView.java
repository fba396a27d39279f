/*
 * Shows a line of text with every case-insensitive match of a search string coloured. It searches
 * a lower-cased copy and puts a ForegroundColorSpan at the same offsets on the original text.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A search result line: the text with every occurrence of the searched words highlighted.
 */
public class SearchTextView extends TextView {

    private static final int COLOR_KEYWORD = Color.rgb(0xe8, 0x55, 0x4d);

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows text, highlighting each occurrence (case-insensitive) of keywords. */
    public void setSearchKeyWords(String text, String keywords) {
        // Null text clears the view instead of failing.
        if (text == null) {
            setText("");
            return;
        }
        // Empty keywords would match at every index without advancing from, looping forever, so
        // the text is shown plain.
        if (TextUtils.isEmpty(keywords)) {
            setText(text);
            return;
        }
        SpannableString span = new SpannableString(text);
        String lowerText = text.toLowerCase();
        String lowerKey = keywords.toLowerCase();
        int from = 0;
        int index;
        while ((index = lowerText.indexOf(lowerKey, from)) >= 0) {
            span.setSpan(new ForegroundColorSpan(COLOR_KEYWORD), index, index + lowerKey.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The search resumes after each match, so matches do not overlap: "aaa" with "aa"
            // highlights only the first two letters.
            from = index + lowerKey.length();
        }
        setText(span);
    }
}
