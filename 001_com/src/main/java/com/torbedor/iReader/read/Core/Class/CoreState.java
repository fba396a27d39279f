package com.torbedor.iReader.read.Core.Class;

/** The layout engine's state, created by BookBrowserFragment; the code reads none of its members. */
public class CoreState {
}
