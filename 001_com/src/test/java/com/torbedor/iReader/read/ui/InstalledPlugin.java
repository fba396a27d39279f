/*
 * Writes to disk what a plugin install leaves behind, and replaces RsaCipher's public-key
 * decryption with a shadow that accepts only the manifest written last. install first uninstalls
 * the id and keeps the manifest in the static meta. It then writes plugin.meta, the path info, a
 * zip at the APK path and the libraries folder. The shadow compares every later decryption input
 * against meta, so install must run before anything reads the manifest.
 */
package com.torbedor.iReader.read.ui;

import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.RsaCipher;

import java.io.File;
import java.io.FileOutputStream;
import java.security.GeneralSecurityException;
import java.util.zip.ZipOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Not a test: a plugin as its download and install leave it (the manifest, the package of this
 * install, the install's path info and its libraries folder). The manifest of a real download is
 * encrypted with the maker's key, which is not had here: {@link Signed} stands for that check's
 * success on the manifest written here only (tests that use it name it in their Config, with
 * instrumentedPackages "com.torbedor.iReader.tools"); any other text still fails it.
 */
final class InstalledPlugin {

    /**
     * Holds the latest installed manifest. It is null until install runs, and uninstall never
     * clears it.
     */
    private static String meta;

    static void install(String id, String manifest) throws Exception {
        // Removes any earlier install of this id before the new files are written.
        uninstall(id);
        meta = manifest;
        String dir = PluginUtil.getPlugDir(id);
        new File(dir).mkdirs();
        write(new File(dir, "plugin.meta"), manifest);
        PluginUtil.writePathInfo(id, "1");
        // Closing the stream at once leaves a valid zip with no entries at the APK path.
        new ZipOutputStream(new FileOutputStream(PluginUtil.getAPKPath(id))).close();
        new File(PluginUtil.getLibFileInside(id)).mkdirs();
    }

    /** The installed plugins are kept outside the app's sandbox (/data/data/<package>/plugins). */
    static void uninstall(String id) {
        PluginFactory.createPlugin(id).uninstall();
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    @Implements(RsaCipher.class)
    public static class Signed {
        @Implementation
        public static String decryptByPublicKey(String data, String key) throws Exception {
            // Only exact equality with the latest manifest passes, and the text then comes back
            // unchanged as its decryption. Any other input, or any call before install, throws.
            if (meta == null || !meta.equals(data)) {
                throw new GeneralSecurityException("not signed by the plugin's maker");
            }
            return data;
        }
    }
}
