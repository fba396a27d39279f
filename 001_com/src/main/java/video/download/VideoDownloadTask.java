/*
 * Downloads a URL, optionally a byte range, into a file and lets readers consume that file while
 * it is still being written. Callers set the source and range, then call start, which builds a
 * Range header that resumes from the length of an existing tmp file and hands the transfer to
 * LoggingNetwork. HTTP events set the finished and invalidContentType flags and, on completion,
 * rename the tmp file to its final path. read polls whichever file exists, sleeping one second
 * when no new data is there and the transfer is not finished.
 */
package video.download;

import android.text.TextUtils;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.NetworkState;

import app.download.DownloadController;
import app.network.LoggingNetwork;
import app.util2.ByteSource;
import app.util2.FileDeleter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoDownloadTask implements DownloadController, ByteSource {
    /**
     * Event 10 carries response headers: a final response without a video content type is
     * cancelled and flagged, so read throws. Events 0 and 7 mark the task finished, and 7 also
     * moves the tmp file into place.
     */
    private HttpEventListener httpListener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpClientBase ts, int eventType, Object params) {
            switch (eventType) {
                case 10:
                    if (!ts.isRedirect()) {
                        HashMap<String, String> hdr = (HashMap<String, String>) params;
                        String contentType = hdr.get("content-type");
                        if (TextUtils.isEmpty(contentType) || !contentType.contains("video")) {
                            invalidContentType = true;
                            ts.cancel();
                        }
                    }
                    break;
                case 0:
                    failTransfer();
                    break;
                case 8:
                    onTransferEnd();
                    break;
                case 7:
                    completeTransfer();
                    break;
            }
        }
    };
    private NetworkState network;
    private Map<String, String> headers;
    private Map<String, Object> extras;
    private String url;
    private String filePath;
    /**
     * When true, data goes to tmpFilePath and is renamed to filePath on completion, so filePath
     * exists only for a complete download.
     */
    private boolean createTmp;
    private String tmpFilePath;
    /**
     * Set by failure, completion or close and never cleared; VideoChunkCache starts a new download
     * for a chunk whose registered task reports finished.
     */
    private boolean finished;
    private boolean rangeSet;
    private int rangeStart;
    private int rangeEnd;
    private FileInputStream inputStream;

    private boolean invalidContentType;

    private Object lock = new Object();

    private LoggingNetwork httpTask;

    public VideoDownloadTask(NetworkState network) {
        this.network = network;
        headers = new HashMap<String, String>();
        extras = new HashMap<String, Object>();
    }

    public void setSource(String url, String filePath, boolean createTmpFile) {
        this.url = url;
        this.filePath = filePath;
        createTmp = createTmpFile;
        if (createTmp)
            tmpFilePath = filePath + ".tmp";
    }

    @Override
    public void start() {
        // Must run first: it creates the LoggingNetwork instance that the headers and range below
        // are added to.
        resetTransfer();
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                httpTask.addHeader(h.getKey(), h.getValue());
            }
        }

        if (rangeSet) {
            int s = rangeStart;
            int e = rangeEnd;

            // Resume by skipping bytes already in the tmp file. Example: range 4,194,304-6,291,455
            // with 1,000,000 bytes on disk requests bytes=5,194,304-6,291,455; if start plus
            // length reaches the end, the tmp file is deleted and the full range is requested
            // again.
            if (createTmp && FileDeleter.isFileExists(tmpFilePath)) {
                int length = (int) FileDeleter.getFileSize(tmpFilePath);
                if (s + length >= e) {
                    FileDeleter.deleteFile(tmpFilePath);
                } else {
                    s = s + length;
                }
            }

            String rng = "bytes=" + s + "-";
            // An end of 0 leaves the range open, as bytes=s-.
            if (e != 0)
                rng += e;
            httpTask.addHeader("Range", rng);
        }
        try {
            boolean canStart = true;
            File file = new File((createTmp) ? tmpFilePath : filePath);
            // The target file is created up front so read can find it before any data arrives; a
            // failed create or any exception marks the task finished.
            if (!file.exists()) {
                canStart = file.createNewFile();
            }
            if (canStart) {
                httpTask.setRange(rangeStart, rangeEnd);
                httpTask.downloadFile(url, (createTmp) ? tmpFilePath : filePath);
            } else {
                throw new IOException();
            }
        } catch (Exception e) {
            failTransfer();
        }
    }

    @Override
    public void pause() {
        if (httpTask != null)
            httpTask.cancel();
    }

    @Override
    public void cancel() {
        if (httpTask != null)
            httpTask.cancel();
    }

    @Override
    public void release() {
        if (httpTask != null) {
            httpTask.cancel();
            httpTask.release();
        }
    }

    @Override
    public boolean isFinished() {
        return finished;
    }

    @Override
    public Object getExtra(String key) {
        return extras.get(key);
    }

    @Override
    public void setExtras(HashMap<String,Object> loadParamsExtra) {
        this.extras = loadParamsExtra;
    }

    @Override
    public void setHeaders(HashMap<String,String> addedHeaders) {
        this.headers = addedHeaders;
    }

    @Override
    public void setRange(int startByte, int endByte) {
        rangeSet = true;
        rangeStart = startByte;
        rangeEnd = endByte;
    }

    @Override
    public int read(byte[] buff, int offset, int length) throws IOException {
        int readBytes = 0;
        String readFilePath = null;
        if (FileDeleter.isFileExists(filePath)) {
            readFilePath = filePath;
        } else if (FileDeleter.isFileExists(tmpFilePath)) {
            readFilePath = tmpFilePath;
        }
        if (readFilePath != null) {
            int skipped = 0;
            // Each read opens a new stream and skips to offset, so reads do not depend on earlier
            // ones. Data not yet written past offset gives 0 bytes. The stream is closed before
            // returning, since streams of several clients may read the same task at once.
            FileInputStream in = new FileInputStream(readFilePath);
            try {
                // Reads only when the file already holds more than offset bytes; otherwise
                // readBytes stays 0.
                if (in.available() > offset) {
                    skipped = (int) (in.skip(offset));
                    if (offset == skipped) {
                        readBytes = in.read(buff, 0, length);
                    }
                }
            } finally {
                in.close();
            }

            if (readBytes == -1 && readFilePath == filePath)
                readBytes = -1;
        }

        // With no data, a bad content type throws, a finished task reports -1 so the caller can
        // reopen or stop, and a running task sleeps a second and returns 0 to be polled again.
        if (readBytes == 0 || readBytes == -1) {
            if (invalidContentType) {
                throw new IOException("video content-type err");
            }
            if (finished) {
                readBytes = -1;
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return readBytes;
    }

    @Override
    public void close() {
        if (httpTask != null)
            httpTask.cancel();
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        markFinished();
    }

    public String getTmpFilePath() {
        return tmpFilePath;
    }

    private void markFinished() {
        finished = true;
    }

    private void failTransfer() {
        markFinished();
    }

    private void onTransferEnd() {
    }

    private void completeTransfer() {
        markFinished();
        // With a tmp file, completion either renames it to filePath, after which read switches to
        // that file, or counts as a failure if the tmp file is gone.
        if (createTmp && !FileDeleter.isFileExists(tmpFilePath)) {
            failTransfer();
        } else if (createTmp) {
            FileDeleter.renameFile(tmpFilePath, filePath);
        }
    }

    private void resetTransfer() {

        // Without a range, a restart discards any partial tmp file and downloads from the
        // beginning; with a range, the tmp file is kept so start can resume from it.
        if (!rangeSet && createTmp) {
            FileDeleter.deleteFile(tmpFilePath);
        }
        // Any previous transfer is cancelled before a new client is created and wired to the
        // shared listener.
        if (httpTask != null) {
            httpTask.cancel();
            httpTask = null;
        }
        httpTask = new LoggingNetwork(network);
        httpTask.setEventListener(httpListener);
    }
}
