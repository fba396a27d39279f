/*
 * Receives one page of loaded items with its type, page index and total, or an error message
 * instead.
 */
package com.torbedor.iReader.cloud3.vo;

import java.util.List;

/**
 * 云书架列表加载回调
 */
public interface DataLoadCallback<T> {
    void onDataLoaded(int type, List<T> books, int pageIndex, int total);

    void onError(String message);
}
