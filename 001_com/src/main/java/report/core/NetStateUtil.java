/*
 * Checks whether the app server is reachable by opening one TCP connection to the host of
 * URL_BASE_PHP with a 3-second timeout. Any failure, including a URL without a host, returns
 * false.
 */
package report.core;

import android.net.Uri;

import com.torbedor.iReader.app.URL;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Whether the app's server can be reached: one TCP round trip to it (blocks up to 3 s).
 */
public class NetStateUtil {

    public static boolean ping() {
        Socket socket = new Socket();
        try {
            Uri uri = Uri.parse(URL.URL_BASE_PHP);
            int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
            socket.connect(new InetSocketAddress(uri.getHost(), port), 3000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // The socket is closed whether or not the connect succeeded.
                socket.close();
            } catch (Exception ignore) {
            }
        }
    }
}
