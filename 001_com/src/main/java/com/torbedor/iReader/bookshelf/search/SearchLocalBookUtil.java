/*
 * Display and pinyin helpers for local book search. formatProgress turns a fraction into a
 * two-decimal percent, for example 0.4567 gives "45.67". Zero, or null (unboxing throws inside the
 * try and the exception is caught), returns "0.00". getPinYin strips quotation marks, joins each
 * converter token's target when the token's type is 2 and its source otherwise, and lowercases the
 * result. An empty name gives "".
 */
package com.torbedor.iReader.bookshelf.search;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SearchLocalBookUtil {
    private static DecimalFormat percentFormat = new DecimalFormat("0.00");
    private static DecimalFormat integerFormat = new DecimalFormat("0");

    public static String formatProgress(Float percent) {
        String currentProgress = "0.00";
        try {
            if (percent != 0) {
                percent = percent * 100;
                currentProgress = percentFormat.format(percent);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return currentProgress;

    }

    /**
     * 获取书名的拼音（小写）
     */
    public static String getPinYin(String bookName) {
        String bookNamePinYin = "";
        if (!TextUtils.isEmpty(bookName)) {
            String bookNameNewNoQu = PATH.getBookNameNoQuotation(bookName);
            ArrayList<PinyinConverter.Token> tokens = null;
            tokens = PinyinConverter.getInstance().getTokens(bookNameNewNoQu);
            StringBuilder sb = new StringBuilder();
            if (tokens != null && tokens.size() > 0) {
                for (PinyinConverter.Token t : tokens) {
                    if (2 == t.type) {
                        sb.append(t.target);
                    } else {
                        sb.append(t.source);
                    }
                }
            }
            bookNamePinYin = sb.toString().toLowerCase();
        }
        return bookNamePinYin;

    }

}
