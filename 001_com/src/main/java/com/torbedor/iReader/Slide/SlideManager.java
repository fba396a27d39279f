/*
 * Keeps the parsed slide configuration in one list: lines from config task 8 first, then extra
 * lines from task 19, with baseCount marking where the extras begin. The list is built lazily from
 * TaskFileStore, rebuilt whole by parseConfig, and has only its tail replaced by parseExtraConfig;
 * both set forceRefresh. findPluginRow searches the list for the plugin row. checkPdfVersion
 * compares the installed PDF plugin's version with the newest one offered.
 */
package com.torbedor.iReader.Slide;

import com.torbedor.iReader.Platform.msg.channel.TaskFileStore;
import com.torbedor.iReader.account.UserInfoFetcher;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.StringUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The slide configuration (config task 8, extra rows in task 19): {"lines":[{"rows":[{"type",
 * "name","children":[{"name","showName","version","applyVersion","url","iconUrl","crc"}]}]}]}.
 * The row of type "plugin" lists the plugins that can be downloaded; from it the PDF plugin is
 * checked for updates.
 */
public class SlideManager {

    private static final String PDF_PLUGIN = "pluginwebdiff_pdf";
    private static SlideManager instance;

    /**
     * Null until first read, and never null after that.
     */
    private ArrayList<SlideLine> lines;
    /**
     * Number of base lines at the front of lines; every line from this index on came from task 19.
     */
    private int baseCount;
    private boolean pdfNeedUpdate;
    /**
     * Set on every config or account change, and cleared only through setForceRefresh.
     */
    private boolean forceRefresh;

    public static synchronized SlideManager getInstance() {
        if (instance == null) {
            instance = new SlideManager();
        }
        return instance;
    }

    private static ArrayList<SlideLine> parseLines(String msg) {
        ArrayList<SlideLine> result = new ArrayList<SlideLine>();
        if (StringUtil.isEmpty(msg)) {
            // An empty or missing config yields an empty list, never null.
            return result;
        }
        try {
            JSONArray array = new JSONObject(msg).optJSONArray("lines");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject line = array.optJSONObject(i);
                if (line != null) {
                    result.add(SlideLine.fromJson(line));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private synchronized ArrayList<SlideLine> getLines() {
        if (lines == null) {
            lines = parseLines(TaskFileStore.getInstance().getData(String.valueOf(8)));
            // baseCount must be taken before the extras are appended; otherwise the tail could not
            // be told apart later.
            baseCount = lines.size();
            lines.addAll(parseLines(TaskFileStore.getInstance().getData(String.valueOf(19))));
        }
        return lines;
    }

    public synchronized void parseConfig(String msg) {
        lines = parseLines(msg);
        baseCount = lines.size();
        // The extras are re-read from the stored task 19 data, so a new base config keeps them.
        lines.addAll(parseLines(TaskFileStore.getInstance().getData(String.valueOf(19))));
        forceRefresh = true;
        // The PDF update check runs on every new base config, after the lines are in place.
        checkPdfVersion();
    }

    public synchronized void parseExtraConfig(String msg) {
        ArrayList<SlideLine> current = getLines();
        current.subList(baseCount, current.size()).clear();
        current.addAll(parseLines(msg));
        forceRefresh = true;
    }

    public synchronized SlideRow findPluginRow() {
        for (SlideLine line : getLines()) {
            for (SlideRow row : line.rows) {
                // The first plugin row in line and row order wins; null is returned when no line
                // has one.
                if (row.isPlugin()) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * The PDF plugin needs an update when it is installed and the plugin row offers a newer one.
     */
    public void checkPdfVersion() {
        double installed = PluginManager.getPluginVersion(PDF_PLUGIN);
        // An installed version of 0 or less never counts as needing an update. Installed 1.2 with
        // newest 1.3 gives true; 1.3 with 1.3 gives false.
        setPdfNeedUpdate(installed > 0 && PluginUtil.getPluginNewestVersion(PDF_PLUGIN) > installed);
    }

    public void setPdfNeedUpdate(boolean needUpdate) {
        pdfNeedUpdate = needUpdate;
    }

    public boolean isPdfNeedUpdate() {
        return pdfNeedUpdate;
    }

    public void setForceRefresh(boolean refresh) {
        forceRefresh = refresh;
    }

    /**
     * The account changed on a web page: its name, avatar and VIP state are read again.
     */
    public void checkAccountStatus() {
        forceRefresh = true;
        // Sets forceRefresh first, then starts a new UserInfoFetcher's fetch; the flag does not
        // wait for the fetch's result.
        new UserInfoFetcher().fetchUserInfo();
    }
}
