/*
 * Plain data holder filled by ConfigParser.parse. It carries the signature, replaceable domains
 * keyed by domain, CDN backups keyed by file type and then original host, and HTTPS settings.
 */
package dnsconfig;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DnsConfig {
    public String sign;
    public ConcurrentHashMap<String, DnsDomain> dnsDomains;
    public ConcurrentHashMap<String, ConcurrentHashMap<String, CopyOnWriteArrayList<String>>> cdnBackups;//对应多个文件后缀
    public HttpsConf httpsConf;


    public static class HttpsConf{
        public boolean enabled;
        public ArrayList<String> domains;
    }

    public static class CdnBackup {
        public String domain;
        public String fileType;
        public CopyOnWriteArrayList<String> backups;
    }

    public static class DnsDomain {
        public String domain;
        /**
         * DnsManager builds a backup entry only for value 0.
         */
        public int replaceType;
        public CopyOnWriteArrayList<String> backups;
    }

}
