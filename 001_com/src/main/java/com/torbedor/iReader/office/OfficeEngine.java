/*
 * Declares the options a document viewer backend accepts. Each one is set through its setter and
 * applied when openDocument runs. It also defines the open-mode codes that setOpenMode takes.
 */
package com.torbedor.iReader.office;

/**
 * Office引擎接口
 */
public interface OfficeEngine {
    /**
     * 普通模式
     */
    final int MODE_NORMAL = 0;
    /**
     * 只读模式
     */
    final int MODE_READ_ONLY = 1;
    /**
     * 阅读模式
     */
    final int MODE_READ_MODE = 2;
    /**
     * 另存模式
     */
    final int MODE_SAVE_ONLY = 3;

    public void setOpenMode(int openMode);

    public void setSendSaveBroad(boolean pSendSaveBroad);

    public void setSendCloseBroad(boolean pSendCloseBroad);

    public void setThirdPackage(String pThirdPackage);

    public void setClearBuffer(boolean pClearBuffer);

    public void setClearTrace(boolean pClearTrace);

    public void setClearFile(boolean pClearFile);

    public void setViewProgress(float pViewProgress);

    public void setAutoJump(boolean pAutoJump);

    public void setSavePath(String pSavePath);

    /**
     * Scale is an integer percentage here, 100 meaning original size, unlike the float progress
     * value.
     */
    public void setViewScale(int pViewScale);

    public void setViewScrollX(int pScrollX);

    public void setViewScrollY(int pScrollY);

    /**
     * Returns whether a launch was started for the given path.
     */
    public boolean openDocument(String pFilePath);

}
