/*
 * Splits text into one token per Unicode code point. Han characters are transliterated to Latin
 * letters with an ICU transliterator, and every other character passes through unchanged, so a
 * caller can match text either by its characters or by their romanized reading.
 */
package com.torbedor.iReader.bookshelf.search;

import android.icu.text.Transliterator;

import java.util.ArrayList;

/**
 * 把字符串切分为记号：汉字（类型 2）带其拼音，其余字符（类型 1）保持原样
 */
public class PinyinConverter {
    private static PinyinConverter instance;
    /**
     * Converts Han to Latin using name readings, then reduces the result to plain ASCII, which
     * drops tone marks.
     */
    private final Transliterator transliterator = Transliterator.getInstance("Han-Latin/Names; Latin-ASCII");

    public static class Token {
        public int type;
        public String source;
        public String target;
    }

    public static synchronized PinyinConverter getInstance() {
        if (instance == null) {
            instance = new PinyinConverter();
        }
        return instance;
    }

    public ArrayList<Token> getTokens(String text) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        // Steps by code point, so a character outside the Basic Multilingual Plane becomes one
        // token rather than two surrogate halves. An empty string gives an empty list.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            Token token = new Token();
            token.source = new String(Character.toChars(cp));
            if (Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN) {
                token.type = 2;
                token.target = transliterator.transliterate(token.source);
            } else {
                token.type = 1;
                token.target = token.source;
            }
            tokens.add(token);
            i += Character.charCount(cp);
        }
        return tokens;
    }
}
