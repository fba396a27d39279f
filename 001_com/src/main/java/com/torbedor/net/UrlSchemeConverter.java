/*
 * Rewrites an http URL to https when its host appears in DnsManager's configured https domain list
 * and that config is enabled; in every other case the input comes back unchanged. Empty input
 * returns null, and strings starting with "javascript" are passed through.
 */
package com.torbedor.net;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import com.torbedor.iReader.tools.StringUtil;

import dns.DnsManager;
import dnsconfig.DnsConfig;

public final class UrlSchemeConverter {

    private UrlSchemeConverter() {
        // Throwing here blocks instantiation even through reflection.
        throw new AssertionError();
    }

    /**
     * 转换 http 为 https
     *
     * @param originUrl 原始地址
     * @return 转换过的 url，host 不在 https 配置列表中时返回原始地址
     */
    public static String convertToHttps(String originUrl) {
        if (StringUtil.isEmpty(originUrl)) {
            return null;
        }
        if (originUrl.startsWith("javascript")) {
            return originUrl;
        }
        String destination = originUrl;
        DnsConfig backupDnsBean = DnsManager.getInstance().getConfig();
        if (backupDnsBean != null && backupDnsBean.httpsConf != null) {
            if (backupDnsBean.httpsConf.enabled) {
                List<String> hosts = backupDnsBean.httpsConf.domains;
                if (hosts != null && !hosts.isEmpty()) {
                    URL tmpURL = null;
                    try {
                        // An unparsable URL is returned as given.
                        tmpURL = new URL(originUrl);
                    } catch (MalformedURLException e) {
                        return originUrl;
                    }
                    String host = tmpURL.getHost();
                    // The host must exactly equal a list entry, compared case-sensitively.
                    if (hosts.contains(host)) {
                        String tmpHttpScheme = null, tmpHttpsScheme = null;
                        if (originUrl.startsWith("http")) {
                            tmpHttpScheme = "http";
                            tmpHttpsScheme = "https";
                        }
                        if (originUrl.startsWith("HTTP")) {
                            tmpHttpScheme = "HTTP";
                            tmpHttpsScheme = "HTTPS";
                        }
                        if (tmpHttpScheme != null && !originUrl.startsWith(tmpHttpsScheme)) {
                            destination = originUrl.replaceFirst(tmpHttpScheme, "https");
                        }
                    }
                }
            }
        }

        return destination;
    }
}
