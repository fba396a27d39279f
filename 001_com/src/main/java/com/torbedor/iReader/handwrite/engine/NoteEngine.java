/*
 * Loads handwritten notes from JSON files on disk and renders their pages into bitmaps on a
 * dedicated low-priority worker thread. The public async methods post messages to EngineHandler,
 * which runs them one at a time under the engine's lock and reports results through
 * NoteEventListener.onNoteEvent on that worker thread. openNoteAsync must run first: it sets
 * currentNote, which page loading, page counts and rendering all read. The static loadNote,
 * loadNoteInfo and renderNotePage do the same parsing and drawing synchronously for a note passed
 * in. quit empties the BitmapPool and stops the thread.
 */
package com.torbedor.iReader.handwrite.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import notebook.NotePageBitmapUtils;

public class NoteEngine {
    
    /** 笔记引擎线程名称 */
    private static final String THREAD_NAME = "NoteEngineThread";
    
    /** 线程交换数据，Key：笔记页 */
    private static final String KEY_NOTE_PAGE = "param_note_page";
    
    /** 线程交换数据，Key：笔记页渲染后的图片缩放比例*/
    private static final String KEY_SCALE = "param_scale";
    
    /** 释放笔记引擎资源 */
    private static final int MSG_QUIT = 4096;
    
    /** 打开笔记：成功 */
    private static final int CODE_OPEN_OK = 4097;
    
    /** 打开笔记：失败 */
    private static final int CODE_OPEN_FAILED = 4098;
    
    /** 打开笔记：版本号大于1 */
    private static final int CODE_OPEN_MULTI_PAGE = 4099;
    
    private static final int CODE_FILE_MISSING = 4100;
    
    private static final int CODE_PARSE_ERROR = 4101;
    
    private static final int CODE_VERSION_MISMATCH = 4102;
    
    /** 打开笔记 */
    private static final int MSG_OPEN_NOTE = 4103;
    
    private static final int MSG_CLOSE_NOTE = 4104;
    
    private static final int MSG_SAVE_NOTE = 4105;
    
    private static final int CODE_RENDER_OK = 4112;
    
    private static final int CODE_RENDER_FAILED = 4113;
    
    /** 异步加载笔记所有页 */
    private static final int MSG_LOAD_ALL_PAGES = 5376;
    
    /** 异步渲染笔记页 */
    private static final int MSG_RENDER_PAGE = 5377;
    
    /**
     * Bound to the worker thread's looper by the constructor; every request becomes a message on
     * it.
     */
    private EngineHandler handler;
    
    /**
     * Receives only the open-note result; load-all and render requests carry their own listener in
     * the message.
     */
    private NoteEventListener callback;
    
    /** 当前笔记实例 */
    private volatile NoteBook2 currentNote;
    
    /**
     * Runs each message on the worker thread while holding the NoteEngine monitor; openNoteFile
     * and loadPage lock the same monitor and simply re-enter it here.
     */
    private class EngineHandler extends Handler {

        EngineHandler(Looper looper) {
            super(looper);
        }

