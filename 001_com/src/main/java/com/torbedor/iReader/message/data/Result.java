/*
 * Parse outcome; code stays -1 and msg empty until a parser sets them.
 */
package com.torbedor.iReader.message.data;

public class Result<T> {
    public int code = -1;
    public T data;
    public String msg = "";

    public Result() {
    }
}
