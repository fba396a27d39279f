package com.torbedor.iReader.read.ui;

/** The reader's touch handling helper, held by BookBrowserFragment; the code calls none of its members. */
public class TouchHandler {
}
