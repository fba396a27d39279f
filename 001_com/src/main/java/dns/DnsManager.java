/*
 * Fetches a remote network config on a background task and uses it to rewrite URL hosts.
 * checkMainProcess starts CheckTask, which resets the retry counter and calls requestConfig. That
 * request's listener retries on connection errors and passes a response to ConfigParser.parse. A
 * parsed config replaces config and a newly built dnsMap holding one randomly chosen backup per
 * replaceable domain. resolveUrl, getOriginalHost and isBackupHost map between original and backup
 * hosts through dnsMap; resolveCdnUrl and restoreCdnHost do the same for CDN hosts through
 * config.cdnBackups, keyed by file type. Until the first successful parse, each rewriting method
 * returns its input unchanged.
 */
package dns;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.torbedor.iReader.app.BackgroundTask;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import dnsconfig.DnsConfig;

import netconfig.ConfigParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton that fetches a signed config from the config URL on the app's server setting and uses it to rewrite
 * hosts in URLs. The config and host map are replaced as a whole on each successful fetch, so
 * readers see either the old or the new set.
 */
public class DnsManager {

    public static final String TAG = "DnsManager";

    /**
     * Config endpoints used by requestConfig. The index is taken modulo the list size, so with the
     * single entry added in the constructor every retry requests the same URL.
     */
    private ArrayList<String> urls = new ArrayList<String>();
    /**
     * Maps each original host to the one backup host chosen for it. It stays null until a config
     * is parsed, and each later parse assigns a new map instead of editing the old one.
     */
    private ConcurrentHashMap<String, String> dnsMap;
    private Handler handler;

    private DnsConfig config;

    private static final String HTTP_PREFIX = "http://";

    private static final int MAX_RETRY_COUNT = 3;
    /**
     * Shared by the whole chain of requestConfig calls and reset to zero only by CheckTask, so one
     * check sends at most MAX_RETRY_COUNT extra requests.
     */
    private int retryCount = 0;

    private DnsManager() {
        handler = new Handler(Looper.getMainLooper());

        urls.add(URL.URL_BASE_PHP + "/cloudconf/confs");
    }

    private static DnsManager instance;

    /**
     * Creates the instance lazily. The null check is repeated inside the lock so that two threads
     * passing the first check do not each construct one.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            synchronized (DnsManager.class) {
                if (instance == null) {
                    instance = new DnsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns early only when this pid is listed under a process name other than the package name.
     * If the pid is not listed, or reading process info throws, the check still starts.
     */
    public void checkMainProcess() {

        try {
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> run = am.getRunningAppProcesses();
            String pkgName = IreaderApplication.getInstance().getPackageName();
            int pid = Process.myPid();

            for (ActivityManager.RunningAppProcessInfo ra : run) {
                if (ra.pid == pid) {
                    if (!ra.processName.equals(pkgName)) {
                        LOG.d("not UI or nocket process... " + pkgName);
                        return;
                    }
                }
            }

        } catch (Throwable ex) {
            LOG.e(" get process info::", ex);
        }

        BackgroundTask task = new BackgroundTask(new CheckTask());
        task.start();
    }

    /**
     * Picks a random starting index into urls; with one entry this is always 0.
     */
    private class CheckTask implements Runnable {

        public void run() {
            LOG.v("startCheck");
            retryCount = 0;
            requestConfig(randomIndex(urls.size()));
        }
    }

    public DnsConfig getConfig() {
        return config;
    }

