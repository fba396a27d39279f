/*
 * Serves video bytes to a local proxy by splitting the remote file into 2 MB chunk files and
 * streaming them in order. writeResponse takes the remote address from the request, and
 * fetchVideoLength finds the total size from a memory map, then a saved info file, then a HEAD
 * request. The stream methods then walk a pointer across the chunks. For each chunk,
 * openChunkSource either reads a finished chunk file from disk or attaches to a download task
 * registered in TaskManager, starting one if needed; prefetchChunks queues downloads for the
 * chunks that follow. Task lookups and registrations are synchronized on the class, so a check and
 * the add that depends on it happen together.
 */
package video.chunk.cache;

import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.NetworkState;

import app.network.LoggingNetwork;

import localserver.ProxyStream;
import localserver.ServerResponse;

import app.download.DownloadTask2;
import app.download.TaskManager;

import app.util.CacheDirs;
import app.util.HashUtils;
import app.util2.ByteSource;
import app.util2.FileDeleter;
import com.torbedor.iReader.tools.LOG;

import video.download.VideoDownloadTask;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public class VideoChunkCache implements ProxyStream {
    /**
     * Chunk n covers bytes n*CHUNK_SIZE to (n+1)*CHUNK_SIZE-1, and reads are cut so they never
     * cross a chunk boundary.
     */
    private static final int CHUNK_SIZE = 1 << 21;//2MB
    private static final int TIMEOUT_MS = 20 * 1000;//请求ContentLength超时时间
    /**
     * Static, so setChunkPrefetchCount on any instance changes prefetching for all instances; the
     * default 0 disables prefetch.
     */
    private static int chunkPrefetchCount = 0;
    private NetworkState network;

    /**
     * Per-instance cache of known video lengths, keyed by remote URL and filled by the HEAD
     * callback in fetchVideoLength.
     */
    private Map<String, Integer> videoLengths;

    public VideoChunkCache(NetworkState netWork) {
        this.network = netWork;
        videoLengths = new HashMap<String, Integer>();
    }

    @Override
    public boolean writeResponse(OutputStream outputStream, String inputLocalUrl, int rangeStart, int rangeEnd)
            throws IOException {
        boolean success;
        // The remote video address arrives as the path query parameter of the local URL; a missing
        // or empty value gets the fallback response and false.
        String url = Uri.parse(inputLocalUrl).getQueryParameter ("path");
        if (url != null && !url.equals("")) {
            // chunkFilePath throws IOException when there is no cache directory, before any header
            // is written.
            String filePath = chunkFilePath(url, rangeStart);
            success = streamVideo(url, filePath, outputStream, rangeStart, rangeEnd);
        } else {
            ServerResponse.writeFallback(outputStream, inputLocalUrl);
            success = false;
        }
        return success;
    }

    @Override
    public boolean canServe() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    public void setChunkPrefetchCount(int count) {
        chunkPrefetchCount = count;
    }

    private DownloadTask2 startChunkDownload(String url, String filePath, int rangeStart) {
        //如果rangeStart=300M,则要下载300M-302M数据
        int s = chunkIndex(rangeStart) * CHUNK_SIZE;
        // Example: rangeStart 5,000,000 is in chunk 2, so s = 4,194,304 and e = 6,291,455, an
        // inclusive range of exactly one chunk.
        int e = s + (CHUNK_SIZE - 1);

        VideoDownloadTask task = new VideoDownloadTask(network);
        // The true flag makes the task write to filePath + ".tmp" and rename it on completion, so
        // a file at filePath means the chunk finished downloading.
        task.setSource(url, filePath, true);
        task.setRange(s, e);
        task.start();

        // openChunkSource and prefetchChunks pass this same chunk path to TaskManager.getTask to
        // find the task again.
        return new DownloadTask2(filePath, task);
    }

    private String chunkFilePath(String url, int rangePos) throws IOException {
        File videoCacheDir = CacheDirs.getVersionDir();
        if (videoCacheDir == null) {
            throw new IOException();
        }

        int chunkIndex = chunkIndex(rangePos);
        // Chunk files are named by the URL's MD5 hash plus the chunk index, so every position from
        // 4,194,304 to 6,291,455 maps to the same <hash>_2 file.
        String fileName = HashUtils.md5(url) + "_" + chunkIndex;//分块文件名
        File file = new File(videoCacheDir, fileName);
        return file.getAbsolutePath();
    }

    public void saveVideoLength(String url, int length) {
        BufferedWriter bufferedWriter = null;
        try {
            // The length is stored as decimal text; any failure is swallowed, leaving only the
            // in-memory value.
            File file = CacheDirs.getInfoFile(url);
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            bufferedWriter.write(String.valueOf(length));
        } catch (Exception e) {
            // ignore
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public int loadVideoLength(String url) {
        // Stays 0 when the info file is missing, empty or not a number, which fetchVideoLength
        // treats as unknown.
        int length = 0;
        File file = CacheDirs.getInfoFile(url);
        if (file != null && file.exists()) {
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader(file));
                String value = bufferedReader.readLine();
                length = Integer.parseInt(value);
            } catch (Exception e) {
                // ignore
            } finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return length;
    }

    private int chunkIndex(int rangePos) {
        // Integer division: 2,097,151 gives 0 and 2,097,152 gives 1.
        return rangePos / CHUNK_SIZE;
    }

    private boolean streamVideo(String url, String filePath, OutputStream mOutputStream, int rangeStart, int rangeEnd)
            throws IOException {
        // rangeStart -1 marks a request without a Range header, answered with the whole file;
        // otherwise the bytes from rangeStart to the end are sent. Returns true whenever no
        // exception escapes.
        boolean fullRange = rangeStart == -1;
        if (fullRange) {
            rangeStart = 0;
        }
        // Throws IOException before any header is written if no length can be found.
        int videoLength = fetchVideoLength(url);

        if (fullRange) {
            streamWholeVideo(url,mOutputStream, videoLength);
        } else {
            streamFromOffset(url,mOutputStream, videoLength, rangeStart);
        }
        return true;
    }

    private void streamWholeVideo(String url, OutputStream outStr, int videoLength) throws IOException {
        // Full-body header carrying the whole length; the loop below then sends bytes 0 to
        // videoLength-1.
        ServerResponse.writeHeader(outStr, videoLength, "video/mpeg4");

        ByteSource source = null;
        final int buffSize = 1 << 15;
        byte[] readBuff = new byte[buffSize];
        int currentChunkIndex = -1;
        int readBytes = 0;
        try {
            for (int ptr = 0; ptr < videoLength; ) {
                try {
                    int newChunkIndex = chunkIndex(ptr);
                    // Reopen the source on entering a new chunk or after a read returned -1. Only
                    // a ChunkFileSource is closed here, because closing a download task would
                    // cancel it and mark it finished; in-progress downloads keep running for later
                    // reads.
                    if (currentChunkIndex != newChunkIndex || readBytes == -1) {
                        currentChunkIndex = newChunkIndex;
                        if (source instanceof ChunkFileSource) {
                            source.close();
                        }
                        source = openChunkSource(url,ptr, videoLength);
                    }

                    // Reads stop at the chunk edge. Example: ptr 5,000,000 gives offset 805,696
                    // and min(1,291,456, 32,768) = 32,768; ptr 4,184,304 gives offset 2,087,152
                    // and a read of only 10,000 bytes.
                    int offsetInChunk = ptr % CHUNK_SIZE;
                    int bufferSize = Math.min(CHUNK_SIZE - offsetInChunk, buffSize);
                    if (source != null) {
                        // The offset passed is the position inside the chunk, which both sources
                        // use as a file offset, while the data lands at the start of readBuff.
                        readBytes = source.read(readBuff, offsetInChunk, bufferSize);
                        // A download task returns 0 after a one-second sleep while its data is not
                        // yet on disk, so waiting on a chunk polls rather than spins.
                        if (readBytes > 0) {
                            outStr.write(readBuff, 0, readBytes);
                            ptr += readBytes;
                        }
                    }
                } catch (Exception ex) {
                    // A read error or a content-type mismatch closes the current source, which
                    // cancels it if it is a download task, and ends the body short of the
                    // announced length.
                    if(source != null) {
                        source.close();
                    }
                    break;
                }
            }
        } finally {
            if (source instanceof ChunkFileSource) {
                source.close();
            }
            // Closing the output stream here ends the response whether the loop finished or broke
            // off.
            outStr.close();
        }
    }

    private void streamFromOffset(String url, OutputStream outStr, int videoLength, int rangeStart) throws IOException {
        // Partial-content header: for a 10,000,000-byte video and rangeStart 5,000,000 it
        // announces 5,000,000 bytes, range 5,000,000-9,999,999 of 10,000,000.
        ServerResponse.writeRangeHeader(outStr, videoLength - rangeStart, "video/mpeg4", rangeStart,videoLength - 1, videoLength);

        ByteSource source = null;
        final int buffSize = 1 << 15;
        byte[] readBuff = new byte[buffSize];
        int currentChunkIndex = -1;
        int readBytes = 0;
        try {
            // Same chunk walk as streamWholeVideo but starting at rangeStart; a rangeStart at or
            // past videoLength sends no body.
            for (int ptr = rangeStart; ptr < videoLength; ) {
                try {
                    int newChunkIndex = chunkIndex(ptr);
                    if (currentChunkIndex != newChunkIndex || readBytes == -1) {
                        currentChunkIndex = newChunkIndex;
                        if (source instanceof ChunkFileSource) {
                            source.close();
                        }
                        source = openChunkSource(url,ptr, videoLength);
                    }

                    int offsetInChunk = ptr % CHUNK_SIZE;
                    int bufferSize = Math.min(CHUNK_SIZE - offsetInChunk, buffSize);
                    if (source != null) {
                        // As in streamWholeVideo, only a positive result is written and added to
                        // ptr; 0 or -1 leaves ptr put and the loop tries again.
                        readBytes = source.read(readBuff, offsetInChunk, bufferSize);
                        if (readBytes > 0) {
                            outStr.write(readBuff, 0, readBytes);
                            ptr += readBytes;
                        }
                    }
                } catch (Exception ex) {
                    if(source != null)
                        source.close();
                    break;
                }
            }
        } finally {
            if (source instanceof ChunkFileSource) {
                source.close();
            }
            outStr.close();
        }
    }

    private ByteSource openChunkSource(String url, int ptr, int videoLength) throws IOException {
        ByteSource chunkSource = null;

        String filePath = chunkFilePath(url, ptr);
        // A chunk file exists only after its download renamed the tmp file, so it is read
        // directly.
        boolean exists = FileDeleter.isFileExists(filePath);
        if (exists) {
            prefetchChunks(url, ptr, videoLength);
            chunkSource = new ChunkFileSource(filePath);
        } else {
            DownloadTask2 task;
            // Lookup and add share one lock so two streams asking for the same chunk do not both
            // find no task. A finished task (completed, failed or closed) that left no chunk file
            // is replaced by a fresh download.
            synchronized (VideoChunkCache.class) {
                task = TaskManager.getInstance().getTask(filePath);
                if (task == null || task.getController().isFinished()) {
                    task = startChunkDownload(url, filePath, ptr);
                    TaskManager.getInstance().addTask(task);
                }
            }
            prefetchChunks(url,ptr,videoLength);

            // The download task doubles as the byte source, reading the tmp file as it grows and
            // then the chunk file once it has been renamed.
            VideoDownloadTask downloadTask = (VideoDownloadTask) task.getController();
            chunkSource=downloadTask;
        }

        return chunkSource;
    }

    private int fetchVideoLength(String url) throws IOException {
        int length;

        // A length read from the info file is returned without being put in the map.
        if (videoLengths.containsKey(url)) {
            length = videoLengths.get(url);
        } else {
            length = loadVideoLength(url);
            if (length <= 0) {
                // The listener runs on another thread and wakes this one through locker once it
                // has handled a final response's headers.
                final Object locker = new Object();
                LoggingNetwork httpTask = new LoggingNetwork(network);
                httpTask.setEventListener(new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpClientBase ts, int eventType, Object params) {
                        switch (eventType) {
                            case 10:
                                final HashMap<String, String> hdr = (HashMap<String, String>) params;
                                synchronized (locker) {
                                    // Redirect responses are skipped without notifying, so the
                                    // wait continues until the final response's headers arrive or
                                    // the timeout passes.
                                    if (ts.isRedirect()) {
                                        break;
                                    }
                                    String contentType = hdr.get("content-type");
                                    String contentLength = hdr.get("content-length");
                                    // Only a response with a video content type and a length is
                                    // stored; otherwise the waiter is woken with nothing stored
                                    // and the check below throws.
                                    if (!TextUtils.isEmpty(contentLength)
                                            && !TextUtils.isEmpty(contentType) && contentType.contains("video")) {
                                        try {
                                            int videoLength = Integer.parseInt(contentLength);
                                            videoLengths.put(url, videoLength);

                                            saveVideoLength(url, videoLength);
                                        } catch (Exception e) {
                                            // ignore
                                        }
                                    }
                                    locker.notifyAll();
                                }
                                break;
                        }
                    }
                });
                httpTask.head(url);
                synchronized (locker) {
                    try {
                        // Waits at most 20 seconds; a timeout or an interrupt falls through to the
                        // check below.
                        locker.wait(TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
                // No stored length, or a zero one, makes the whole request fail with IOException.
                if (!videoLengths.containsKey(url) || videoLengths.get(url) == 0) {
                    throw new IOException();
                }
                length = videoLengths.get(url);
            }

        }
        return length;
    }

    private void prefetchChunks(String url, int pos, int videoLength) throws IOException {
        // Example: count 2 and pos 5,000,000 check positions 7,097,152 (chunk 3) and 9,194,304
        // (chunk 4), stopping early at the end of the video.
        for (int j = 1; j < chunkPrefetchCount + 1; j++) {
            LOG.debug("LOG","cache next chip");
            int fpos = pos + j * CHUNK_SIZE;
            if (fpos >= videoLength)
                break;

            String fileName = chunkFilePath(url, fpos);
            boolean exists = FileDeleter.isFileExists(fileName);
            // Chunks already on disk, or with any registered task whether finished or not, are
            // skipped.
            if (exists) {
                continue;
            }
            boolean requested;
            synchronized (VideoChunkCache.class) {
                DownloadTask2 task = TaskManager.getInstance().getTask(fileName);
                requested = task != null;
                if (!requested) {
                    task = startChunkDownload(url, fileName, fpos);
                    TaskManager.getInstance().addTask(task);
                }
            }
        }
    }

    class ChunkFileSource implements ByteSource {
        /**
         * Null when the file could not be opened; read then throws IOException, which ends the
         * stream loop.
         */
        private FileChannel channel;

        public ChunkFileSource(String filePath) {
            try {
                RandomAccessFile raf = new RandomAccessFile(filePath, "rw");
                channel = raf.getChannel();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int read(byte[] buff, int offset, int length) throws IOException {
            int bufferSize;
            if (channel == null)
                throw new IOException();
            // offset is the position inside the chunk file; channel.read returns -1 at end of
            // file, which makes the stream loop reopen the source.
            channel.position(offset);
            ByteBuffer bb = ByteBuffer.wrap(buff);
            bufferSize = channel.read(bb);
            return bufferSize;
        }

        @Override
        public void close() {
            try {
                if (channel != null)
                    channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

}
