/*
 * Adapts the base HTTP client to Android by supplying a logger that writes info messages through
 * Log.i and errors through Log.e, and by returning the network state given to the constructor.
 */
package app.network;

import android.util.Log;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpLogger;
import com.torbedor.net.NetworkState;

/**
 * @see HttpLogger
 * @see NetworkState
 */
public class LoggingNetwork extends HttpClientBase {
    private NetworkState network;
    public LoggingNetwork(NetworkState network) {
        super(network);
        // Kept in a field so createNetworkState can hand back the same instance the superclass
        // received.
        this.network = network;
    }

    @Override
    protected HttpLogger createLogger() {
        return new HttpLogger() {
            @Override public void info(String tag, String msg) {
                Log.i(tag, msg);
            }

            @Override public void error(String tag, String msg) {
                Log.e(tag, msg);
            }
        };
    }

    /**
     * Network State.
     */
    @Override
    protected NetworkState createNetworkState() {
        return network;
    }
}
