/*
 * Keeps one shared ad controller that holds request parameters, a signer and the parsed ad
 * schedule, and hands all network work to AdService by starting it with action intents. The
 * setters fill the static SupportedPlatforms lists and the params map, and requestSchedule then
 * turns them into a signed form body for the service to post. loadSchedule parses the stored
 * schedule file into an AdList, and only after that do getAdByPosition and downloadResources have
 * anything to work with. requestSchedule and reportLog send nothing until a signer is set, because
 * both body builders return null without one. The ad history is loaded in the constructor and
 * written back by refreshLoader.
 */
package com.torbedor.ad;

import android.content.Context;
import android.content.Intent;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import app.ad.Ad;
import app.ad.AdHistory;
import app.ad.AdList;
import app.ad.ScoredPlacement;

import app.util.CacheDirs;
import app.util.DeviceUtils;
import app.util.FileUtils;
import app.util.Logger;
import app.util.SupportedPlatforms;

import com.torbedor.iReader.app.URL;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AdManager {
    /**
     * Shared instance, built only once inside getInstance while the class lock is held.
     */
    private static AdManager instance;
    /**
     * Fields sent with every schedule request. buildScheduleBody also writes the support lists,
     * timestamp and sign into this same map, so those entries stay in it and are overwritten on
     * each later call.
     */
    private ArrayMap<String, String> params = new ArrayMap<String, String>();
    /**
     * Parsed schedule. It is null until loadSchedule succeeds, and getAdByPosition and
     * downloadResources return early while it is null.
     */
    private AdList schedule;
    private AdHistory loader;
    private RequestSigner signer;
    private static final String SUPPORT_PLATFORM_KEY = "support_platform";
    private static final String SUPPORT_AD_TYPE_KEY = "support_ad_type";
    private static final String SUPPORT_POSITION_KEY = "support_position";
    private static final String APP_ID_KEY = "app_id";

    public static AdManager getInstance() {
        // The lock makes sure that concurrent first calls build only one AdManager.
        synchronized (AdManager.class) {

            if (instance == null) {
                instance = new AdManager();
            }
        }
        return instance;
    }

    private AdManager() {
        // The files root is created before the history database is loaded from its CacheDirs path.
        ensureRootDir();
        loader = AdHistory.load(CacheDirs.getHistoryDbPath());
    }

    public void useTestServer() {
        // requestSchedule reads this static URL when it starts the service, so this call only
        // affects requests made after it.
        SupportedPlatforms.serverUrl = URL.URL_BASE_PHP + "/api/internal.do";
    }

    public void setSigner(RequestSigner signer) {
        this.signer = signer;
    }

    public void setSupportPlatforms(int types[]) {

        // A null array is ignored and the previous static list stays. buildScheduleBody joins
        // these values with commas into the request.
        if (types != null) {
            SupportedPlatforms.supportPlatforms = types;
        }
    }

    public void setSupportAdTypes(int types[]) {

        if (types != null) {
            SupportedPlatforms.supportAdTypes = types;
        }
    }

    public void setSupportPositions(String[] positions) {

        if (positions != null) {
            SupportedPlatforms.supportPositions = positions;
        }
    }

    public void setAppId(String appid) {
        // Adding an app id makes params non-empty, and buildScheduleBody needs that before it will
        // build a body.
        params.put(APP_ID_KEY, appid);
    }

    /**
     * if there are some params provided by business, add them into the request
     */
    public void addParams(Map<String, String> newParams) {
        // Keys that are already present, including app_id, are replaced by the new values.
        params.putAll(newParams);
    }

    public AdHistory getLoader() {
        return loader;
    }

    public ScoredPlacement getAdByPosition(String position) {
        // Returns null when no schedule is loaded or the position is null or empty. Otherwise the
        // choice is left to AdList.selectAd.
        if (schedule == null || TextUtils.isEmpty(position)) {
            return null;
        }
        return schedule.selectAd(position);
    }

    public boolean loadSchedule(Context ctx) {
        // A missing or empty file leaves the current schedule unchanged. Text that AdList.parse
        // rejects sets the schedule to null, and the method returns false.
        boolean ret = false;
        File f = DeviceUtils.getScheduleFile(ctx);
        if (f != null) {
            String jsonStr = FileUtils.readFileToString(f);
            if (!TextUtils.isEmpty(jsonStr)) {
                Logger.info("AD", "AdSchedule:" + jsonStr);
                schedule = AdList.parse(jsonStr);
                Logger.info("AD", "load AdSchedule:" + String.valueOf(schedule != null));
                ret = schedule != null;
            }
        }
        return ret;
    }

    /**
     * Fetch latest ad schedule.
     * 
     * The advertisement will be a cached AdSchedule, which can be pulled by
     * calling {@link #getAdByPosition(String)}
     * 
     */
    public void requestSchedule(Context ctx) {
        if (ctx == null)
            return;
        // A null body, caused by no signer or an empty params map, means the service is never
        // started.
        byte[] data = buildScheduleBody();
        if (data != null) {
            Intent i = new Intent(ctx, AdService.class);
            i.setAction("com.torbedor.ad.update.adschedule");
            // The URL is copied from the static field at this moment, so a later useTestServer
            // call does not change a request that is already queued.
            i.putExtra("url", SupportedPlatforms.serverUrl);
            i.putExtra("data", data);
            ctx.startService(i);
        }
    }

    /**
     * Pre-download resources provided by current ad schedule
     */
    public void downloadResources(Context ctx) {
        if (schedule == null || ctx == null)
            return;
        // Each active ad gets its own service start. The service skips any URL whose cached file
        // or temp file already exists, so repeated calls do not fetch the same resource twice.
        List<Ad> ads = schedule.getActiveAds();
        int size = ads.size();
        for (int i = 0; i < size; i++) {
            Ad ad = ads.get(i);
            if (ad != null) {
                Intent intent = new Intent(ctx, AdService.class);
                intent.setAction("com.torbedor.ad.download.resource");
                intent.putExtra("type", ad.getResource().getType());
                intent.putExtra("url", ad.getResource().getUrl());
                ctx.startService(intent);
            }
        }
    }

    public void refreshLoader() {
        if (loader != null) {
            // Writes the in-memory history back to the same database path it was loaded from.
            loader.save(CacheDirs.getHistoryDbPath());
        }
    }

    public void reportLog(Context ctx, int action, Map<String, String> logParams) {
        // No max_retry extra is set here, so the service uses its default retry count. Nothing is
        // sent when the signer is unset or logParams is null or empty.
        byte[] postData = buildReportBody(action, logParams);
        if (postData != null) {
            Intent intent = new Intent(ctx, AdService.class);
            intent.setAction("com.torbedor.ad.report.log");
            intent.putExtra("data", postData);

            intent.putExtra("url", URL.URL_BASE_PHP + "/ad-agent/slog");
            ctx.startService(intent);
        }
    }

    /**
     * Produces data=<url-encoded JSON>&sign_type=RSA&sign=<url-encoded signature>. The JSON holds
     * every report entry plus action and timestamp.
     */
    private byte[] buildReportBody(int action, Map<String, String> reportParams) {

        byte[] ret = null;
        if (signer == null || reportParams == null || reportParams.isEmpty()) {
            return null;
        }
        try {

            JSONObject obj = new JSONObject();
            Iterator<Map.Entry<String, String>> iter = reportParams.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                if (entry != null) {
                    String key = entry.getKey();
                    String value = entry.getValue();

                    // Under org.json a null value leaves the key out of the JSON.
                    obj.put(key, value);
                }
            }
            
            // These are added after the caller's entries, so a caller key named action or
            // timestamp is overwritten.
            obj.put("action", String.valueOf(action));
            obj.put("timestamp", String.valueOf(System.currentTimeMillis()));
            String data = obj.toString();

            // build request body
            StringBuilder sb = new StringBuilder();
            sb.append("data");
            sb.append("=");
            sb.append(DeviceUtils.urlEncode(data));

            sb.append("&");

            sb.append("sign_type");
            sb.append("=RSA");

            sb.append("&");

            sb.append("sign");
            sb.append("=");
            // The signature covers the raw JSON string, not its URL-encoded form.
            sb.append(DeviceUtils.urlEncode(signer.sign(data)));

            try {
                ret = sb.toString().getBytes("utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {

        }

        return ret;
    }

    private byte[] buildScheduleBody() {
        byte[] ret = null;
        if (signer != null && !params.isEmpty()) {

            try {
                // Each call refreshes the three support lists and the timestamp, so every request
                // reflects the current static settings and a new time.
                params.put(SUPPORT_PLATFORM_KEY, DeviceUtils.join(SupportedPlatforms.supportPlatforms, ','));
                params.put(SUPPORT_AD_TYPE_KEY, DeviceUtils.join(SupportedPlatforms.supportAdTypes, ','));
                params.put(SUPPORT_POSITION_KEY, DeviceUtils.join(SupportedPlatforms.supportPositions, ','));
                params.put("timestamp", String.valueOf(System.currentTimeMillis()));
                String query = DeviceUtils.buildQueryString(params);
                // Sign is put into the map only after the query string is built, so the signature
                // covers every other entry present at that point.
                params.put("sign", signer.sign(query));

                // The body is encoded from the whole map, which now includes sign.
                String body = DeviceUtils.encodeParams(params);
                Logger.debug("http", "send:" + body);

                ret = body.getBytes("utf-8");

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return ret;
    }

    private void ensureRootDir() {
        String rootPath = CacheDirs.getFilesDirPath();
        // Nothing is created when CacheDirs gives an empty path.
        if (!TextUtils.isEmpty(rootPath)) {
            File f = new File(rootPath);
            if (!f.exists() || !f.isDirectory()) {
                f.mkdirs();
            }
        }
    }

}
