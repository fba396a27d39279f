/*
 * Wraps the exception a DiagnoseTask's check threw, so the failure callback also gets the
 * milliseconds spent before it.
 */
package com.torbedor.iReader.networkDiagnose.item;

/**
 * A failed check, with the time (ms) it ran before failing.
 */
public class DiagnoseException extends Exception {
    private final long time;

    public DiagnoseException(Throwable cause, long time) {
        super(cause);
        this.time = time;
    }

    public long getTime() {
        return time;
    }
}
