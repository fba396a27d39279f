/*
 * IOException that carries an int code, -1 unless a constructor sets it, and optionally another
 * throwable.
 */
package com.torbedor.net;

import java.io.IOException;

// IOException carrying an error code and an optional cause.
class HttpException extends IOException {
    private int code = -1;
    private Throwable error;

    public HttpException() {
        super();
    }

    public HttpException(int errorCode) {
        super();
        code = errorCode;
    }

    public HttpException(int errorCode, Throwable burk) {
        super();
        code = errorCode;
        // The throwable is kept in its own field, not handed to super, so read it with getError
        // rather than getCause.
        error = burk;
    }

    public HttpException(String detail) {
        super(detail);
    }

    public HttpException(String message, int errorCode) {
        super(message);
        code = errorCode;
    }

    public int getCode() {
        return code;
    }

    public Throwable getError() {
        return error;
    }
}
