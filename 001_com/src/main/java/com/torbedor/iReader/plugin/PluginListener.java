package com.torbedor.iReader.plugin;

/** A listener to plugins, held by BookBrowserFragment; the code calls none of its members. */
public interface PluginListener {
}
