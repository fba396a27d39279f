/*
 * Runs the system ping command with the configured count, reads all of its output and returns it
 * as text. When the command cannot start or fails, the exception text is returned instead.
 */
package neterror;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Pings a host with the system ping command, a given number of times, for an error report.
 */
public class NetPing {
    private final int count;

    public NetPing(int count) {
        this.count = count;
    }

    /**
     * The command's output, or what stopped it when it could not run.
     */
    public String ping(String host) {
        StringBuilder out = new StringBuilder();
        Process process = null;
        try {
            // Error output is merged into the same stream, so the one reader sees all of it and
            // the process cannot stall on a full, unread error pipe.
            process = new ProcessBuilder("ping", "-c", String.valueOf(count), host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                out.append(line).append('\n');
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            // Any output already read stays in front of the exception text.
            out.append(e.toString());
        } finally {
            if (process != null) {
                // The process is always destroyed, including when reading was cut short by an
                // exception.
                process.destroy();
            }
        }
        return out.toString();
    }
}
