/*
 * A checked exception that carries a numeric erroCode along with its message.
 */
package com.torbedor.iReader.voice.exception;

public class FeeException extends Exception {
    public int erroCode;

    public FeeException(int erroCode, String message) {
        super(message);
        this.erroCode = erroCode;
    }
}
