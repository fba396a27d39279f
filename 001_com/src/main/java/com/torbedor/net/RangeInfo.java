/*
 * Public holder for a start and end integer pair.
 */
package com.torbedor.net;

public class RangeInfo {
    public int start;
    public int end;
}
