/*
 * Contract for a cache that holds one string answer for a single request key, along with its size
 * and storage time.
 */
package com.torbedor.net;

// This class is designed as a cache layer for http responses.
public interface ResponseCache {
    public String read();
    public boolean write(String data);
    public boolean remove();
    public boolean exists();
    public void flush();
    public long size();
    // Time the cached answer was stored (ms), 0 when there is none.
    public long getTime();
}
