/*
 * Serializable pair of a book type and its count, both strings; compareTo orders by count, highest
 * first.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;

public class ExperienceRespBookType implements Serializable, Comparable<ExperienceRespBookType>
{

    private static final long serialVersionUID = 7793628999094101798L;
    public String mBookType;
    public String mBookCount;

    public ExperienceRespBookType(String bookType, String bookCount)
    {
        mBookCount = bookCount;
        mBookType = bookType;
    }

    @Override
    public int compareTo(ExperienceRespBookType another)
    {
        // Counts 3 and 7 give 7 - 3 = 4, so the 7 sorts first; a non-numeric count makes parseInt
        // throw NumberFormatException.
        int newB = Integer.parseInt(another.mBookCount);
        int oldB = Integer.parseInt(mBookCount);
        return newB - oldB;
    }
}
