/*
 * Callback for note-module events: an int type code from the constants here plus any number of
 * untyped values.
 */
package com.torbedor.iReader.handwrite.engine;

/**
 * 笔记模块的事件监听接口
 */
public interface NoteEventListener {

    public final static int EVENT_100003 = 0x00100003;
    public final static int EVENT_100004 = 0x00100004;
    public final static int EVENT_100100 = 0x00100100;
    public final static int EVENT_100101 = 0x00100101;
    public final static int EVENT_100102 = 0x00100102;

    public void onNoteEvent(int eventType, Object... values);
}
