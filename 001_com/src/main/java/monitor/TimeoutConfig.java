/*
 * Stores a volatile timeout that stays zero until setTimeout writes it.
 */
package monitor;

/**
 * 当前http通道的超时时间（毫秒），由MonitorUploader设置
 */
public class TimeoutConfig {

    private static volatile long timeout;

    public static void setTimeout(long t) {
        timeout = t;
    }
}
