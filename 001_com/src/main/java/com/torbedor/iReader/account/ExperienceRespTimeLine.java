/*
 * Serializable pair of strings holding an hour and its read count, kept exactly as given to the
 * constructor.
 */
package com.torbedor.iReader.account;

import java.io.Serializable;

public class ExperienceRespTimeLine implements Serializable
{

    private static final long serialVersionUID = -8832267915513843845L;
    public String mHour;
    public String mReadCount;

    public ExperienceRespTimeLine(String hour, String readCount)
    {
        mHour = hour;
        mReadCount = readCount;
    }
}
