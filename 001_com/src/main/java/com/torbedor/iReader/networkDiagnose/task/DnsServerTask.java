/*
 * Measures how long the app's server host takes to resolve, and reports the first DNS server the
 * active network lists, as one DNSServerResult.
 */
package com.torbedor.iReader.networkDiagnose.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.networkDiagnose.item.DNSServerResult;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Times the lookup of the app's server host and names the DNS server of the active network. Fails
 * when the host does not resolve or the network names no DNS server.
 */
public class DnsServerTask extends DiagnoseTask<DNSServerResult> {

    public DnsServerTask(Callback<DNSServerResult> callback) {
        super(callback);
    }

    @Override
    protected DNSServerResult diagnose() throws Exception {
        // The resolved address is discarded; only the lookup time matters. It is read before the
        // system services are queried, so their cost is not counted.
        InetAddress.getByName(Uri.parse(URL.URL_BASE_PHP).getHost());
        long time = elapsed();
        ConnectivityManager cm = (ConnectivityManager) APP.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = cm.getLinkProperties(cm.getActiveNetwork());
        // Missing link properties lead to the same failure as an empty server list.
        List<InetAddress> servers = properties == null ? null : properties.getDnsServers();
        if (servers == null || servers.isEmpty()) {
            throw new UnknownHostException("no DNS server");
        }
        return new DNSServerResult(servers.get(0).getHostAddress(), time);
    }
}
