/*
 * Holds one process-wide switch, false until other code sets it.
 */
package app.apkdownload;

public class BridgeConfig {
	
	public static boolean enabled = false;
}
