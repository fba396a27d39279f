/*
 * Each call adds one to the count for its name and returns the new value, starting at 1;
 * synchronized so concurrent calls do not lose increments.
 */
package app.trends;

import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;

/**
 * Counts how often each named step of voice playback and its fee flow has run, and logs the count.
 */
public class VoiceConstants {

    private static final HashMap<String, Integer> FUNCTION_COUNTS = new HashMap<String, Integer>();

    public static synchronized int getFunctionCount(String function) {
        Integer count = FUNCTION_COUNTS.get(function);
        int next = count == null ? 1 : count + 1;
        FUNCTION_COUNTS.put(function, next);
        LOG.D("VoiceConstants", function + " count:" + next);
        return next;
    }
}
