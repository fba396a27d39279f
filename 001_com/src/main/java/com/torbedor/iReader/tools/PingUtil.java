/*
 * Runs the system ping command as a child process, copying its text into a caller's buffer and
 * reporting success from the exit code.
 */
package com.torbedor.iReader.tools;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Network reachability checks with the system's ping.
 */
public class PingUtil {

	/** Pings the host count times and appends ping's output to out; true when it answered. */
	public static boolean ping(String host, int count, StringBuffer out) {
		BufferedReader reader = null;
		try {
			// Error output is merged into standard output, so ping's own messages reach out, and
			// reading a single stream cannot stall on an unread second pipe.
			Process p = new ProcessBuilder("ping", "-c", String.valueOf(count), host).redirectErrorStream(true).start();
			reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				out.append(line).append('\n');
			}
			// The process is waited for only after its output has been drained. This blocks the
			// caller for the whole run, so it belongs off the UI thread.
			return p.waitFor() == 0;
		} catch (Exception e) {
			out.append(e.toString());
			return false;
		} finally {
			FILE.close(reader);
		}
	}
}
