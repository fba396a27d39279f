/*
 * Resolves hostnames for OkHttp in layers: a fixed per-host address, then a per-host cache of
 * system resolution, then an HttpDns query when the local answer is not in the host's expected
 * address list. All maps are static and shared by every instance and thread, and the setters swap
 * in whole maps rather than merging them. A cached local answer is returned at once while
 * PrefetchTask refreshes it on TaskExecutor. When nothing resolves locally, lookup tries HttpDns,
 * then the fallback list, then the system resolver.
 */
package com.torbedor.net;

import android.text.TextUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

import com.torbedor.iReader.app.URL;

/**
 * Customized DNS policy
 *
 */
public class DnsManager implements Dns {

    // Target host-ip
    private static volatile ConcurrentHashMap<String, List<InetAddress>> ipListMap = new ConcurrentHashMap<String, List<InetAddress>>();

    // HttpDns-ip
    private static volatile ConcurrentHashMap<String, InetAddress> dnspodCache = new ConcurrentHashMap<String, InetAddress>();

    // NormalDns-ip
    private static volatile ConcurrentHashMap<String, InetAddress> localDnsCache = new ConcurrentHashMap<String, InetAddress>();

    // Customized ip
    private static volatile ConcurrentHashMap<String, InetAddress> customDnsMap = new ConcurrentHashMap<String, InetAddress>();

    // Default dns sources
    private static volatile ConcurrentHashMap<String, List<InetAddress>> fallbackDnsMap = new ConcurrentHashMap<String, List<InetAddress>>();

    // DNSPOD, on the app's server setting
    private final static String DNSPOD_URL = URL.URL_BASE_PHP + "/d?dn=";

    // Sets the expected ips per host; a local result outside this list is treated as hijacked.
    public static void setIpListMap(ConcurrentHashMap<String, List<InetAddress>> dnsMap) {
        // The caller's map is stored by reference, not copied, so later edits to it affect the
        // next lookup; a host missing from it skips the hijack check.
        ipListMap = dnsMap;
    }

    // Hosts in this map resolve directly to the given ip.
    public static void setCustomDnsMap(ConcurrentHashMap<String, InetAddress> dnsMap) {
        // Stored by reference like ipListMap; a host found here returns before any cache, local or
        // HttpDns step.
        customDnsMap = dnsMap;
    }

    /**
     * You can set a group of ip as default if the previous ones failed
     */
    public static void setFallbackDnsMap(ConcurrentHashMap<String, List<InetAddress>> dnsMap) {
        // A null argument empties whichever map is installed at the time, which may be a map an
        // earlier caller passed in.
        if (dnsMap == null) {
            fallbackDnsMap.clear();
        } else {
            fallbackDnsMap = dnsMap;
        }
    }

    /**
     * Refreshes localDnsCache for one host in the background; a null answer keeps the old entry,
     * and any throwable goes to reportMonitor with code 5 instead of escaping the pool thread.
     */
    private static class PrefetchTask implements Runnable {
        private String hostname = "";

        public PrefetchTask(String host) {
            hostname = host;
        }

        @Override
        public void run() {
            if (TextUtils.isEmpty(hostname))
                return;
            try {
                InetAddress dnsip = CommonUtils.resolveLocalIp(hostname);
                if (dnsip != null) {
                    localDnsCache.put(hostname, dnsip);
                }
            } catch (Throwable e) {
                HttpUtils.reportMonitor(5, hostname);
            }
        }
    }

