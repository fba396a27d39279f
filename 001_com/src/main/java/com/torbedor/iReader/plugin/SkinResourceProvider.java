/*
 * Supplies the Resources object for the reader's configured skin, caching one SkinResources
 * instance. It falls back to the application's own resources when the app is not initialised, when
 * no skin or the default skin is configured, or when building or updating the skin resources
 * throws.
 */
package com.torbedor.iReader.plugin;

import android.content.res.Resources;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.ITheme;

public class SkinResourceProvider
{
    /**
     * Reset to null whenever the default skin is in effect, so a later skin choice builds a fresh
     * instance.
     */
    private Resources skinResources;

    public Resources getSkinResources()
    {
        if(APP.isInited() && !TextUtils.isEmpty(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin) && !ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(ITheme.DEFAULT_SKIN_NAME))
        {
            if(skinResources == null)
            {
                try
                {
                    // Built from the application's assets, display metrics and configuration plus
                    // the configured skin name.
                    skinResources = new SkinResources(IreaderApplication.getInstance().getResources().getAssets(), IreaderApplication.getInstance().getResources().getDisplayMetrics(), IreaderApplication.getInstance().getResources().getConfiguration(), ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                    return skinResources;
                } catch (Exception e)
                {
                    e.printStackTrace();
                    return IreaderApplication.getInstance().getResources();
                }
            } else
            {
                // A changed skin name in the config replaces the cached instance rather than
                // reusing it.
                if(!ConfigMgr.getInstance().getGeneralConfig().mReaderSkin.equals(((SkinResources) skinResources).getSkinName()))
                {
                    skinResources = new SkinResources(IreaderApplication.getInstance().getResources().getAssets(), IreaderApplication.getInstance().getResources().getDisplayMetrics(), IreaderApplication.getInstance().getResources().getConfiguration(), ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
                    return skinResources;
                }

                // If the application's configuration has changed, such as after an orientation or
                // locale change, the cached instance is updated in place to match.
                if(IreaderApplication.getInstance().getResources().getConfiguration() != null && !IreaderApplication.getInstance().getResources().getConfiguration().equals(skinResources.getConfiguration()))
                {
                    try
                    {
                        skinResources.updateConfiguration(IreaderApplication.getInstance().getResources().getConfiguration(), IreaderApplication.getInstance().getResources().getDisplayMetrics());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        return IreaderApplication.getInstance().getResources();
                    }
                }
            }
            return skinResources;
        } else
        {
            skinResources = null;
            return IreaderApplication.getInstance().getResources();
        }
    }
}
