package com.torbedor.iReader.read.ui;

/** The reader's reading settings helper, held by BookBrowserFragment; the code calls none of its members. */
public class ReadSettingHelper {
}
