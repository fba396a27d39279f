/*
 * Holds the settings LiteHttpServer reads: the listen port and the socket read timeout in
 * milliseconds, 15 000 by default, plus values for parallel connections and write timeout.
 */
package com.torbedor.iReader.wifi.liteserver;

public class ServerConfig {
    /** listen port */
    private int port;

    /** max parallel number of connections */
    private int maxParallelConnections;

    /** socket read timeout */
    private int readTimeout = 15 * 1000;

    /** socket write timeout */
    private int writeTimeout;

    public int getPort() {
        return port;
    }
    public void setPort(int port) {
        this.port = port;
    }
    public int getMaxParallelConnections() {
        return maxParallelConnections;
    }
    public void setMaxParallelConnections(int maxParallelConnections) {
        this.maxParallelConnections = maxParallelConnections;
    }
    public int getReadTimeout() {
        return readTimeout;
    }
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }
    public int getWriteTimeout() {
        return writeTimeout;
    }
    public void setWriteTimeout(int writeTimeout) {
        this.writeTimeout = writeTimeout;
    }

}
