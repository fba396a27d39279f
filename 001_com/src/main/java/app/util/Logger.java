/*
 * Logging entry points with empty bodies, so every message is discarded.
 */
package app.util;

public class Logger {
    
	public static void debug(String tag, String debugStr) {
	}

	public static void info(String tag, String debugStr) {
	}
}