    /**
     * Blocking HttpDns query: appends the host to DNSPOD_URL, reads the whole 200 response body as
     * one address string and parses it with InetAddress.getByName. It returns null for an empty
     * host, any other status, an empty body or any exception, and can wait up to 10 s to connect
     * plus 20 s to read, so lookup can stall that long on this path.
     */
    public static InetAddress queryDnspod(String host) {
        InetAddress dnspodIp = null;
        try {
            if (TextUtils.isEmpty(host)) {
                return dnspodIp;
            }

            String getUrl = DNSPOD_URL + host;
            java.net.URL url = new java.net.URL(getUrl);
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setUseCaches(false);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream input = connection.getInputStream();
                if (input != null) {
                    String ip = CommonUtils.readStreamToString(input);
                    if (!TextUtils.isEmpty(ip)) {
                        // ip to dnspodIp
                        dnspodIp = InetAddress.getByName(ip);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dnspodIp;
    }

    /**
     * Returns one address from customDnsMap, the local resolver or HttpDns. It falls back to the
     * fallbackDnsMap list or Dns.SYSTEM only when both local resolution and HttpDns fail, and
     * UnknownHostException escapes only for a null host or from the system resolver.
     */
    @Override public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname == null)
            throw new UnknownHostException("hostname == null");

        InetAddress localDnsAddr = null;

        // -------------------------Some particular hosts start-----------------------------//
        boolean tagHosts = customDnsMap.containsKey(hostname);
        if (tagHosts) {
            localDnsAddr = customDnsMap.get(hostname);
            if (localDnsAddr != null) {
                return Collections.singletonList(localDnsAddr);
            }
        }
        // -------------------------Some particular hosts end-----------------------------//

        if (!localDnsCache.containsKey(hostname)) {
            try {
                localDnsAddr = CommonUtils.resolveLocalIp(hostname);
            } catch (Exception e) {
            }

            if (localDnsAddr != null) {
                localDnsCache.put(hostname, localDnsAddr);
            }
        } else {
            // This call still uses the cached value; the refresh only helps later calls.
            localDnsAddr = localDnsCache.get(hostname);
            // Get ip in cache and refresh it asynchronously.
            TaskExecutor.execute(new PrefetchTask(hostname));
        }

        if (ipListMap.containsKey(hostname)) {
            List<InetAddress> ips = ipListMap.get(hostname);
            if (ips != null && !ips.contains(localDnsAddr)) {

                // 1.DNS hijack
                if (localDnsAddr != null) {
                    HttpUtils.logMessage(-1L, false, "dns hijack::" + localDnsAddr.toString());
                }

                // 2.Use HttpDns
                InetAddress dnspodIp = dnspodCache.get(hostname);
                // dnspodCache is private and only ever added to, so once a host has an HttpDns
                // address it is reused for the rest of the process.
                if (dnspodIp == null) {
                    dnspodIp = queryDnspod(hostname);
                    if (dnspodIp != null) {
                        HttpUtils.logMessage(-1L, false, "getDnspod ip:" + dnspodIp.toString());
                        dnspodCache.put(hostname, dnspodIp);
                    } else {
                        HttpUtils.reportMonitor(6, hostname);
                    }
                }

                if (dnspodIp != null) {
                    if (localDnsAddr != null) {
                        HttpUtils.logMessage(-1L, false, "fixdns:" + localDnsAddr.toString() + "->" + dnspodIp.toString());
                    }
                    // The boolean tells the monitor whether HttpDns supplied a replacement; on
                    // failure the code falls through and still returns the local address if there
                    // is one.
                    HttpUtils.reportMonitor(1, hostname, localDnsAddr, true);
                    return Collections.singletonList(dnspodIp);
                } else {
                    HttpUtils.reportMonitor(1, hostname, localDnsAddr,false);
                }
            }
        }

        // Return the local ip if one was resolved.
        if (localDnsAddr != null) {
            return Collections.singletonList(localDnsAddr);
        }

        // We return dnspod ip if still failed.
        List<InetAddress> ips = null;
        InetAddress dnspodIp = dnspodCache.get(hostname);
        if (dnspodIp == null) {
            dnspodIp = queryDnspod(hostname);
        }

        if (dnspodIp != null) {
            ips = Collections.singletonList(dnspodIp);
        } else if (fallbackDnsMap.containsKey(hostname)) {
            ips = fallbackDnsMap.get(hostname);
        } else {
            ips = Dns.SYSTEM.lookup(hostname);
        }
        return ips;
    }
}