    /**
     * Sends one GET whose query carries a fresh UUID. Event 0 triggers a retry at index + 1 while
     * retryCount < 3, event 5 parses the body, and other events are ignored. Example: starting at
     * index 0 with every request failing gives requests at indexes 0, 1, 2 and 3, then it stops.
     */
    private void requestConfig(final int index) {
        String randomNo = UUID.randomUUID().toString();
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase httpClient, int event, Object msgObj) {

                switch (event) {
                    // connection error: retry with the next config url
                    case 0:

                        if (retryCount < MAX_RETRY_COUNT) {

                            int tmpIndex = index;

                            retryCount++;
                            tmpIndex++;

                            requestConfig(tmpIndex);

                        }

                        break;
                    // response received
                    case 5:
                        if (msgObj instanceof String) {

                            String result = (String) msgObj;
                            DnsConfig backupBean = ConfigParser.parse(result);

                            // A null parse result (nonzero code, failed signature or an exception)
                            // keeps the previous config and dnsMap.
                            if (backupBean != null) {
                                config = backupBean;

                                // Only domains with replaceType 0 and a non-empty backup list get
                                // an entry, and each gets one backup picked at random. For
                                // example, three backups yield index 0, 1 or 2. Empty backup
                                // strings are skipped.
                                dnsMap = new ConcurrentHashMap<>();
                                for (String key : config.dnsDomains.keySet()) {

                                    DnsConfig.DnsDomain backup = config.dnsDomains.get(key);
                                    if (backup != null && backup.replaceType == 0 && backup.backups != null && backup.backups.size() > 0) {
                                        int length = backup.backups.size();
                                        int randomIndex = randomIndex(length);
                                        String backDns = backup.backups.get(randomIndex);
                                        if (!TextUtils.isEmpty(backDns)) {
                                            dnsMap.put(key, backDns);
                                        }

                                    }
                                }
                            }
                        }
                        break;
                }


            }
        });

        // The modulo keeps a growing retry index inside the list.
        String url = urls.get(index % urls.size()) + "?random=" + randomNo + "&p2=" + Device.p2 + "&p3=" + Device.APP_UPDATE_VERSION;

        httpChannel.get2(url);

    }

    /**
     * Math.random is in [0, 1), so the result runs from 0 to length - 1. For example, length 3
     * gives 0.0 to 2.99, truncated to 0, 1 or 2; length 0 gives 0.
     */
    private int randomIndex(int length) {
        return (int) (Math.random() * length);
    }

    /**
     * Looks up the host (without port) in dnsMap. String.replace swaps every occurrence of that
     * host text anywhere in the URL string. The input comes back unchanged if it is empty, no map
     * exists, the host is unmapped, or the backup is empty.
     */
    public String resolveUrl(String urlStr) {

        if (!TextUtils.isEmpty(urlStr) && dnsMap != null && dnsMap.size() != 0) {

            String sNewUrl = null;
            Uri uri = Uri.parse(urlStr);
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host) && dnsMap.containsKey(host)) {

                String backDns = dnsMap.get(host);
                if (!TextUtils.isEmpty(backDns)) {
                    sNewUrl = urlStr.replace(host, backDns);
                    LOG.e(sNewUrl);
                }

            }

            if (!TextUtils.isEmpty(sNewUrl)) {
                return sNewUrl;
            }

        }
        return urlStr;
    }

    /**
     * The lookup host includes ":port" when the URL gives one, so config keys must match that
     * form. index selects a backup position from 0 to 2. Example: backups [x, y] with index 1
     * gives y; index 2 returns the URL unchanged because the size is below 3.
     */
    public String resolveCdnUrl(String urlStr, String fileType, int index) {

        if (!TextUtils.isEmpty(urlStr) && !TextUtils.isEmpty(fileType) && index <= 2 && config != null && config.cdnBackups != null && config.cdnBackups.size() != 0) {

            String sNewUrl = null;
            Uri uri = Uri.parse(urlStr);
            String host = uri.getHost();

            int port = uri.getPort();
            if (port != -1) {
                host = host + ":" + port;
            }

            if (!TextUtils.isEmpty(host) && config.cdnBackups.containsKey(fileType)) {

                ConcurrentHashMap<String, CopyOnWriteArrayList<String>> bean = config.cdnBackups.get(fileType);

                if (bean != null && bean.containsKey(host)) {

                    CopyOnWriteArrayList<String> backups = bean.get(host);

                    if (backups != null && backups.size() >= index + 1) {

                        String newHost = backups.get(index);

                        if (!TextUtils.isEmpty(newHost)) {
                            sNewUrl = urlStr.replace(host, newHost);
                        }
                    }

                }

            }

            if (!TextUtils.isEmpty(sNewUrl)) {
                return sNewUrl;
            }
        }

        return urlStr;
    }

    /**
     * Appends ":port" only for an explicit positive port. If an exception is thrown, it is printed
     * and null is returned.
     */
    public String getHostWithPort(String urlStr) {

        String backHost = null;

        try {
            Uri uri = Uri.parse(urlStr);
            int port = uri.getPort();
            backHost = uri.getHost();

            if (port > 0) {
                backHost = backHost + ":" + port;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return backHost;
    }

    /**
     * Does the reverse of resolveCdnUrl. It scans every original host's backup list for the file
     * type and restores the first original whose list holds the URL host exactly. The host is
     * compared without its port. Map iteration order decides the winner when a backup sits under
     * two originals.
     */
    public String restoreCdnHost(String urlStr, String fileType) {

        if (!TextUtils.isEmpty(urlStr) && !TextUtils.isEmpty(fileType) && config != null && config.cdnBackups != null && config.cdnBackups.size() != 0) {

            Uri uri = Uri.parse(urlStr);
            String host = uri.getHost();

            if (config.cdnBackups.containsKey(fileType)) {

                ConcurrentHashMap<String, CopyOnWriteArrayList<String>> bean = config.cdnBackups.get(fileType);

                Iterator<String> iterator = bean.keySet().iterator();
                while (iterator.hasNext()) {

                    String key = iterator.next();
                    CopyOnWriteArrayList<String> backups = bean.get(key);

                    if (backups != null) {

                        for (int i = 0; i < backups.size(); i++) {
                            if (host.equals(backups.get(i))) {

                                urlStr = urlStr.replace(host, key);

                                return urlStr;
                            }
                        }

                    }
                }

            }

        }

        return urlStr;
    }

    /**
     * containsValue is an exact, case-sensitive precheck, and the loop then matches ignoring case.
     * The host is returned as given when nothing matches.
     */
    public String getOriginalHost(String host) {

        if (!TextUtils.isEmpty(host) && dnsMap != null && dnsMap.containsValue(host)) {

            Iterator<String> iterator = dnsMap.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();
                String backupHost = dnsMap.get(key);
                //不区分大小写
                if (host.equalsIgnoreCase(backupHost)) {
                    return key;
                }
            }

        }

        return host;
    }

    /**
     * True only when the URL host exactly equals one of the chosen backups. It is false with no
     * map or no host.
     */
    public boolean isBackupHost(String urlStr) {
        boolean result = false;

        if (!TextUtils.isEmpty(urlStr) && dnsMap != null) {
            Uri uri = Uri.parse(urlStr);
            String host = uri.getHost();

            if (!TextUtils.isEmpty(host)) {
                return dnsMap.containsValue(host);
            }
        }


        return result;
    }
}
