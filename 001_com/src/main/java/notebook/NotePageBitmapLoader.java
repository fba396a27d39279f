/*
 * Queues note pages for rendering by the NoteEngine and reports each finished page to the listener
 * passed with it. loadPage records the page in pendingLoads. loadNext moves the most recently
 * added pending page into activeLoads and starts renderPageAsync, so at most one render is
 * outstanding. engineListener forwards engine events to a main-looper handler, which drops the
 * active entry, starts the next pending page and then calls the listener with the result code.
 * Cancelling only removes map entries, so a render already started still finishes but reports to
 * no one.
 */
package notebook;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteEventListener;
import com.torbedor.iReader.handwrite.engine.NotePage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 笔记缓存图片加载类
 * @see notebook.NotePageBitmapLoader#loadPage(NotePage, LoadListener)
 */
public class NotePageBitmapLoader {

    private NoteEngine noteEngine;
    /**
     * Keyed by page in insertion order; putting a page that is already pending replaces its
     * listener but keeps its original position, so that page is not moved to the end.
     */
    private Map<NotePage, LoadListener> pendingLoads = new LinkedHashMap<>();
    /**
     * Holds at most one entry, because loadNext only adds to it when it is empty.
     */
    private Map<NotePage, LoadListener> activeLoads = new HashMap<>();

    public NotePageBitmapLoader(NoteEngine noteEngine) {
        this.noteEngine = noteEngine;
    }

    public void loadPage(NotePage page, LoadListener listener) {
        pendingLoads.put(page, listener);
        loadNext();
    }

    /**
     * Removing the active page frees the single slot at once, so the next loadPage starts a render
     * without waiting for the engine's result for the removed page; that result later finds no
     * listener.
     */
    public void cancelPage(NotePage page) {
        pendingLoads.remove(page);
        activeLoads.remove(page);
    }

    public void cancelAll() {
        pendingLoads.clear();
        activeLoads.clear();
    }

    // 同一时间只渲染一页, 优先渲染最后加入的页
    private void loadNext() {
        if (pendingLoads.isEmpty() || !activeLoads.isEmpty()) {
            return;
        }
        // Example: if pages A, B and C are queued in that order while another page renders, C is
        // rendered first when the slot frees, then B, then A.
        NotePage page = lastPendingPage();
        LoadListener listener = pendingLoads.remove(page);
        if (page != null && listener != null) {
            noteEngine.renderPageAsync(page, 1, engineListener);
            activeLoads.put(page, listener);
        }
    }

    private NotePage lastPendingPage() {
        NotePage lastPage = null;
        if (!pendingLoads.isEmpty()) {
            // LinkedHashMap gives no direct access to its last entry, so the whole entry set is
            // walked.
            Iterator<Map.Entry<NotePage, LoadListener>> iterator = pendingLoads.entrySet().iterator();
            Map.Entry<NotePage, LoadListener> lastEntry = null;
            while (iterator.hasNext()) {
                lastEntry = iterator.next();
            }
            if (lastEntry != null) {
                lastPage = lastEntry.getKey();
            }
        }
        return lastPage;
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110202:
                    // With no page in the message, the lone active page, if there is one, is taken
                    // as the page that finished.
                    NotePage page = msg.obj != null ? (NotePage) msg.obj
                            : (activeLoads.isEmpty() ? null : activeLoads.keySet().iterator().next());
                    LoadListener listener = activeLoads.remove(page);
                    // The next render starts before the listener runs, so pages that the listener
                    // queues wait behind it.
                    loadNext();
                    if (listener != null) {
                        listener.onResult(110202, page);
                    }
                    break;
                case 110203:
                    page = msg.obj != null ? (NotePage) msg.obj
                            : (activeLoads.isEmpty() ? null : activeLoads.keySet().iterator().next());
                    listener = activeLoads.remove(page);
                    loadNext();
                    if (listener != null) {
                        listener.onResult(110203, page);
                    }
                    break;
            }
        }
    };

    private NoteEventListener engineListener = new NoteEventListener() {
        @Override
        public void onNoteEvent(int what, Object... msgs) {
            switch (what) {
                // Engine event 1048833 becomes handler message 110202 and 1048834 becomes 110203,
                // each carrying the first argument as the page when one is given; posting to the
                // main-looper handler moves all map updates for results onto the main thread.
                case 1048833:
                    if (msgs != null && msgs.length > 0) {
                        NotePage page = (NotePage) msgs[0];
                        Message msg = handler.obtainMessage(110202, page);
                        handler.sendMessage(msg);
                    } else {
                        // A success event with no page is applied to the active page by this
                        // loader's handler.
                        Message msg = handler.obtainMessage(110202, null);
                        handler.sendMessage(msg);
                    }
                    break;
                case 1048834:
                    NotePage page = null;
                    if (msgs != null && msgs.length > 0) {
                        page = (NotePage) msgs[0];
                    }
                    Message msg = handler.obtainMessage(110203, page);
                    handler.sendMessage(msg);
                    break;
            }
        }
    };

    public interface LoadListener {
        /**
         * 加载结束回调
         * @param result 110202 成功, 110203 失败
         * @param page  已加载的页信息
         */
        void onResult(int result, NotePage page);
    }
}
