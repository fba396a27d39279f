/*
 * Single-status listener; QrLoginManager passes STATUS_SUCCESS, STATUS_FAILED or STATUS_EXCEPTION
 * to onStatus.
 */
package com.torbedor.iReader.account;

public interface AuthorizeCallback
{
    public final static byte STATUS_SUCCESS = 1;
    public final static byte STATUS_FAILED = 2;
    public final static byte STATUS_EXCEPTION = 3;

    void onStatus(int status);
}
