package com.torbedor.iReader.read.ui;

/** Told about zooming on an AbsZoomView. */
public interface ZoomListener {
}
