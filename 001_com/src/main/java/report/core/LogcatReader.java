/*
 * Reads recent system log output by running the logcat command and returns it as one
 * newline-joined string, or "N/A" when the command cannot be started or read. readLogcat builds
 * the command line and hands the process output to readLines. readLines buffers the lines in a
 * list bounded by the given count unless NO_LIMIT is passed.
 */
package report.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.Util;
import com.torbedor.report.BoundedLinkedList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LogcatReader {

    public static final int MAX_LOG_LINES = 100;
    public static final int BUFFER_SIZE = 8192;
    private static final int NO_LIMIT = -1;

    private int pid;

    public String readLogcat() {
        pid = android.os.Process.myPid();

        List<String> cmdLine = new ArrayList<>();
        cmdLine.add("logcat");
        cmdLine.add("-t");
        cmdLine.add(Integer.toString(MAX_LOG_LINES));
        cmdLine.add("-v");
        cmdLine.add("time");
        // Asks for the last MAX_LOG_LINES lines, with timestamps, at warning priority and above
        // from every tag. Stderr is merged into the output so error text is read as well.
        cmdLine.add("*:W");

        String logMessages = "N/A";
        try {
            Process process = new ProcessBuilder().command(cmdLine).redirectErrorStream(true).start();
            logMessages = readLines(process.getInputStream(), MAX_LOG_LINES);
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return logMessages;
    }

    public String readLines(InputStream is, int maxLineNum) throws IOException {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is), BUFFER_SIZE);
        try {
            List<String> buffer;
            // NO_LIMIT (-1) keeps every line, and any other value builds a BoundedLinkedList sized
            // by maxLineNum.
            if (maxLineNum == NO_LIMIT) {
                buffer = new LinkedList<>();
            } else {
                buffer = new BoundedLinkedList<>(maxLineNum);
            }

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.add(line);
            }

            return TextUtils.join("\n", buffer);
        } finally {
            Util.close(reader);
        }
    }
}
