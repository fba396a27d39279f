package com.torbedor.iReader.plugin;

/** The reader's plugin handler, held by BookBrowserFragment; the code calls none of its members. */
public class PluginHandler {
}
