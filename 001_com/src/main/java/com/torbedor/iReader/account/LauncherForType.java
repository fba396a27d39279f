/*
 * Five enum values naming the account step to open first.
 */
package com.torbedor.iReader.account;

/**
 * 启动后立即进入到的界面
 */

public enum LauncherForType
{
    LOGIN,
    CHANGE_PWD,
    BIND_PHONE,
    NEED_VERIFY,
    NEED_BIND
}
