/*
 * Keeps the current account user name and, each time it is set, derives two shared backup file
 * paths from its MD5 digest.
 */
package com.torbedor.iReader.account;

import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.MD5;

public abstract class AccountUserBase
{
    protected String userName;

    protected AccountUserBase()
    {
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
        // Null or empty input is stored as "", so the digest and both paths are always built from
        // a non-null string.
        if (TextUtils.isEmpty(this.userName))
            this.userName = "";
        String md5Name = MD5.getMD5(this.userName);
        AccountConstants.expSynFilePath = PATH.getBackupDir() + md5Name + ".lexp";
        AccountConstants.expSynTempPath = PATH.getBackupDir() + md5Name + ".sexp";
    }
}
