/*
 * Base of the recommendation downloads. start() builds the request from the book id, the version
 * already held and the subclass's extra parameters, then downloads the answer to savePath through
 * an HttpChannel. Completion is reported keyed by the book's file name, so one listener can track
 * several books.
 */
package com.torbedor.iReader.online;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

/**
 * Fetches the recommendation package of a book into a file. The listener hears the book's file
 * name as the key: onFinish when the package is saved, onError otherwise.
 */
public abstract class RecommendTask {

    public interface TaskListener {
        void onFinish(String key);

        void onError(String key);
    }

    protected final String url;
    private TaskListener listener;

    protected RecommendTask(String url) {
        this.url = url;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    /**
     * The request's own parameters, after the book id and the version held now.
     */
    protected String extraParams() {
        return "";
    }

    public void start(final BookItem book, String savePath, int version) {
        HttpChannel channel = new HttpChannel();
        channel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase client, int event, Object data) {
                // With no listener set, nothing is reported; otherwise only events 7 and 0 are
                // passed on, and all other events are ignored.
                if (listener == null) {
                    return;
                }
                if (event == 7) {
                    listener.onFinish(book.mFile);
                } else if (event == 0) {
                    listener.onError(book.mFile);
                }
            }
        });
        // The url must already end where a parameter can begin, because bid= is appended directly.
        // For example, book 42 at version 3 gives url + "bid=42&ver=3", followed by the extra
        // parameters.
        String request = url + "bid=" + book.mBookID + "&ver=" + version + extraParams();
        channel.downloadFile(URL.appendURLParam(request), savePath);
    }
}
