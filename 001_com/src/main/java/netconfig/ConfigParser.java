/*
 * Turns a config response into a DnsConfig and pushes related settings into other components.
 * parse requires code 0 and Base64-decodes body.data as UTF-8. It verifies that text against
 * body.sign using the embedded RSA public key, then fills the returned object with domain
 * replacements, CDN backups and HTTPS settings. Along the way it passes HTTP DNS, anti-hijack and
 * base DNS address maps to static setters on the imported net-package DnsManager, and sets
 * NetworkMetricLogger upload fields. Settings already pushed stay in place if a later step throws
 * and parse returns null.
 */
package netconfig;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.BASE64;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.RsaCipher;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.DnsManager;

import dnsconfig.DnsConfig;

import monitor.NetworkMetricLogger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigParser {

    public static DnsConfig parse(String resultStr) {

        // Empty input returns null before any JSON work.
        if (TextUtils.isEmpty(resultStr)) {
            return null;
        }

        try {

            JSONObject jsonObject = new JSONObject(resultStr);
            // getInt throws when code is missing or not a number, and the outer catch turns that
            // into null.
            int code = jsonObject.getInt("code");

            if (code != 0) {
                return null;
            }

            JSONObject bodyObj = jsonObject.getJSONObject("body");

            DnsConfig backupBean = new DnsConfig();
            String sign = bodyObj.optString("sign");
            backupBean.sign = sign;
            String dataStr = bodyObj.optString("data");
            String sData = new String(BASE64.decode(dataStr), "utf-8");

            // The signature covers the decoded text. A failed check returns before any section is
            // read, so no setters run.
            if (!RsaCipher.verify(sData, backupBean.sign, "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCAqSnnZ9BVOZjIMTkATIn29nM0hLOsQsXlPbqrGE4CUmDCncVBHdkfEIF73tSKjhYfLuPH1gDtHRKeCC1DQ4uYJL83oeHtXSldGUlfuv9rh0Q/2Hxl3iG8TUc1drTKTZFfkQWWseTb3vAx8Ggse9xZNTjI6enOEjNyGlAIF+RKrwIDAQAB")) {
                return null;
            }

            JSONObject dataJson = new JSONObject(sData);

            // A returned config always has non-null dnsDomains and cdnBackups maps, even when
            // their sections are absent.
            backupBean.dnsDomains = new ConcurrentHashMap<>();
            // 域名替换
            JSONArray replacd_domains = dataJson.optJSONArray("replacd_domains");
            if (replacd_domains != null) {
                for (int i = 0; i < replacd_domains.length(); i++) {

                    JSONObject domainObj = replacd_domains.getJSONObject(i);

                    DnsConfig.DnsDomain backups = new DnsConfig.DnsDomain();
                    backups.backups = new CopyOnWriteArrayList<>();
                    backups.domain = domainObj.optString("domain");
                    backups.replaceType = domainObj.optInt("replace_type");

                    JSONArray backupsArr = domainObj.optJSONArray("backups");
                    for (int j = 0; j < backupsArr.length(); j++) {
                        backups.backups.add(backupsArr.optString(j));
                    }

                    // A later entry with the same domain replaces an earlier one.
                    backupBean.dnsDomains.put(backups.domain, backups);
                }
            }

            backupBean.cdnBackups = new ConcurrentHashMap<>();
            // cdn备份
            JSONObject cdnBackupsObj = dataJson.optJSONObject("cdn_backups");
            if (cdnBackupsObj != null) {

                JSONArray cdnBackups = cdnBackupsObj.optJSONArray("items");
                if (cdnBackups != null) {
                    for (int i = 0; i < cdnBackups.length(); i++) {

                        JSONObject cdnObj = cdnBackups.getJSONObject(i);
                        CopyOnWriteArrayList<String> backups = new CopyOnWriteArrayList<>();

                        String domain = cdnObj.optString("domain");
                        String file_type = cdnObj.optString("file_type");

                        // Items sharing a file_type share one inner map keyed by domain. For
                        // example, two items of one type for hosts a and b yield one entry holding
                        // {a: [...], b: [...]}.
                        ConcurrentHashMap<String, CopyOnWriteArrayList<String>> bean = backupBean.cdnBackups.get(file_type);
                        if (bean == null) {
                            bean = new ConcurrentHashMap<>();
                            backupBean.cdnBackups.put(file_type, bean);
                        }

                        JSONArray backupsArr = cdnObj.optJSONArray("backups");
                        for (int j = 0; j < backupsArr.length(); j++) {
                            backups.add(backupsArr.optString(j));
                        }

                        bean.put(domain, backups);
                    }
                }
            }

            // https配置
            JSONObject httpsConfObj = dataJson.optJSONObject("https_conf");
            if (httpsConfObj != null) {
                DnsConfig.HttpsConf httpsConf = new DnsConfig.HttpsConf();
                // enabled defaults to true when the key is absent, and domains stays null without
                // an array.
                httpsConf.enabled = httpsConfObj.optBoolean("enabled", true);
                JSONArray domainsJsonArr = httpsConfObj.optJSONArray("domains");
                if (domainsJsonArr != null) {
                    ArrayList<String> arrayList = new ArrayList<>();
                    for (int i = 0; i < domainsJsonArr.length(); i++) {
                        arrayList.add(domainsJsonArr.optString(i));
                    }
                    httpsConf.domains = arrayList;
                }
                backupBean.httpsConf = httpsConf;
            }

            // HTTP DNS has its own catch, so a failure here is printed and the rest of parse
            // continues; the setter is then skipped. Only items with both domain and addr are
            // kept.
            try {
                //http dns
                JSONObject obj = dataJson.optJSONObject("http_dns");
                if (obj != null && obj.optBoolean("enabled")) {
                    JSONArray items = obj.optJSONArray("items");
                    ConcurrentHashMap<String, InetAddress> httpDNS = new ConcurrentHashMap<>();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        if (item != null) {
                            String domain = item.optString("domain");
                            String addr = item.optString("addr");
                            if (!TextUtils.isEmpty(domain) && !TextUtils.isEmpty(addr)) {
                                httpDNS.put(domain, InetAddress.getByName(addr));
                            }
                        }
                    }
                    DnsManager.setCustomDnsMap(httpDNS);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }


            //反劫持
            JSONObject antiHijackJson = dataJson.optJSONObject("anti_hijack");
            // Addresses keep their configured order. Only a non-null result is pushed and its raw
            // JSON stored under "dns_config".
            ConcurrentHashMap<String, List<InetAddress>> antiDNS = parseIpList(antiHijackJson, false);
            if (antiDNS != null) {
                DnsManager.setIpListMap(antiDNS);
                //备份到本地
                SPHelper.getInstance().setString("dns_config", antiHijackJson.toString());
            }

            //base dns
            JSONObject baseJson = dataJson.optJSONObject("base_dns");
            // Base DNS addresses are shuffled, so each parse may yield a different order.
            ConcurrentHashMap<String, List<InetAddress>> baseDNS = parseIpList(baseJson, true);
            if (baseDNS != null) {
                DnsManager.setFallbackDnsMap(baseDNS);
            }

            //网络指标上传控制
            JSONObject json_upload = dataJson.optJSONObject("upload_network_metric");
            // uploadEnabled defaults to false. uploadDomains is replaced only when uploading is
            // enabled, so a disabled config leaves the earlier list as it was.
            if (json_upload != null) {
                NetworkMetricLogger.uploadEnabled = json_upload.optBoolean("enabled", false);
                if (NetworkMetricLogger.uploadEnabled) {
                    NetworkMetricLogger.uploadDomains = new ArrayList<>();
                    JSONArray httpBaseJsonArray = json_upload.optJSONArray("domains");
                    if (httpBaseJsonArray != null) {
                        for (int i = 0; i < httpBaseJsonArray.length(); i++) {
                            String uploadHost = httpBaseJsonArray.optString(i);
                            if (uploadHost != null) {
                                NetworkMetricLogger.uploadDomains.add(uploadHost);
                            }
                        }

                    }
                }

            }
            return backupBean;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Returns null when the object is absent, when enabled is false, or when anything throws (for
     * example, a missing items array). Only addresses passing isIpAddress are resolved, and
     * failures are logged and skipped. A domain with no valid address still gets an empty list,
     * and a repeated domain keeps its last list.
     */
    public static ConcurrentHashMap<String, List<InetAddress>> parseIpList(JSONObject baseJson, boolean needShuffle) {
        ConcurrentHashMap<String, List<InetAddress>> ipList = null;
        try {
            if (baseJson != null) {
                boolean baseDnsEnable = baseJson.optBoolean("enabled");
                if (!baseDnsEnable) {
                    return null;
                }
                ipList = new ConcurrentHashMap<>();
                JSONArray baseDnsJsonArray = baseJson.getJSONArray("items");
                for (int i = 0; i < baseDnsJsonArray.length(); i++) {
                    JSONObject baseJsonItem = baseDnsJsonArray.getJSONObject(i);
                    if (baseJsonItem != null) {
                        String domain = baseJsonItem.optString("domain");
                        JSONArray addrs = baseJsonItem.optJSONArray("addrs");
                        if (!TextUtils.isEmpty(domain) && addrs != null) {
                            List<InetAddress> ipAddrs = new ArrayList<>();
                            for (int j = 0; j < addrs.length(); j++) {
                                String item = addrs.optString(j);
                                if (!TextUtils.isEmpty(item) && StringUtil.isIpAddress(item)) {
                                    try {
                                        ipAddrs.add(InetAddress.getByName(item));
                                    } catch (Exception e) {
                                        LOG.E("http", "DNSConfig error:" + item + "|" + e.getMessage());
                                    }
                                }
                            }
                            if (needShuffle) {
                                //随机排序
                                Collections.shuffle(ipAddrs);
                            }
                            ipList.put(domain, ipAddrs);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            ipList = null;
        }

        return ipList;
    }
}
