/*
 * Serializable pair of an action string and its ShareData payload.
 */
package com.torbedor.iReader.sign;

import java.io.Serializable;

public class ShareInfo implements Serializable
{
    public String Action;
    public ShareData Data;
}
