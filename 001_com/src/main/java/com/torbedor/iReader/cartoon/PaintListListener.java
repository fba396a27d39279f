/*
 * Receives chapter-list events; paints is the current list and may be null.
 */
package com.torbedor.iReader.cartoon;

public interface PaintListListener {
    int EVENT_START = 1;
    int EVENT_FAILED = 2;
    int EVENT_LOCAL_LOADED = 3;
    int EVENT_UPDATED = 4;

    void onListEvent(int event, ParserPaints paints, String msg);
}
