/*
 * Immutable pair built by DnsServerTask: the first DNS server of the active network, and the time
 * the server host took to resolve, measured before the server list was read.
 */
package com.torbedor.iReader.networkDiagnose.item;

/**
 * The DNS server the device asks, and how long (ms) it took to resolve the app's server host.
 */
public class DNSServerResult {
    private final String dnsServer;
    private final long time;

    public DNSServerResult(String dnsServer, long time) {
        this.dnsServer = dnsServer;
        this.time = time;
    }

    public String getDnsServer() {
        return dnsServer;
    }

    public long getTime() {
        return time;
    }
}
