/*
 * Single callback invoked to request a refresh.
 */
package com.torbedor.iReader.bookshelf.ui;

public interface RefreshCallback {

    void onRefresh();

}
