/*
 * Supplies BookUpdateChecker with the items to check, given the stored maximum count.
 */
package com.torbedor.iReader.read.chap;

import java.util.ArrayList;

/**
 * 杂志更新 通用提供接口
 */
public interface BookUpdateProvider {

	ArrayList<BookUpdateItem> getMagazineUpdateBooks(int maxCount);
}
