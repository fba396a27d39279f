/*
 * Delegates every OfficeEngine call unchanged to the engine it was built with and adds no
 * behaviour of its own. OfficeManager.initEngine always stores the engine it receives inside one
 * of these, so callers of getEngine see this type rather than the concrete backend. Option state
 * lives in the wrapped engine, so setters called here affect that engine's next openDocument.
 */
package com.torbedor.iReader.office;

/**
 * OfficeEngine代理
 * 
 */
public class OfficeEngineWrapper implements OfficeEngine {
    /**
     * 代理对象
     */
    private final OfficeEngine engine;

    /**
     * The engine is fixed for the wrapper's lifetime; passing null makes every later call throw
     * NullPointerException.
     */
    public OfficeEngineWrapper(OfficeEngine engine) {
        this.engine = engine;
    }

    /**
     * 设置打开模式 {@link MODE_NORMAL} {@link MODE_READ_ONLY}
     * {@link MODE_READ_MODE} {@link MODE_SAVE_ONLY}
     * 
     * @param pMode
     */
    @Override
    public void setOpenMode(int pMode) {
        // The mode is forwarded without range checks; WpsOfficeEngine maps any value outside the
        // four MODE constants to its normal mode name.
        engine.setOpenMode(pMode);
    }

    /**
     * 设置是否保存完文档后需要发送广播
     * 
     * @param pSendSaveBroad
     */
    @Override
    public void setSendSaveBroad(boolean pSendSaveBroad) {
        engine.setSendSaveBroad(pSendSaveBroad);
    }

    /**
     * 设置关闭完文档后是否需要发送广播
     * 
     * @param pSendCloseBroad
     */
    @Override
    public void setSendCloseBroad(boolean pSendCloseBroad) {
        engine.setSendCloseBroad(pSendCloseBroad);
    }

    /**
     * 设置包名
     * 
     * @param pThirdPackage
     */
    @Override
    public void setThirdPackage(String pThirdPackage) {
        engine.setThirdPackage(pThirdPackage);
    }

    /**
     * 设置清除记忆缓存
     * 
     * @param pClearBuffer
     */
    @Override
    public void setClearBuffer(boolean pClearBuffer) {
        engine.setClearBuffer(pClearBuffer);
    }

    /**
     * 设置清除浏览记录
     * 
     * @param pClearTrace
     */
    @Override
    public void setClearTrace(boolean pClearTrace) {
        engine.setClearTrace(pClearTrace);
    }

    /**
     * 设置清除该次打开的文件缓存
     * 
     * @param pClearFile
     */
    @Override
    public void setClearFile(boolean pClearFile) {
        engine.setClearFile(pClearFile);
    }

    /**
     * 设置已阅读的文件的百分比进度值
     * 
     * @param pViewProgress 进度值
     */
    @Override
    public void setViewProgress(float pViewProgress) {
        engine.setViewProgress(pViewProgress);
    }

    /**
     * 设置是否自动跳转到上次退出时的位置
     * 
     * @param pAutoJump
     */
    @Override
    public void setAutoJump(boolean pAutoJump) {
        engine.setAutoJump(pAutoJump);
    }

    /**
     * 设置另存文件路径
     * 
     * @param pSavePath 文件路径
     */
    @Override
    public void setSavePath(String pSavePath) {
        engine.setSavePath(pSavePath);
    }

    /**
     * 设置已阅读的文件缩放比例值
     * 
     * @param pViewScale 缩放比例值
     */
    @Override
    public void setViewScale(int pViewScale) {
        // The value stays an integer percentage here; the wrapped engine converts it, for example
        // WpsOfficeEngine turns 150 into a factor of 1.5.
        engine.setViewScale(pViewScale);
    }

    /**
     * 设置x轴偏移量值
     * 
     * @param pScrollX x轴偏移值
     */
    @Override
    public void setViewScrollX(int pScrollX) {
        engine.setViewScrollX(pScrollX);
    }

    /**
     * 设置y轴偏移量值
     * 
     * @param pScrollY y轴偏移值
     */
    @Override
    public void setViewScrollY(int pScrollY) {
        engine.setViewScrollY(pScrollY);
    }

    /**
     * 打开文档
     * 
     * @param pFilePath 文件路径
     * @return true 已启动打开文档
     */
    @Override
    public boolean openDocument(String pFilePath) {
        // The result is the wrapped engine's: true means a launch was started, not that the
        // document actually opened.
        return engine.openDocument(pFilePath);
    }

}
