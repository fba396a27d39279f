/*
 * A parsed response envelope: the server code, its message, and the body converted by parseBody.
 */
package com.torbedor.iReader.idea;

/**
 * json结构封装成javabean
 *
 * @param <T>
 */
public class JsonResponse<T> {
    public int code;
    public String msg;
    public T body;
}
