/*
 * Controls a reader widget from its host screen. It sets file and book names, initializes data
 * from a file path, refreshes by version, and forwards paging, menu, pendant-view, configuration
 * and multi-window changes.
 */
package com.torbedor.iReader.module.idriver.business;

import android.content.res.Configuration;

public interface IReadWidget {

    void refresh(int version);

    void finish();

    void onPaging();

    void setFileName(String fileName);

    void setBookName(String bookName);

    void closeMenu();

    void hideReadingPendantView();

    void showReadingPendantView();

    boolean isHaveReadingPendant();

    void onConfigurationChanged(Configuration newConfig);

    void onCustomMultiWindowChanged(boolean show);

    void initDataManager(String filePath, int lastConfigChanges);

}