        @SuppressWarnings("unchecked")
		@Override
        public void handleMessage(Message msg) {
            synchronized (NoteEngine.this) {
                NotePage note;
                Bundle bundle;
                switch (msg.what) {
                
                    // Empties the bitmap pool, drops all pending messages and the callback, then
                    // stops the looper, using quitSafely on API 18 and later and quit before that.
                    case MSG_QUIT:
                        BitmapPool.clearPool();
                        removeCallbacksAndMessages(null);
                        callback = null;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            getLooper().quitSafely();
                        } else {
                            getLooper().quit();
                        }
                        break;

                    case MSG_OPEN_NOTE:
                        // msg.obj is the path given to openNoteAsync.
                        int resultCode = openNoteFile((String) msg.obj);
                        if (callback != null) {
                            // 打开成功 / 打开失败 的事件码
                            int event = (resultCode == CODE_OPEN_OK ? 1048579 : 1048580);
                            // Only CODE_OPEN_OK maps to the success event; CODE_OPEN_MULTI_PAGE
                            // also arrives as the failure event even though the note stays open,
                            // so the listener must look at the code argument to tell the cases
                            // apart.
                            callback.onNoteEvent(event, resultCode);
                        }
                        break;
                    
                    case MSG_LOAD_ALL_PAGES:
                        List<NotePage> pages = new ArrayList<NotePage>();
                        // Pages are numbered from 1, and getPageCount is read again on each pass;
                        // pages that fail to load are skipped, so the list can be shorter than the
                        // page count.
                        for (int pageNum = 1; pageNum <= getPageCount(); pageNum++) {
                            note = loadPage(pageNum);
                            if (note != null) {
                                pages.add(note);
                            }
                        }
                        // This local listener, taken from the message, shadows the callback field
                        // for the rest of the switch.
                        NoteEventListener callback = (NoteEventListener) msg.obj;
                        if (callback != null) {
                            // 所有页加载完成的事件码
                            callback.onNoteEvent(1048832, pages);
                        }
                        break;
                    
                    case MSG_RENDER_PAGE:
                        bundle = msg.getData();
                        NoteEventListener requester = (NoteEventListener) msg.obj;
                        // 渲染失败的事件码，渲染成功时改为 1048833
                        int event = 1048834;
                        note = null;
                        if (bundle != null) {
                            note = bundle.getParcelable(KEY_NOTE_PAGE);
                            // KEY_SCALE holds an integer divisor: 2 means half size, so a
                            // 1080x1920 page is expected as 540x960.
                            int scaleOri = bundle.getInt(KEY_SCALE, 1);
                            float scale = 1f / scaleOri;
                            // getPageCount returns 0 when no note is open, so passing this range
                            // check also guarantees that currentNote is non-null below.
                            if (note != null && note.mPageNum > 0 && note.mPageNum <= getPageCount()) {
                                // 优先使用已保存的笔记页图片，没有时渲染并保存
                                Bitmap bitmap = NotePageBitmapUtils.loadPageBitmap(currentNote.getNoteId(), String.valueOf(note.mPageNum));
                                // A saved image with other dimensions, for example one made at a
                                // different scale, is discarded and the page is rendered again.
                                if (bitmap != null && (bitmap.getWidth() != (int) (note.getWidth() * scale)
                                        || bitmap.getHeight() != (int) (note.getHeight() * scale))) {
                                    bitmap = null;
                                }
                                if(bitmap == null) {
                                	// A freshly rendered page is written to its saved-image path,
                                	// so later requests at the same scale can skip rendering.
                                	bitmap = renderPage(note.mPageNum, scale);
                                	if (bitmap != null) {
                                		String notePageImagePath = NotePageBitmapUtils.getPageBitmapPath(currentNote.getNoteId(), String.valueOf(note.mPageNum));
                                        NotePageBitmapUtils.saveBitmap(bitmap, notePageImagePath);
                                	}
                                }
                                if (bitmap != null) {
                                    NotePage.PicInfo bg = new NotePage.PicInfo();
                                    bg.bitmap = bitmap;
                                    note.setBackground(bg);
                                    event = 1048833;
                                }

                            }
                        }
                        // The requester gets the page object in both outcomes; on success it
                        // carries the bitmap as its background, and on failure it may be null.
                        if (requester != null) {
                            requester.onNoteEvent(event, note);
                        }
                        break;

                    default:
                        break;
                }
            }
        }

    }
    
    /**
     * Starts the worker at minimum priority; HandlerThread.getLooper waits until the thread's
     * looper is ready, so the handler can be built right away.
     */
    public NoteEngine() {
        HandlerThread thread = new HandlerThread(THREAD_NAME);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        handler = new EngineHandler(thread.getLooper());
    }
    
    /** 直接加载笔记到内存，静态方法*/
    public static NoteBook2 loadNote(String path) {
        // Returns null for an empty path, an empty file, or metadata without page names; any
        // exception is logged and also yields null.
        NoteBook2 note = null;
        if (!TextUtils.isEmpty(path)) {
            try {
                note = new NoteBook2();
                // The directory holding the note file is stored as basePath before any resource
                // path is resolved through getResPath.
                note.basePath = FILE.getDirName(path);
                String s = FILE.read(path);
                if (!TextUtils.isEmpty(s)) {
                    JSONObject jObj = new JSONObject(s);
                    NoteBook2.NoteMeta note_info = NoteJsonCodec.jsonToMetaInfo(jObj);
                    if (note_info != null && note_info.pageNames != null && note_info.pageNames.size() >= 1) {
                        // The note's name comes from the file name without its extension, not from
                        // the JSON.
                        note_info.noteName = FILE.getNameNoPostfix(path);
                        note.setMetaInfo(note_info);
                        // Each of the three optional resource files is read only if its path is
                        // set and the file exists, otherwise that path is set to null; a malformed
                        // resource file is logged and skipped without failing the whole load.
                        if (!TextUtils.isEmpty(note_info.coverPath)
                                && FILE.isExist(note.getResPath(note_info.coverPath))) {
                            String coverFile = note.getResPath(note_info.coverPath);
                            String resInfo = FILE.read(coverFile);
                            if (!TextUtils.isEmpty(resInfo)) {
                                try {
                                    // The file named by coverPath holds a JSON array, which is
                                    // parsed into the resInfos table.
                                    JSONArray resJArr = new JSONArray(resInfo);
                                    note.resInfos = NoteJsonCodec.parseResMap(resJArr);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            note_info.coverPath = null;
                        }
                        if (!TextUtils.isEmpty(note_info.backgroundPath)
                                && FILE.isExist(note.getResPath(note_info.backgroundPath))) {
                            String backgroundFile = note.getResPath(note_info.backgroundPath);
                            String resInfo = FILE.read(backgroundFile);
                            if (!TextUtils.isEmpty(resInfo)) {
                                try {
                                    // The file named by backgroundPath holds a JSON object, which
                                    // is parsed into the pageImages table.
                                    JSONObject resJObj = new JSONObject(resInfo);
                                    note.pageImages = NoteJsonCodec.jsonToBgTable(resJObj);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            note_info.backgroundPath = null;
                        }
                        if (!TextUtils.isEmpty(note_info.previewPath)
                                && FILE.isExist(note.getResPath(note_info.previewPath))) {
                            String previewFile = note.getResPath(note_info.previewPath);
                            if (!TextUtils.isEmpty(previewFile)) {
                                try {
                                    // The file named by previewPath is passed to readThemeFile,
                                    // which fills pageBackgroundConfig.
                                    note.pageBackgroundConfig = NoteJsonCodec.readThemeFile(previewFile);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            note_info.previewPath = null;
                        }
                    } else {
                        note = null;
                    }
                } else {
                    note = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                note = null;
            }
        }
        return note;
    }
    
    /** 直接加载笔记的介绍信息，静态方法*/
    public static NoteInfo loadNoteInfo(String path) {
        // Reads only the metadata, with no resource files; it returns null for a null path, an
        // empty file, any exception (logged), or metadata without page names, which toNoteInfo
        // rejects.
        NoteInfo noteInfo = null;
        if (path != null) {
            try {
                String s = FILE.read(path);
                if (!TextUtils.isEmpty(s)) {
                    JSONObject jObj = new JSONObject(s);
                    NoteBook2.NoteMeta note_info = NoteJsonCodec.jsonToMetaInfo(jObj);
                    note_info.noteName = FILE.getNameNoPostfix(path);
                    noteInfo = toNoteInfo(note_info);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return noteInfo;
    }

    /**
     * Draws one page of the given note into a pooled RGB_565 bitmap scaled by scale, in layers:
     * background image or colour first, then inserted pictures, then the content layer on top.
     * Returns null when note is null, the page has no name, or any step throws.
     */
    public static Bitmap renderNotePage(NoteBook2 note, int page, float scale) {
        Bitmap bitmap = null;
        if (note != null) {
            try {
                String pageName = note.getPageName(page);
                if (!TextUtils.isEmpty(pageName)) {
                    String pageJson = FILE.read(note.getResPath(pageName));
                    NotePage note_page = NoteJsonCodec.jsonToPage(new JSONObject(pageJson));
                    note_page.setBGColor(note.getPageImageVersion(pageName));
                    Bitmap bgBitmap = null;
                    String bgName = note.getPageImage(pageName);
                    if (!TextUtils.isEmpty(bgName)) {
                        bgBitmap = BitmapFactory.decodeFile(note.getResPath(bgName));
                    }
                    if (bgBitmap != null) {
                        NotePage.PicInfo background = new NotePage.PicInfo();
                        background.resName = bgName;
                        background.bitmap = bgBitmap;
                        note_page.setBackground(background);
                    }
                    // Output size is the page size times scale, truncated; for example, 1080x1920
                    // at 0.75 gives 810x1440.
                    int realWidth = (int) (note_page.getWidth() * scale);
                    int realHeight = (int) (note_page.getHeight() * scale);
                    // obtainBitmap is not asked to clear here; the CLEAR fill below wipes a reused
                    // bitmap instead.
                    bitmap = BitmapPool.obtainBitmap(realWidth, realHeight, Bitmap.Config.RGB_565, false);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    NotePage.PicInfo background = note_page.getBackground();
                    RectF rect = null;
                    if (background == null || background.bitmap == null) {
                        canvas.drawColor(note_page.getBGColor());
                    } else {
                        bgBitmap = background.bitmap;
                        rect = new RectF();
                        rect.set(0, 0, realWidth, realHeight);
                        // A null source rect stretches the whole background image over the page;
                        // the image is recycled at once because only this draw needs it.
                        canvas.drawBitmap(bgBitmap, null, rect, paint);
                        bgBitmap.recycle();
                        bgBitmap = null;
                        background.bitmap = null;
                    }
                    Matrix mtx = null;
                    List<NotePage.PicInfo> picInfos = note_page.getPics();
                    if (picInfos != null && picInfos.size() > 0) {
                        mtx = new Matrix();
                        // rect is reused for every picture, so it is created here when no
                        // background was drawn.
                        if (rect == null) {
                            rect = new RectF();
                        }
                        for (NotePage.PicInfo pInfo : picInfos) {
                            pInfo.bitmap = BitmapFactory.decodeFile(note.getResPath(pInfo.resName));
                            if (pInfo.bitmap != null) {
                                int degree = NotePageBitmapUtils.getRotationDegree(pInfo.picOri, 0);
                                NotePage.adjustPicCoords(note_page.getWidth(), note_page.getHeight(), pInfo, 0);
                                // Picture coordinates are in page units and are scaled to output
                                // pixels in the same way as the page.
                                rect.set(pInfo.left * scale, pInfo.top * scale, pInfo.right * scale, pInfo.bottom
                                        * scale);
                                // The scale makes the bitmap's height fill the target: the rect
                                // height when upright, or the rect width when rotated, because
                                // after a quarter turn the bitmap's height lies along x. Example:
                                // an upright 400x300 picture in a rect 150 high gives 0.5.
                                float picScale;
                                if (degree == 0) {
                                    picScale = rect.height() / pInfo.bitmap.getHeight();
                                } else {
                                    picScale = rect.width() / pInfo.bitmap.getHeight();
                                }
                                // Rotating about the origin moves the image into negative
                                // coordinates; +90 is shifted right by the bitmap height and -90
                                // down by its width so the image starts at 0,0 again, before the
                                // scale and the move to rect's top-left corner.
                                if (degree == 90) {
                                    mtx.setRotate(degree);
                                    mtx.postTranslate(pInfo.bitmap.getHeight(), 0);
                                } else if (degree == -90) {
                                    mtx.setRotate(degree);
                                    mtx.postTranslate(0, pInfo.bitmap.getWidth());
                                } else {
                                    mtx.reset();
                                }
                                mtx.postScale(picScale, picScale);
                                mtx.postTranslate(rect.left, rect.top);
                                canvas.drawBitmap(pInfo.bitmap, mtx, paint);
                                // Each picture is recycled right after it is drawn, so only one
                                // decoded picture is held at a time.
                                pInfo.bitmap.recycle();
                                pInfo.bitmap = null;
                            }
                        }
                    }
                    NotePage.PicInfo content = note_page.getContent();
                    if (content != null) {
                        // The content layer is fitted to the whole output by computeFitMatrix,
                        // then handed to BitmapPool for reuse rather than recycled.
                        content.bitmap = NotePageBitmapUtils.loadBitmap(note.getResPath(content.resName));
                        if (content.bitmap != null) {
                            if (mtx == null) {
                                mtx = new Matrix();
                            }
                            NotePageBitmapUtils.computeFitMatrix(content, realWidth, realHeight, 0, mtx);
                            canvas.drawBitmap(content.bitmap, mtx, paint);
                            BitmapPool.releaseBitmap(content.bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * The result arrives later through the listener set with setCallback.
     */
    public void openNoteAsync(String path) {
        handler.sendMessage(handler.obtainMessage(MSG_OPEN_NOTE, path));
    }
    
    /** 异步加载笔记的所有页，从第1页开始加载*/
    public void loadAllPagesAsync(NoteEventListener listener) {
        handler.sendMessage(handler.obtainMessage(MSG_LOAD_ALL_PAGES, listener));
    }

    /** 请求异步渲染笔记页*/
    public void renderPageAsync(NotePage page, int scale, NoteEventListener caller) {
        // scale is an integer divisor, which the worker applies as 1/scale.
        renderPageDelayed(page, scale, caller, 0);
    }

    /**
     * delay is in milliseconds; the page travels as a Parcelable in the message Bundle and is read
     * back on the worker.
     */
    public void renderPageDelayed(NotePage page, int scale, NoteEventListener caller, long delay) {
        Message msg = handler.obtainMessage(MSG_RENDER_PAGE, caller);
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_NOTE_PAGE, page);
        bundle.putInt(KEY_SCALE, scale);
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, delay);
    }

    /** 释放引擎资源并退出工作线程，已有退出消息时不重复发送 */
    public void quit() {
        if (handler != null && !handler.hasMessages(MSG_QUIT)) {
            handler.sendEmptyMessage(MSG_QUIT);
        }
    }
    
    /**
     * MSG_QUIT resets this to null.
     */
    public void setCallback(NoteEventListener callback) {
        this.callback = callback;
    }
    
    /**
     * These getters read the volatile currentNote without taking the engine lock, and return null,
     * -1 or 0 while no note is open.
     */
    public NoteInfo getNoteInfo() {
        return currentNote == null ? null : toNoteInfo(currentNote.getMetaInfo());
    }

    public String getNoteDirPath() {
        return currentNote == null ? null : currentNote.getMetaInfo().dirPath;
    }
    
    public String getCurrentPageFile() {
        return currentNote == null ? null : currentNote.getResPath(currentNote.getFileName());
    }
    
    public int getResourceIndex(String res) {
        return currentNote == null ? -1 : currentNote.findPageIndex(res);
    }
    
    public int getPageCount() {
        return currentNote == null ? 0 : currentNote.getPageCount();
    }
    
    /**
     * Replaces currentNote even when loading fails, so a failed open leaves no note open; a note
     * whose version is above 1 stays open but gives CODE_OPEN_MULTI_PAGE.
     */
    private synchronized int openNoteFile(String path) {
        int resultCode = CODE_OPEN_OK;
        NoteBook2 note = null;
        note = loadNote(path);
        currentNote = note;
        if (note == null || note.getMetaInfo() == null) {
            resultCode = CODE_OPEN_FAILED;
        } else {
            if (note.getMetaInfo().version > 1) {
                resultCode = CODE_OPEN_MULTI_PAGE;
            }
        }
        
        return resultCode;
    }

    /**
     * Parses one 1-based page of the current note and stamps its name and number, which
     * MSG_RENDER_PAGE later range-checks; returns null when no note is open, the page has no name,
     * or reading or parsing fails.
     */
    private synchronized NotePage loadPage(int page) {
        NotePage pg = null;
        try {
            if (currentNote == null) {
                pg = null;
            } else {
                String pageName = currentNote.getPageName(page);
                if (!TextUtils.isEmpty(pageName)) {
                    String s = FILE.read(currentNote.getResPath(pageName));
                    JSONObject jObj = new JSONObject(s);
                    pg = NoteJsonCodec.jsonToPage(jObj);
                    pg.mPageName = pageName;
                    pg.mPageNum = page;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            pg = null;
        }
        return pg;
    }
    
    /**
     * Copies the metadata into a NoteInfo, with deviceId stored in extra and pageCount set to the
     * number of page names; returns null when the metadata is null or lists no pages.
     */
    private static NoteInfo toNoteInfo(NoteBook2.NoteMeta metaInfo) {
        NoteInfo info = null;
        if (null != metaInfo && metaInfo.pageNames != null && metaInfo.pageNames.size() >= 1) {
            info = new NoteInfo();
            info.extra = metaInfo.deviceId;
            info.dirPath = metaInfo.dirPath;
            info.createTime = metaInfo.createTime;
            info.previewImagePath = metaInfo.previewImagePath;
            info.modifyTime = metaInfo.modifyTime;
            info.version = metaInfo.version;
            info.noteName = metaInfo.noteName;
            info.pageCount = metaInfo.pageNames.size();
        }
        return info;
    }

    /**
     * Follows the same drawing steps as renderNotePage but for currentNote, and checks that each
     * picture and content file exists before decoding it.
     */
    private Bitmap renderPage(int page, float scale) {
        Bitmap bitmap = null;
        if (currentNote == null) {
            bitmap = null;
        } else {
            try {
                String pageName = currentNote.getPageName(page);
                if (!TextUtils.isEmpty(pageName)) {
                    String pageJson = FILE.read(currentNote.getResPath(pageName));
                    NotePage note_page = NoteJsonCodec.jsonToPage(new JSONObject(pageJson));
                    note_page.setBGColor(currentNote.getPageImageVersion(pageName));
                    Bitmap bgBitmap = null;
                    String bgName = currentNote.getPageImage(pageName);
                    if (!TextUtils.isEmpty(bgName)) {
                        bgBitmap = BitmapFactory.decodeFile(currentNote.getResPath(bgName));
                    }                    
                    if (bgBitmap != null) {
                        NotePage.PicInfo background = new NotePage.PicInfo();
                        background.resName = bgName;
                        background.bitmap = bgBitmap;
                        note_page.setBackground(background);
                    }
                    int realWidth = (int) (note_page.getWidth() * scale);
                    int realHeight = (int) (note_page.getHeight() * scale);
                    bitmap = BitmapPool.obtainBitmap(realWidth, realHeight, Bitmap.Config.RGB_565, false);
                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    NotePage.PicInfo background = note_page.getBackground();
                    RectF rect = null;
                    if (background == null || background.bitmap == null) {
                        canvas.drawColor(note_page.getBGColor());
                    } else {
                        bgBitmap = background.bitmap;
                        rect = new RectF();
                        rect.set(0, 0, realWidth, realHeight);
                        canvas.drawBitmap(bgBitmap, null, rect, paint);
                        bgBitmap.recycle();
                        bgBitmap = null;
                        background.bitmap = null;
                    }
                    Matrix mtx = null;
                    List<NotePage.PicInfo> picInfos = note_page.getPics();
                    if (picInfos != null && picInfos.size() > 0) {
                        mtx = new Matrix();
                        if (rect == null) {
                            rect = new RectF();
                        }
                        String path;
                        // An explicit iterator is used because pictures whose files are missing
                        // are removed from the list during the walk.
                        for (Iterator<NotePage.PicInfo> iterator = picInfos.iterator(); iterator.hasNext();) {
                            NotePage.PicInfo pInfo = iterator.next();
                            path = currentNote.getResPath(pInfo.resName);
                            if (FILE.isExist(path)) {
                                pInfo.bitmap = BitmapFactory.decodeFile(path);
                                if (pInfo.bitmap != null) {
                                    int degree = NotePageBitmapUtils.getRotationDegree(pInfo.picOri, 0);
                                    NotePage.adjustPicCoords(note_page.getWidth(), note_page.getHeight(), pInfo, 0);
                                    rect.set(pInfo.left * scale, pInfo.top * scale, pInfo.right * scale, pInfo.bottom
                                            * scale);
                                    float picScale;
                                    if (degree == 0) {
                                        picScale = rect.height() / pInfo.bitmap.getHeight();
                                    } else {
                                        picScale = rect.width() / pInfo.bitmap.getHeight();
                                    }
                                    if (degree == 90) {
                                        mtx.setRotate(degree);
                                        mtx.postTranslate(pInfo.bitmap.getHeight(), 0);
                                    } else if (degree == -90) {
                                        mtx.setRotate(degree);
                                        mtx.postTranslate(0, pInfo.bitmap.getWidth());
                                    } else {
                                        mtx.reset();
                                    }
                                    mtx.postScale(picScale, picScale);
                                    mtx.postTranslate(rect.left, rect.top);
                                    canvas.drawBitmap(pInfo.bitmap, mtx, paint);
                                    pInfo.bitmap.recycle();
                                    pInfo.bitmap = null;
                                }
                            } else {
                                // 图片文件已不存在，从页和资源表中移除
                                iterator.remove();
                                if (currentNote.resInfos != null) {
                                    currentNote.resInfos.remove(pInfo.md5);
                                }
                            }
                        }
                    }
                    NotePage.PicInfo content = note_page.getContent();
                    if (content != null) {
                        String path = currentNote.getResPath(content.resName);
                        // When the content file is missing, nothing is loaded here and the content
                        // layer is drawn only if the parsed page already held a bitmap.
                        if (FILE.isExist(path)) {
                            content.bitmap = NotePageBitmapUtils.loadBitmap(path);
                        }
                        if (content.bitmap != null) {
                            if (mtx == null) {
                                mtx = new Matrix();
                            }
                            NotePageBitmapUtils.computeFitMatrix(content, realWidth, realHeight, 0, mtx);
                            canvas.drawBitmap(content.bitmap, mtx, paint);
                            BitmapPool.releaseBitmap(content.bitmap);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }            
        }
        return bitmap;
    }
    
}
