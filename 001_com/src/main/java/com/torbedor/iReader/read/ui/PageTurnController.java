package com.torbedor.iReader.read.ui;

/** The reader's page turning helper, held by BookBrowserFragment; the code calls none of its members. */
public class PageTurnController {
}
