/*
 * Applies reader-setting changes in two places: the persisted settings held by ConfigMgr's read
 * and general configs, and a RenderConfig snapshot plus, when one was supplied, the native core.
 * Most layout and appearance setters write through Config_Read first, often passing renderConfig
 * so it is updated in the same call. They then read the result back from renderConfig, push it
 * into readerCore with setConfig* calls, call applyConfigChange when layout or colours change, and
 * finish with onRefreshPage. Toggles that only affect the enable bitmask share applyEnableFlag.
 * Many other setters only persist a value and never touch the core.
 */
package com.torbedor.iReader.read.Config;

import android.app.Activity;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.task.TaskMgr;
import com.torbedor.iReader.task.TaskUploadData;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class ConfigChanger implements ReadConfigListener {

    /**
     * Built from the read config at construction and then kept in step by the setters here.
     * Several Config_Read change methods receive it and update it, and the core is fed from its
     * getters afterwards, so both sides see the same values.
     */
    private RenderConfig renderConfig;

    /**
     * Null when the no-argument constructor is used. Every core call below is guarded, so in that
     * case only the persisted settings and renderConfig change.
     */
    private core readerCore;

    public ConfigChanger(core readerCore) {
        this.readerCore = readerCore;
        renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    public ConfigChanger() {
        renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    @Override
    public void sizeIn() {
        // The step is taken from renderConfig's current size, e.g. 20 requests 21. The core then
        // gets the size read back from renderConfig after changeFontSizeTo rather than the local
        // value, so whatever that call stored is what gets rendered.
        int fontSize = renderConfig.getFontSize();
        fontSize += 1;
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(fontSize, renderConfig);
        if( readerCore != null) {
            readerCore.setConfigFontSize(renderConfig.getFontSize());
            // Unlike sizeTo, no applyConfigChange is issued before this refresh; sizeOut below
            // follows the same pattern.
            readerCore.onRefreshPage(true);
        }
    }

    @Override
    public void sizeOut() {
        int fontSize = renderConfig.getFontSize();
        fontSize -= 1;
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(fontSize, renderConfig);
        if( readerCore != null) {
            readerCore.setConfigFontSize(renderConfig.getFontSize());
            readerCore.onRefreshPage(true);
        }
    }

    @Override
    public void sizeTo(int size) {
        // The requested size is passed as given, and the core is fed the value changeFontSizeTo
        // leaves in renderConfig.
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(size, renderConfig);
        if( readerCore != null) {
            readerCore.setConfigFontSize(renderConfig.getFontSize());
            readerCore.applyConfigChange();
            readerCore.onRefreshPage(true);
        }
    }

    @Override
    public void sizeToLevel(int sizeLevel) {
    }

    @Override
    public void brightnessTo(float value) {
        // The brightness setters only persist values; the core is never involved.
        ConfigMgr.getInstance().getReadConfig().changeBrightnessTo(value);
    }

    @Override
    public void enableAutoBrightness(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(enable);
    }

    @Override
    public void neightBrightnessTo(float value) {
        ConfigMgr.getInstance().getReadConfig().changeNeightBrightnessTo(value);
    }

    @Override
    public void enableNeightAutoBrightness(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableNeightAutoBrightness(enable);
    }

    @Override
    public void bgImgTo(String imgPath) {
        // A null path turns the image flag off, so the core still receives the stored background
        // colour together with a null path and a false flag.
        ConfigMgr.getInstance().getReadConfig().changeBgImage(imgPath);

        renderConfig.isUseBgImgPath(imgPath != null);
        renderConfig.setBgImgPath(imgPath);

        if(readerCore != null) {
            readerCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            // The background-only refreshes here and in bgColorTo pass false, where the other
            // setters pass true.
            readerCore.onRefreshPage(false);
        }
    }

    @Override
    public void bgColorTo(int color) {
        // Night mode is read before changeBgColor so the two readings can be compared.
        // applyConfigChange runs only when the colour change flipped isNightMode; otherwise only
        // the background and flag are pushed before the refresh.
        boolean lastNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();

        ConfigMgr.getInstance().getReadConfig().changeBgColor(color);

        // Choosing a colour always drops the background image flag in renderConfig.
        renderConfig.isUseBgImgPath(false);
        renderConfig.setBgColor(color);
        if( readerCore != null) {

            // The enable flag is re-read after changeBgColor so the core gets the bitmask as that
            // call left it.
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            boolean nowNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();

            readerCore.setConfigEnableFlag(flag);
            readerCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            if (nowNightMode != lastNightMode) {
                readerCore.applyConfigChange();
            }
            readerCore.onRefreshPage(false);
        }
    }

    @Override
    public void fontColorTo(int color) {
        ConfigMgr.getInstance().getReadConfig().changeFontColor(color);

        // renderConfig is set directly here because changeFontColor does not receive it.
        renderConfig.setFontColor(color);

        if( readerCore != null) {
            boolean bNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();

            readerCore.setConfigFontColor(renderConfig.getFontColor());

            readerCore.applyConfigChange();
            readerCore.onRefreshPage(true);
        }

    }

    @Override
    public void useBgImg(boolean use) {
        // Only the local renderConfig flag changes here; nothing is persisted or pushed to the
        // core.
        renderConfig.isUseBgImgPath(use);
        rerender(false);
    }

    @Override
    public void fontFamilyTo(String fontFamily, int fontType) {
        // fontType 0 goes through changeFontFamilyTo and setConfigFontFamily. Any other value goes
        // through changeFontEnFamilyTo and setConfigFontEnFamily.
        if(fontType == 0) {
            ConfigMgr.getInstance().getReadConfig().changeFontFamilyTo(fontFamily, renderConfig);
            if( readerCore != null) {
                readerCore.setConfigFontFamily(renderConfig.getFontFamily());

                readerCore.applyConfigChange();
                readerCore.onRefreshPage(true);
            }
        }else {
            ConfigMgr.getInstance().getReadConfig().changeFontEnFamilyTo(fontFamily, renderConfig);
            if( readerCore != null) {
                readerCore.setConfigFontEnFamily(renderConfig.getFontEnFamily());
                readerCore.applyConfigChange();
                readerCore.onRefreshPage(true);
            }
        }
        // Both statements run after either branch and even without a core, so the static activity
        // flag and the feature task are set on every call.
        Activity_BookBrowser_TXT.fontFamilyChanged = true;
        TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_5);

    }

    @Override
    public void lineSpaceTo(float lineSpace) {
        // Line spacing is stored only in renderConfig, not persisted through ConfigMgr. The inner
        // line spacing is half the outer value, e.g. 1.2 gives 0.6.
        renderConfig.setLineSpace(lineSpace);
        if( readerCore != null) {
            readerCore.setConfigLineSpacePer(renderConfig.getLineSpace());
            readerCore.setConfigLineSpaceInnerPer(renderConfig.getLineSpace() * 0.5f);

            readerCore.applyConfigChange();
            readerCore.onRefreshPage(true);
        }

    }

    @Override
    public void sectSpaceTo(float sectSpace) {
        renderConfig.setSectSapce(sectSpace);
        if( readerCore != null) {
            readerCore.setConfigSectSpacePer(renderConfig.getSectSpace());
            // Section spacing uses the same value for the outer and the inner setting, unlike line
            // spacing.
            readerCore.setConfigSectSpaceInnerPer(renderConfig.getSectSpace());

            readerCore.applyConfigChange();
            readerCore.onRefreshPage(true);
        }
    }

    @Override
    public void indentCharTo(float chars) {
        // Only renderConfig changes; the core is not told about the new indent here.
        renderConfig.setIndentWidth(chars);
        rerender(true);

    }

    @Override
    public void enableShowInfoBar(boolean enable) {
    }

    @Override
    public void enableRealBook(boolean enable) {
    }

    @Override
    public void paddingLRTo(int value, boolean isFineBook) {
        getRenderConfig();

        // Both sides get the same value. applyPadding then keeps left as this value plus the left
        // safe inset, and may raise right in landscape.
        renderConfig.setPaddingLeft(value);
        renderConfig.setPaddingRight(value);

        applyPadding(isFineBook);

    }

    @Override
    public void paddingTBTo(int value, boolean isFineBook) {
        getRenderConfig();

        // Top and bottom share one value. applyPadding may replace either with
        // DisplayUtil.safePaddingSize when its conditions hold.
        renderConfig.setPaddingTop(value);
        renderConfig.setPaddingBottom(value);
        applyPadding(isFineBook);

    }

    public void marginLRTo(int value, int layoutMode) {
        // Margins go only into renderConfig; neither the persisted config nor the core is updated
        // here.
        renderConfig.setMarginLeft(value);
        renderConfig.setMarginRight(value);

        rerender(true);

        Util.pixelToIn(APP.getAppContext(), value);

        switch (layoutMode) {
            default:
        }
    }

    public void marginTBTo(int value, int layoutMode) {
        renderConfig.setMarginTop(value);
        renderConfig.setMarginBottom(value);
        rerender(true);
        Util.pixelToIn(APP.getAppContext(), value);

        switch (layoutMode) {
            default:
        }

    }

    @Override
    public void themeTo(String name) {
        // changeThemeTo fills renderConfig with the theme's colours and background. Those are
        // pushed together with the enable flag before applying and refreshing.
        ConfigMgr.getInstance().getReadConfig().changeThemeTo(name, renderConfig);
        if( readerCore != null) {
            readerCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            readerCore.setConfigFontColor(renderConfig.getFontColor());
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            readerCore.setConfigEnableFlag(flag);

            readerCore.applyConfigChange();
            readerCore.onRefreshPage(true);
        }
    }

    //style
    @Override
    public void styleTo(String name) {
        // styleTo pushes spacing and the flag and applies the change, but issues no onRefreshPage,
        // unlike themeTo.
        ConfigMgr.getInstance().getReadConfig().changeStyleTo(name, renderConfig);

        if( readerCore != null) {
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();

            readerCore.setConfigLineSpacePer(renderConfig.getLineSpace());
            readerCore.setConfigLineSpaceInnerPer(renderConfig.getLineSpace() * 0.5f);
            readerCore.setConfigSectSpacePer(renderConfig.getSectSpace());
            readerCore.setConfigSectSpaceInnerPer(renderConfig.getSectSpace());

            readerCore.setConfigEnableFlag(flag);
            // Logs the spacing that was just pushed to the core.
            LOG.E("LOG", "LineSpace:" + renderConfig.getLineSpace() + ",SectSpace:" + renderConfig.getSectSpace());
            readerCore.applyConfigChange();
        }
    }

    @Override
    public void layoutTo(String name, int layoutMode, boolean gl, boolean isFineBook) {
        getRenderConfig();
        Config_Read readConfig = ConfigMgr.getInstance().getReadConfig();
        // applyPadding reads its paddings from renderConfig, so changeLayoutTo must have written
        // them there before it is called.
        readConfig.changeLayoutTo(name, layoutMode, renderConfig);
        applyPadding(isFineBook);
    }

    public void layoutModeTo(int layoutMode) {
        // Only persisted; renderConfig is passed along but the core is not updated.
        ConfigMgr.getInstance().getReadConfig().changeLayoutModeTo(layoutMode, renderConfig);
    }

    public void enableNightMode(boolean enable, boolean isFineBook)
    {
        // The general night flag is persisted first and on every path. Without a core, the
        // fine-book branch changes nothing else.
        ConfigMgr.getInstance().getGeneralConfig().changeNight(enable);
        if(isFineBook == false) {
            // The ordinary path reuses themeTo with either the night style file or the current
            // style name.
            if (enable)
                themeTo(ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile);
            else
                themeTo(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle);
        }else
        {
            if( readerCore != null) {
                if (enable)
                    ConfigMgr.getInstance().getReadConfig().changeThemeTo(ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile, renderConfig);
                else
                    ConfigMgr.getInstance().getReadConfig().changeThemeTo(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle, renderConfig);

                // clear bit 0x2, set bits 0x10, 0x20 and 0x100
                int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
                // Example: flag 0x3 becomes 0x1 after the mask and 0x131 after the OR. The
                // adjusted value is only sent to the core, never written back to the read config.
                flag &= 0xfffffffd;
                flag |= 0x10 | 0x20 | 0x100;

                // The colours come from a fresh RenderConfig built after changeThemeTo, not from
                // the renderConfig field.
                RenderConfig renderCfg = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
                readerCore.setConfigBg(renderCfg.getBgColor(), renderCfg.getBgImgPath(), renderCfg.isUseBgImgPath());
                readerCore.setConfigFontColor(renderCfg.getFontColor());
                readerCore.setConfigEnableFlag(flag);

                readerCore.applyConfigChange();
                readerCore.onRefreshPage(true);
            }
        }
    }

    public void enableTwoPage(boolean enable)
    {
        // Persisting first matters because applyEnableFlag re-reads the whole bitmask from the
        // read config.
        ConfigMgr.getInstance().getReadConfig().enableTwoPage(enable);

        applyEnableFlag();
    }

    public void enableCustomLightUp(boolean enable)
    {
        // Only persisted; the enable bitmask is not pushed here.
        ConfigMgr.getInstance().getReadConfig().enableCustomLightUp(enable);

    }

    public void enableRestMind(boolean enable)
    {
        ConfigMgr.getInstance().getReadConfig().enableRestMind(enable);
    }


    @Override
    public void enableShowSysBar(boolean enable)
    {
        ConfigMgr.getInstance().getReadConfig().enableShowSysBar(enable);
        applyEnableFlag();
    }

    public void enableShowImmersive(boolean enable)
    {
        ConfigMgr.getInstance().getReadConfig().enableShowImmersive(enable);
        applyEnableFlag();
    }


    public void  enableShowLastLine(boolean enable)
    {
        ConfigMgr.getInstance().getReadConfig().enableShowLastLine(enable);

    }

    public void  enableVolumeKey(boolean enable)
    {
        ConfigMgr.getInstance().getReadConfig().enableVolumeKey(enable);
        applyEnableFlag();
    }

    public void  enableGlobalRealBook(boolean enable)
    {
        // The AND can keep or clear real-book mode in renderConfig but never set it: enable true
        // leaves it as it was, false clears it.
        renderConfig.IsRealBookMode(renderConfig.IsRealBookMode() & enable);
        ConfigMgr.getInstance().getReadConfig().enableRealBook(enable);
        applyEnableFlag();
    }

    public void enableGlobalIndent(boolean enable) {
        // Indent is stored both locally and persistently, but the core is not notified.
        renderConfig.setEnableIndent(enable);
        ConfigMgr.getInstance().getReadConfig().enableIndent(enable);

    }

    public void  enableShowTopInfoBar(boolean enable) {
        renderConfig.setEnableShowTopInfoBar(enable);
        ConfigMgr.getInstance().getReadConfig().enableShowTopInfoBar(enable);
        applyEnableFlag();
    }

    public void  enableShowBottomInfoBar(boolean enable) {
        renderConfig.setEnableShowBottomInfoBar(enable);
        ConfigMgr.getInstance().getReadConfig().enableShowBottomInfoBar(enable);
        applyEnableFlag();
    }


    public void  enableShowBatteryNumber(boolean enable) {
        // These display toggles are only persisted.
        ConfigMgr.getInstance().getReadConfig().enableShowBatteryNumber(enable);
    }

    public void  enableShowPositionByPage(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableShowPositionByPage(enable);
    }

    public void enableFullScreenNextPage(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableFullScreenNextPage(enable);
        applyEnableFlag();
    }

    public void enableOpenGL(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableOpenGL(enable);
        applyEnableFlag();
    }
    public void enableChmZoom(boolean enable) {
        ConfigMgr.getInstance().getReadConfig().enableChmZoom(enable);
    }
    public void enablePushSwitch(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().changePush(enable);
    }

    public void enableCommunityTipSwitch(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().changeCommunityTip(enable);
    }

    public void enableMsgBanner(boolean enable) {
        ConfigMgr.getInstance().getGeneralConfig().changeMsgBanner(enable);
    }
    public void customLightUpTimeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeCustomLightUpTimeTo(value);
    }
    public void restMindTimeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(value);
    }
    public void restReadProgStyleTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgStyleTo(value);
    }
    public void restReadProgressModeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgressModeTo(value);
    }
    public void turnBookEffectTo(int value) {
        // The comparison uses the stored mode before changeTurnBookEffectTo overwrites it, so the
        // feature task is queued only when the effect actually changes.
        if(value != ConfigMgr.getInstance().getReadConfig().mBookEffectMode) {
            TaskMgr.getInstance().addFeatureTask(TaskUploadData.FEATURE_ID_12);
        }
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(value);

        if (readerCore != null) {
            readerCore.setConfigEffectMode(value);
            // The turn effect is reloaded so the new mode takes effect before the refresh.
            readerCore.reloadTurnEffect();

            readerCore.onRefreshPage(true);
        }
    }
    public void autoScrollEffectTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollEffectTo(value);
    }
    public void screenDirectionTo(int value) {
        // The setters from here to recentListSortTypeTo only persist values in the read or general
        // config.
        ConfigMgr.getInstance().getReadConfig().changeScreenDirctionTo(value);
    }
    public void ebk3CacheChapLenTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeEbk3CacheChapLen(value);
    }
    public void readModeTo(Config_Read.ReadMode value) {
        ConfigMgr.getInstance().getReadConfig().changeReadModeTo(value);
    }

    //AutoRead
    public void autoScrollSpeedTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollSpeedTo(value);
    }

    //TTS
    public void ttsModeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSModeTo(value);
    }
    public void ttsSpeedTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSSpeedTo(value);
    }
    public void ttsVoiceLocalTo(String value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceLocalTo(value);
    }
    public void ttsVoiceOnlineTo(String value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceOnlineTo(value);
    }
    public void ttsRestMindTimeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSRestMindTime(value);
    }

    public void ttsExitTimeoutTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSExitTimeout(value);
    }

    //General
    public void disableAnimation(boolean disable) {
        ConfigMgr.getInstance().getGeneralConfig().disableAnimation(disable);
    }

    public void disableBookShelfCoverFlow(boolean disable) {
        ConfigMgr.getInstance().getGeneralConfig().disableBookShelfCoverFlow(disable);
    }

    public void disableOnlineCover(boolean disable) {
        ConfigMgr.getInstance().getGeneralConfig().disableOnlineCover(disable);
    }

    public void readerSkinTo(String skinName) {
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(skinName);
    }

    //DebugMode
    public void enableDebugDrawRenderArea(boolean enable)
    {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawRenderArea(enable);
    }
    public void enableDebugDrawMarginArea(boolean enable)
    {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawMarginArea(enable);
    }

    public void enableDebugDrawSectArea(boolean enable)
    {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawSectArea(enable);
    }

    public void enableDebugDrawLineArea(boolean enable)
    {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawLineArea(enable);
    }

    //bookShelf
    public void recentListSortTypeTo(int type) {
        ConfigMgr.getInstance().getGeneralConfig().changeRecentListSortTypeTo(type);
    }

    /**
     * Returns the live field, so changes made by callers are seen by every later setter here.
     */
    public RenderConfig getRenderConfig() {
        return renderConfig;
    }

    private void rerender(boolean reRender) {
    }

    private void applyEnableFlag() {
        // Reading the complete bitmask lets one helper serve every toggle. The order is set, then
        // apply, then refresh.
        if( readerCore != null) {
            int flag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();

            readerCore.setConfigEnableFlag(flag);
            readerCore.applyConfigChange();
            readerCore.onRefreshPage(true);
        }

    }
    public void enableAnnotation(boolean isEnable) {
        ConfigMgr.getInstance().getReadConfig().enableAnnotation(isEnable);
    }

    public void changeLauguage(boolean fanti)
    {
        ConfigMgr.getInstance().getReadConfig().changeLanguage(fanti);
        if( readerCore != null) {

            // true maps to 1 and false to 0 for the core.
            readerCore.setConfigLanguage(fanti ? 1:0);

            readerCore.applyConfigChange();
            readerCore.onRefreshPage(true);
        }

    }

    public void changeHVLayout(boolean isVLayout)
    {
        ConfigMgr.getInstance().getReadConfig().changeHVLayout(isVLayout);
        if( readerCore != null) {

            readerCore.setConfigIsVerticalLayout(isVLayout);

            readerCore.applyConfigChange();
            // The turn effect is reloaded after the layout change is applied, before the refresh.
            readerCore.reloadTurnEffect();
            readerCore.onRefreshPage(true);
        }
    }

    public void enableCloud(boolean isEnable)
    {
        // Only persisted.
        ConfigMgr.getInstance().getReadConfig().changeAutoCloud(isEnable);

    }

    private void applyPadding(boolean isFineBook) {
        // Does nothing when there is no core. Paddings are recomputed from renderConfig and screen
        // state on every call.
        if( readerCore != null && renderConfig != null) {
            Config_Read readConfig = ConfigMgr.getInstance().getReadConfig();
            int paddingTop, paddingBottom, paddingRight;

            boolean hasNav = false;
            boolean isScreenPortrait = true;
            Activity activity = APP.getCurrActivity();
            // Without an ActivityBase activity the defaults stand: no navigation bar and portrait.
            if(activity != null && activity instanceof ActivityBase) {
                hasNav = ((ActivityBase) activity).phoneHasNav();
                isScreenPortrait = ((ActivityBase) activity).isScreenPortrait();
            }
            // Safe top padding replaces the configured top only with safe padding enabled, no top
            // info bar, no system bar, not a fine book, and portrait.
            boolean bPaddingTop = DisplayUtil.enableSafePadding && (!readConfig.mEnableShowTopInfobar)
                    && !readConfig.mEnableShowSysBar && !isFineBook && isScreenPortrait;
            paddingTop = bPaddingTop ? DisplayUtil.safePaddingSize : renderConfig.getPaddingTop();

            // Bottom follows the same rule, except that it checks the bottom info bar and the
            // absence of a navigation bar instead of the system bar.
            boolean bPaddingBottom = DisplayUtil.enableSafePadding && (!readConfig.mEnableShowBottomInfobar) && !hasNav && !isFineBook && isScreenPortrait;
            paddingBottom = bPaddingBottom ? DisplayUtil.safePaddingSize : renderConfig.getPaddingBottom();

            boolean bPaddingRight = DisplayUtil.enableSafePadding && !hasNav && !isScreenPortrait;
            // In landscape without a navigation bar, right padding is at least two thirds of the
            // safe size in integer division. For example, safe size 30 and configured 10 give
            // max(20, 10) = 20.
            paddingRight = bPaddingRight ? Math.max(DisplayUtil.safePaddingSize * 2 / 3, renderConfig.getPaddingRight()) : renderConfig.getPaddingRight();

            // The left safe inset is always added on top of the configured left padding, whatever
            // the orientation.
            int paddingLeft = renderConfig.getPaddingLeft() + DisplayUtil.getSafeInsets()[0];

            readerCore.setConfigPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            readerCore.applyConfigChange();
            readerCore.onRefreshPage(true);
        }
    }


}
