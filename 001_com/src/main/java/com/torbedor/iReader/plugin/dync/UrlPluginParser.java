package com.torbedor.iReader.plugin.dync;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;

import java.util.ArrayList;

import app.cydania.BookDetailRoute;
import app.cydania.BookStore2Route;
import app.cydania.BookStoreRoute;
import app.cydania.BookshelfCardRoute;
import app.cydania.ConfigRoute;
import app.cydania.GroupRoute;
import app.cydania.MainRoute;
import app.cydania.PluginRoute;
import app.cydania.SearchRoute;

/**
 * The app's own URL-to-plugin table, used when the routing config cannot be reached: the first
 * enabled route that matches an http(s) or page URL builds the holder; a plugin:// URL names the
 * plugin (host), its version (port, else the route's version) and the page (path).
 */
public final class UrlPluginParser {

    /**
     * Filled once when the class loads and only read afterwards; its order is the match priority.
     */
    private static final ArrayList<PluginRoute> ROUTES = new ArrayList<PluginRoute>();

    static {
        ROUTES.add(new BookshelfCardRoute());
        ROUTES.add(new BookDetailRoute());
        ROUTES.add(new GroupRoute());
        ROUTES.add(new BookStoreRoute());
        ROUTES.add(new BookStore2Route());
        ROUTES.add(new SearchRoute());
        ROUTES.add(new ConfigRoute());
        ROUTES.add(new MainRoute());
    }

    public static int getSdkVersion() {
        return PluginRely.getAPIVersion();
    }

    public static PluginHolder parse(String url, Bundle bundle) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            if ("plugin".equalsIgnoreCase(uri.getScheme())) {
                return parsePluginScheme(uri, bundle);
            }
            for (PluginRoute route : ROUTES) {
                if (!route.isEnabled()) {
                    continue;
                }
                // A type above zero is a match and is handed to createHolder, so the route can
                // build the holder for that kind of page; zero or less moves on to the next route.
                int type = route.match(url, uri);
                if (type > 0) {
                    return route.createHolder(url, uri, bundle, type);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static PluginHolder parsePluginScheme(Uri uri, Bundle bundle) {
        String pluginId = uri.getAuthority();
        String pageName = uri.getPath() == null ? "" : uri.getPath();
        // A present path starts with a slash, which is dropped; a missing path gives an empty page
        // name.
        if (pageName.length() > 0) {
            pageName = pageName.substring(1);
        }
        String version = uri.getPort() > 0 ? String.valueOf(uri.getPort()) : "0";
        // Without a port, the version comes from the first route with the same plugin id; if no
        // route has it, the version stays "0".
        if (uri.getPort() <= 0) {
            for (PluginRoute route : ROUTES) {
                if (route.getPluginId().equals(pluginId)) {
                    version = route.getPluginVersion();
                    break;
                }
            }
        }
        PluginHolder holder = new PluginHolder();
        holder.mPluginId = pluginId;
        // A route version that is not a number throws here, and parse catches it and returns null.
        holder.mPluginVersion = Double.parseDouble(version);
        holder.mPageName = pageName;
        holder.bundle = bundle;
        return holder;
    }
}
