package com.torbedor.iReader.read.Tts;

/**
 * tts播放范围
 */
public class TtsRange {
    public String startPos;
    public String endPos;
    public float startX;//选中的起始位置
    public float startY;

    public boolean acrossPage; //是否跨页
    public boolean selected;

    /**
     * Only the positions are set here. The coordinates and flags keep their defaults until the
     * caller sets them.
     */
    public TtsRange(String startPos, String endPos) {
        this.startPos = startPos;
        this.endPos = endPos;
    }

    public void setAcrossPage(boolean acrossPage) {
      this. acrossPage = acrossPage;
    }
}
