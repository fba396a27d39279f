/*
 * Public holder pairing an integer code with a message string.
 */
package com.torbedor.net;

public class StatusInfo {
    public int code;
    public String message;
}
