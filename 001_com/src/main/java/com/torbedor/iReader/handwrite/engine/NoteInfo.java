/*
 * Plain summary of one note, filled by NoteEngine from the note's metadata for callers.
 */
package com.torbedor.iReader.handwrite.engine;

public class NoteInfo {
    public String noteName;

    public int version;

    public String dirPath;

    public long createTime;

    public long modifyTime;

    public String extra;

    public String previewImagePath;
    
    /** 页数 */
    public int pageCount;
}
