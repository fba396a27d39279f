/*
 * Part of the stand-in for the app's server (see Main): plugin updates. /api/client_plugin
 * (plugin_id, plugin_version = the version the app has) offers the newest package of that plugin
 * among the .apk files of a folder (files/plugins of the books folder), each known by the name and
 * version of its own assets/plugin.meta as the app reads them, when it is newer than the app's; the
 * app downloads it from /api/plugin_package?file=. Else it answers code 1, which the app reads as no
 * such plugin to fetch (PluginUpdater.ERROR_NO_PLUGIN) and keeps the plugin it has; to an app that has
 * none of it (plugin_version 0 or none) code 2, which the app shows as a missing plugin.
 */
package server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class Plugins {

    private final File dir;

    private Plugins(File dir) {
        this.dir = dir;
    }

    static void register(Server s, File dir) {
        final Plugins p = new Plugins(dir);
        s.route("/api/client_plugin", p::update);
        s.route("/api/plugin_package", p::download);
    }

    private Server.Reply update(Server.Req r) throws IOException {
        String id = r.queryParam("plugin_id");
        double best = parse(r.queryParam("plugin_version"));
        File newest = null;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Map<String, Object> meta = meta(f);
            if (meta != null && id.equals(meta.get("name")) && parse(String.valueOf(meta.get("version"))) > best) {
                best = parse(String.valueOf(meta.get("version")));
                newest = f;
            }
        }
        if (newest == null) {
            return Server.err(best > 0 ? 1 : 2, "no newer package of " + id + " on this server");
        }
        return Server.data(Json.obj("type", id, "version", String.valueOf((long) best), "downloadType", "1",
                "downloadUrl", "http://" + r.header("Host") + "/api/plugin_package?file=" + newest.getName()));
    }

    private Server.Reply download(Server.Req r) throws IOException {
        File f = new File(dir, r.queryParam("file"));
        if (r.queryParam("file").contains("/") || !f.isFile()) {
            return Server.text(404, "no such package");
        }
        return new Server.Reply(200, "application/octet-stream", Server.readAll(new FileInputStream(f)));
    }

    /** The plugin.meta of a package, or null when the file is no plugin package. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> meta(File f) {
        if (!f.getName().endsWith(".apk")) {
            return null;
        }
        try (ZipFile zip = new ZipFile(f)) {
            ZipEntry e = zip.getEntry("assets/plugin.meta");
            Object meta = e == null ? null : Json.tryParse(new String(Server.readAll(zip.getInputStream(e)), StandardCharsets.UTF_8));
            return meta instanceof Map ? (Map<String, Object>) meta : null;
        } catch (IOException notZip) {
            return null;
        }
    }

    private static double parse(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
