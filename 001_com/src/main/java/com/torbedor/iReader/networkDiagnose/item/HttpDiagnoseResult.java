/*
 * Immutable pair built by HttpDiagnoseTask from a 200 answer: the body decoded as UTF-8, and the
 * ms from the check's start until the body was fully read.
 */
package com.torbedor.iReader.networkDiagnose.item;

/**
 * The body a diagnosis page answered with, and how long (ms) the request took.
 */
public class HttpDiagnoseResult {
    private final String response;
    private final long time;

    public HttpDiagnoseResult(String response, long time) {
        this.response = response;
        this.time = time;
    }

    public String getResponse() {
        return response;
    }

    public long getTime() {
        return time;
    }
}
