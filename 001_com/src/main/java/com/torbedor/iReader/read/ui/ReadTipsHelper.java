package com.torbedor.iReader.read.ui;

/** The reader's reading tips helper, held by BookBrowserFragment; the code calls none of its members. */
public class ReadTipsHelper {
}
