/*
 * Singleton front for the openmode database table: getInstance creates the table through DBAdapter
 * when it first builds the instance, and each other method forwards to one DBAdapter call.
 */
package com.torbedor.iReader.cartoon;

import com.torbedor.iReader.DB.DBAdapter;

public class OpenModeManager {
    private OpenModeManager() {
    }

    private static OpenModeManager instance;

    public static OpenModeManager getInstance() {
        if (instance == null) {
            synchronized (OpenModeManager.class) {
                instance = new OpenModeManager();
                instance.ensureOpenModeTable();
            }
        }

        return instance;
    }

    /**
     * 保证有数据库的一个表
     */
    public void ensureOpenModeTable() {
        // Creates the table only when no table named "openmode" exists.
        if (!DBAdapter.getInstance().isTBExist("openmode")) {
            DBAdapter.getInstance().createOpenModeTB();
        }

    }

    /**
     * 保存某本书的打开模式
     *
     * @param type    模式信息
     */
    public void saveOpenMode(OpenModeInfo type) {
        DBAdapter.getInstance().insertOpenModeAC(type);
    }

    /**
     * 根据book id删掉某本书的模式
     *
     * @param bookId 书的唯一id
     */
    public void deleteOpenMode(String bookId) {
        DBAdapter.getInstance().deleteOpenType(bookId);
    }

    /**
     * 清除所有书的模式
     */
    public void clearOpenModes() {
        DBAdapter.getInstance().clearOpenModeAC();
    }

    /**
     * 根据book id查找某本书某个方向的模式
     *
     * @param bookId      唯一id
     * @param isPortrait 方向  true表示竖屏 反之为横屏
     * @return 返回查找到的模式
     */
    public OpenModeInfo queryOpenType(String bookId, boolean isPortrait) {
        return DBAdapter.getInstance().queryCartoonOpenType(bookId, isPortrait);
    }

}
