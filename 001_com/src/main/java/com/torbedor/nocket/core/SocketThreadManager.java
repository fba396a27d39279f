/*
 * Owns the two socket threads and the reconnect policy. The writer thread (NocketConnectHandler)
 * is created in the constructor and again after every full stop, so getWriteThread() is non-null
 * outside of stopThreads. The reader thread is created lazily and discarded on every stop, because
 * a started thread cannot be started again. Network changes and send or read errors all end the
 * same way: disconnect the client, drop the reader and schedule a connect on the writer.
 */
package com.torbedor.nocket.core;

import util.Logger;

public class SocketThreadManager {

    private static final String TAG = "SocketThreadManager";

    private static class SocketThreadManagerHolder {
        private static SocketThreadManager instance = new SocketThreadManager();
    }

    private SocketReadThread readThread = null;
    private NocketConnectHandler writeThread = null;

    private Object writeLock = null;
    private Object readLock = null;

    /**
     * Set by startThreads and cleared by stopThreads. While it is false, onConnectionChanged
     * ignores network changes.
     */
    private boolean started = false;

    private SocketThreadManager() {
        readLock = new Object();
        writeLock = new Object();
        createWriteThread();
    }

    public static SocketThreadManager getInstance() {
        return SocketThreadManagerHolder.instance;
    }

    public NocketConnectHandler getWriteThread() {
        return writeThread;
    }

    private void createReadThread() {
        synchronized (readLock) {
            if (readThread == null) {
                readThread = new SocketReadThread("socket_read_thread");
                readThread.addListener(NocketConfig.getInstance());
            }
        }
    }

    private void createWriteThread() {
        synchronized (writeLock) {
            if (writeThread == null) {
                writeThread = new NocketConnectHandler("socket_write_thread");
                writeThread.addListener(NocketConfig.getInstance());
            }
        }
    }

    public void startReadThread() {
        createReadThread();
        readThread.start();
    }

    public void stopReadThread() {
        synchronized (readLock) {
            if (readThread != null) {
                readThread.quit();
            }
            // Cleared even when it was already null, so the next startReadThread always builds a
            // fresh thread.
            readThread = null;
        }
    }

    public synchronized void startThreads() {
        Logger.debug("SocketThreadManager[[startThread]]" +
                " myPid:" + android.os.Process.myPid() +
                " getName:" + Thread.currentThread().getName()
                + " id:" + Thread.currentThread().getId() +
                " initial:" + started);

        // Only the first call after a stop does work. A writer that is still alive after
        // stopThreads(false) gets a disconnect and a connect 200 ms later. A new writer is started
        // and the current device id is reported as the cid.
        if (!started) {
            Logger.debug("SocketThreadManager[[startThread]]" +
                    " mWriteThread.isAlive():" + writeThread.isAlive());

            if (writeThread.isAlive()) {
                NocketClient.getInstance().disconnect();
                stopReadThread();

                writeThread.scheduleConnect(200);
            } else {
                writeThread.start();
                NocketPushController.getInstance().
                        setCid(NocketClient.getInstance().getDeviceIdString());
            }
        }
        started = true;
    }

    public void stopThreads(boolean stopAll) {
        stopReadThread();
        // A full stop quits the writer and replaces it with a new, unstarted one, which the next
        // startThreads will start.
        if (stopAll) {
            synchronized (writeLock) {
                writeThread.quit();
                writeThread = null;
            }
            createWriteThread();
        }
        started = false;
    }

    public void onConnectionChanged(boolean connected) {
        Logger.debug("SocketThreadManager[[onConnChanged]]" +
                " connected:" + connected);
        if (started) {
            // A reconnect is scheduled only when connected over wifi. A mobile-only connection is
            // treated like a lost network.
            if (connected && NetworkHelper.getInstance().isWifiType()) {
                onNetAvailable();
            } else {
                onNetUnavailable();
            }
        }
    }

    private void onNetUnavailable() {
        Logger.debug("SocketThreadManager[[onNetUnavailable]]");
        NocketClient.getInstance().disconnect();
        stopReadThread();
    }

    private void onNetAvailable() {
        Logger.debug("SocketThreadManager" +
                "onNetAvailable apn:" + NetworkHelper.getInstance().getApn() +
                " wifi:" + NetworkHelper.getInstance().isWifiAvailable());
        synchronized (writeLock) {
            if (writeThread != null) {
                writeThread.scheduleConnect(2 * 1000);
            }
        }
    }

    public void onSendDataPkgError() {
        Logger.debug("SocketThreadManager[[onSendDataPkgError]]" +
                " initial:" + started);
        NocketClient.getInstance().disconnect();
        stopReadThread();
        synchronized (writeLock) {
            if (writeThread != null) {
                // Reconnect is retried after 2000 ms. The reader has already been discarded, so a
                // new one must be started later through startReadThread.
                writeThread.scheduleConnect(2 * 1000);
            }
        }
    }

    public void onReadDataError() {
        Logger.debug("SocketThreadManager[[onReadDataError]]" +
                " initial:" + started);
        NocketClient.getInstance().disconnect();
        stopReadThread();
        synchronized (writeLock) {
            // Same recovery as a send error: disconnect, drop the reader, and connect again after
            // 2000 ms.
            if (writeThread != null) {
                writeThread.scheduleConnect(2 * 1000);
            }
        }
    }
}
