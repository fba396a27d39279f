/*
 * A DNS check for one host: the resolved address is kept for the caller and also returned with the
 * lookup time.
 */
package com.torbedor.iReader.networkDiagnose.task;

import com.torbedor.iReader.networkDiagnose.item.DNSDiagnoseResult;

import java.net.InetAddress;

/**
 * Resolves one host name.
 */
public class DnsDiagnoseTask extends DiagnoseTask<DNSDiagnoseResult> {
    private final String host;
    /**
     * Volatile because it is written on the queue's worker thread and read through getAddress from
     * other threads.
     */
    private volatile String address;

    public DnsDiagnoseTask(Callback<DNSDiagnoseResult> callback, String host) {
        super(callback);
        this.host = host;
    }

    /**
     * The address the host resolved to; null before that or after a failed lookup.
     */
    public String getAddress() {
        return address;
    }

    @Override
    protected DNSDiagnoseResult diagnose() throws Exception {
        // An unresolvable host throws UnknownHostException, which run() turns into the failure.
        address = InetAddress.getByName(host).getHostAddress();
        return new DNSDiagnoseResult(address, elapsed());
    }
}
