/*
 * Holds two volatile switches for network metric upload, off and with an empty host list until
 * they are set.
 */
package monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Switch of the network metric upload, set from the cloud config: on or off, and the hosts whose
 * requests are measured.
 */
public class NetworkMetricLogger {

    public static volatile boolean uploadEnabled = false;

    public static volatile List<String> uploadDomains = new ArrayList<>();
}
