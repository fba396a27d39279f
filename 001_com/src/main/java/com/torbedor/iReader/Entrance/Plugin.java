/*
 * Opens the download screens for fonts, skins and plugins, plus the generic download list. Each
 * can pass an array of download paths under the "downloads" extra. The PDF, Office, TTS and
 * dictionary entries build that array from one fixed plugin name through FileDownloadConfig; the
 * PDF entry does so only when its plugin is missing or needs an update. Each launch ends with the
 * push-left slide applied to APP's current activity rather than to the activity passed in.
 */
package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.Util;

/**
 * Holds no state; the public constructor is empty and every method shown is static.
 */
public class Plugin
{

    public Plugin()
    {
    }

    /**
     * When called from the text reader, the reader is prepared before the font page covers it. A
     * requestCode of 0 starts the page without a result; any other value starts it for a result
     * with that code.
     */
    public static final void startFont(Activity activity, String downloads[], int requestCode)
    {
        if(activity != null)
        {
            if(activity instanceof Activity_BookBrowser_TXT)
                ((Activity_BookBrowser_TXT)activity).prepareForFontPage();
            Intent intent = new Intent(activity, com.torbedor.iReader.fileDownload.UI.ActivityAllFont.class);
            // A null array leaves the "downloads" extra unset, so the target receives no download
            // list.
            if(downloads != null)
                intent.putExtra("downloads", downloads);
            if(requestCode != 0)
                activity.startActivityForResult(intent, requestCode);
            else
                activity.startActivity(intent);
            // The animation is applied to APP's current activity, not to the activity parameter.
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * skinPos is sent under "skin_pos" on every call, and the page is started without a result.
     */
    public static final void startSkin(Activity activity, String downloads[], int skinPos)
    {
        if(activity != null)
        {
            Intent intent = new Intent(activity, com.torbedor.iReader.fileDownload.UI.ActivitySkin.class);
            intent.putExtra("skin_pos", skinPos);
            if(downloads != null)
                intent.putExtra("downloads", downloads);
            activity.startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public static final void startPlugin(Activity activity, String downloads[])
    {
        if(activity != null)
        {
            Intent intent = new Intent(activity, com.torbedor.iReader.fileDownload.UI.ActivityPluginMain.class);
            if(downloads != null)
                intent.putExtra("downloads", downloads);
            activity.startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Starts the generic download list, passing the optional paths under "downloads".
     */
    public static final void startDownload(Activity activity, String downloads[])
    {
        Intent intent = new Intent(activity, com.torbedor.iReader.fileDownload.UI.ActivityDownload.class);
        if(downloads != null)
            intent.putExtra("downloads", downloads);
        activity.startActivity(intent);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * The "downloads" extra is added only when "pluginwebdiff_pdf" is not installed or
     * SlideManager reports a PDF update; otherwise the plugin page opens with no download request.
     */
    public static final void startPluginPDF(Activity activity)
    {
        if(activity != null)
        {
            Intent intent = new Intent(activity, com.torbedor.iReader.fileDownload.UI.ActivityPluginMain.class);
            if(!PluginManager.isInstall("pluginwebdiff_pdf") || SlideManager.getInstance().isPdfNeedUpdate())
            {
                String downloads[] = {
                    FileDownloadConfig.getDownloadFullPath("pluginwebdiff_pdf")
                };
                intent.putExtra("downloads", downloads);
            }
            activity.startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    /**
     * Office, like the TTS and dictionary entries below, requests its plugin's download path on
     * every call, with no installed check.
     */
    public static final void startPluginOffice(Activity activity)
    {
        if(activity != null)
        {
            Intent intent = new Intent(activity, com.torbedor.iReader.fileDownload.UI.ActivityPluginMain.class);
            String downloads[] = {
                FileDownloadConfig.getDownloadFullPath("plugin_office")
            };
            intent.putExtra("downloads", downloads);
            activity.startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public static final void startPluginTTS(Activity activity)
    {
        if(activity != null)
        {
            Intent intent = new Intent(activity, com.torbedor.iReader.fileDownload.UI.ActivityPluginMain.class);
            String downloads[] = {
                FileDownloadConfig.getDownloadFullPath("plugin_tts")
            };
            intent.putExtra("downloads", downloads);
            activity.startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    public static final void startPluginDICT(Activity activity)
    {
        if(activity != null)
        {
            Intent intent = new Intent(activity, com.torbedor.iReader.fileDownload.UI.ActivityPluginMain.class);
            String downloads[] = {
                FileDownloadConfig.getDownloadFullPath("plugin_dict2")
            };
            intent.putExtra("downloads", downloads);
            activity.startActivity(intent);
            Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
        }
    }
}
