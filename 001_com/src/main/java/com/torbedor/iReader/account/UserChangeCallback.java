/*
 * Receives the old and new user names when the user changes.
 */
package com.torbedor.iReader.account;

public interface UserChangeCallback
{

    void onUserChanged(String oldUserName, String newUserName);

}
