/*
 * Source the local proxy server asks whether to serve and which writes responses.
 */
package localserver;

import java.io.IOException;
import java.io.OutputStream;

public interface ProxyStream {

    boolean canServe();

    boolean isAvailable();

    boolean writeResponse(OutputStream os, String url, int headLength, int headers) throws IOException;

}
