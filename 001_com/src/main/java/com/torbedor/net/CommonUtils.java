/*
 * Stateless static helpers for the network layer: null-or-empty checks, file existence, deletion,
 * parent-folder creation, MIME lookup through Android's MimeTypeMap, quiet closing, host lookup
 * and reading a stream to text. The private constructor keeps the class from being instantiated.
 */
package com.torbedor.net;

import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

// File, stream and lookup helpers of the network layer.
final class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * A null or empty path returns false without touching the file system.
     */
    public static boolean exists(String filePath) {
        return !isEmpty(filePath) && new File(filePath).exists();
    }

    /**
     * Returns false both when the file is missing and when deletion fails.
     */
    public static boolean delete(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.delete();
    }

    // Creates the folders above the given file.
    public static boolean createDirs(String filePath) {
        File parent = new File(filePath).getParentFile();
        // True when there is no parent (a bare file name), when the folder already exists, or when
        // mkdirs created it; false only if creation failed.
        return parent == null || parent.exists() || parent.mkdirs();
    }

    public static String getMimeType(String filePath) {
        String type = null;
        // The extension is lowercased before lookup, so "a.PDF" and "a.pdf" get the same type; an
        // unknown or empty extension falls back to application/octet-stream.
        String ext = MimeTypeMap.getFileExtensionFromUrl(filePath);
        if (!isEmpty(ext)) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        }
        return type == null ? "application/octet-stream" : type;
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any exception from close is swallowed.
                closeable.close();
            } catch (Exception ignore) {
            }
        }
    }

    // The address the system resolver gives for the host.
    public static InetAddress resolveLocalIp(String host) throws UnknownHostException {
        // getByName also accepts a literal IP address, and throws UnknownHostException when the
        // host cannot be resolved.
        return InetAddress.getByName(host);
    }

    // Reads the whole stream as UTF-8 and closes it.
    public static String readStreamToString(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = input.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The result is trimmed, so leading and trailing whitespace and line breaks are lost;
            // the finally block closes the stream even when reading fails.
            return out.toString("UTF-8").trim();
        } finally {
            closeQuietly(input);
        }
    }
}
