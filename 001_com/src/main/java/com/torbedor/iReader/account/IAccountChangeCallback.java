/*
 * Hooks called before and after switching from one user name to another, each returning a boolean.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.reject.VersionCode;

@VersionCode(600)
public interface IAccountChangeCallback
{
    boolean onBeforeAccountChange(String oldUserName, String newUserName);

    boolean onAfterAccountChange(String oldUserName, String newUserName);
}
