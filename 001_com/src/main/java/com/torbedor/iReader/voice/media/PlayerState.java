/*
 * The player states as integers 0 to 4. ProgressSaver saves progress on STOPED and PAUSED.
 */
package com.torbedor.iReader.voice.media;

public class PlayerState {
    public static final int STOPED = 0;
    public static final int PREPARING = 1;
    public static final int PREPARED = 2;
    public static final int PLAYING = 3;
    public static final int PAUSED = 4;

}
