/*
 * Shared constants for the push client: HTTP method names, settings for the nocket connection, and
 * the charset and tag markers that the message and packet classes read when encoding text and
 * classifying tags.
 */
package push.message;

import java.nio.charset.Charset;

public class Constants {

    //=====================http===========
    public static final String METHOD_GET = "GET";

    public static final String METHOD_POST = "POST";

    public static final String METHOD_PUT = "PUT";

    public static final String METHOD_DELETE = "DELETE";

    public static final String METHOD_HEAD = "HEAD";

    public static final String METHOD_OPTIONS = "OPTIONS";

    public static final String METHOD_PATCH = "PATCH";


    //======================nocket service===============
    public static final short PROTOCOL_VERSION = 1;

    public static final long HEARTBEAT_INTERVAL_MS = 180l;

    public static final String SWITCH_KEY = "nocket_switch";

    public static final boolean NOCKET_ENABLED = true;

    /**
     * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
     */
    public static final int TIMEOUT_MS = 5 * 60 * 1000;

    public static final boolean RETRY_ENABLED = true;

    public static final int MAX_RETRIES = 8;

    public static Charset CHARSET = Charset.forName("utf-8");

    public static String DEFAULT_TAG = "";

    /**
     * MessageInfo.isBroadcast and isTagged compare a message's tag against this marker.
     */
    public static String BROADCAST_TAG = "@";

}
