package com.torbedor.iReader.read.Tts;

/**
 * tts播放范围
 */
public class TtsRange {
    public String posStart;
    public String posEnd;
    public float startX;//选中的起始位置
    public float startY;

    public boolean hasAcrossPage; //是否跨页
    public boolean hasPageTail; // the range runs past the page's last character
    public float pageTailStart; // where the page tail lies in the range, as a fraction
    public float pageTailEnd;
    public boolean selected;

    /**
     * Only the positions are set here. The coordinates and flags keep their defaults until the
     * caller sets them.
     */
    public TtsRange(String startPos, String endPos) {
        this.posStart = startPos;
        this.posEnd = endPos;
    }

    public void setAcrossPage(boolean acrossPage) {
      this. hasAcrossPage = acrossPage;
    }
}
