/*
 * Loads and manages the notes of one book in the cloud note screen. onCreate reads the book
 * identity from the fragment arguments. onViewCreated shows a progress dialog and posts
 * loadRunnable after 800 ms; that starts a restore through CloudSyncManager, and loadCallback then
 * passes the BookNoteData to the fragment. deleteNote asks for confirmation, deletes the note in
 * the cloud and counts successes. returnResult sends the book, the delete flag and the count back
 * to the caller.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cloud3.vo.BookNoteData;
import com.torbedor.iReader.cloud3.vo.NoteBook;
import com.torbedor.iReader.cloud3.vo.ResultCallback;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;

import java.io.Serializable;
import java.util.ArrayList;

import cloud.dalvetec.AlreBexUtil;
import cloud.dalvetec.CloudSyncManager;
import cloud.dalvetec.CloudSyncTask;

/**
 * 云笔记-本地书-笔记本
 */

public class BookNotePresenter extends FragmentPresenter<BookNoteListFragment> {

    /**
     * Bundle key string for the entrance option.
     */
    static final String SUPPORT_ENTRANCE_KEY = "supportEntrance";
    /**
     * Bundle key string for the maximum count.
     */
    static final String MAX_COUNT_KEY = "maxCount";
    // data
    public BookNoteData response;
    public String bookName;
    /**
     * Comes from the arguments, or is built by fillNoteBook after loading. deleteNote uses its
     * mUnique as the book id for the cloud delete.
     */
    public NoteBook noteBook = null;
    public String bookUuid = "";
    /**
     * Set once any delete succeeds, and returned to the caller as ActionDel.
     */
    private boolean actionDel = false;
    /**
     * Counts successful deletes in this session and is returned as DelCount.
     */
    private int delCount = 0;
    /**
     * The running restore. It is kept so the cancel button of the progress dialog can stop it.
     */
    private CloudSyncTask loadTask;

    public BookNotePresenter(BookNoteListFragment view) {
        super(view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A serialized NoteBook in the arguments fills the uuid and the name. Without it, only
        // BookUuid is read, and the name stays unset until the data arrives.
        Bundle arg = getView().getArguments();
        if (arg != null) {
            Serializable p = arg.getSerializable("NoteBook");
            if (p != null) {
                noteBook = (NoteBook) p;
                bookUuid = noteBook.mUnique;
                bookName = noteBook.mBookName;
            } else {
                bookUuid = arg.getString("BookUuid");
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Needs the fragment's handler, because both the delayed load and the result delivery are
        // posted on it.
        if (getView() == null || getView().getHandler() == null) return;

        // Cancelling the dialog removes a load that has not started yet, or cancels the task that
        // is running, and it does so only while the view is attached.
        APP.showProgressDialog(APP.getString(R.string.cloud_load_my_notebook), new APP.ProgressCancelListener() {

            @Override
            public void onCancel(Object obj) {
                if (isViewAttached()) {
                    getView().getHandler().removeCallbacks(loadRunnable);
                    if (loadTask != null) {
                        loadTask.cancel();
                        loadTask = null;
                    }
                }
            }
        }, null);
        // 延迟加载笔记数据
        getView().getHandler().postDelayed(loadRunnable, 800);
    }

    private Runnable loadRunnable = new Runnable() {

        public void run() {
            loadTask = CloudSyncManager.getInstance().restoreByUnique(bookUuid, loadCallback);
        }

    };

    /**
     * Hides the progress dialog and then posts the update to the view's handler. The first element
     * of the result is taken as the BookNoteData. A NoteBook is built only when none came in the
     * arguments. On failure, a network error toast is shown.
     */
    private ResultCallback loadCallback = new ResultCallback() {

        @Override
        public void onResultList(final ArrayList result) {
            APP.hideProgressDialog();
            if (isViewAttached()) {
                getView().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        response = (BookNoteData) result.get(0);
                        if (noteBook == null) {
                            fillNoteBook();
                        }
                        getView().refreshNotes(response);
                    }
                });
            }
        }

        @Override
        public void onResultCode(int code) {
            APP.showToast(R.string.tip_net_error);
            APP.hideProgressDialog();
        }
    };

    /**
     * Builds a NoteBook summary from the loaded data. The mark count is the number of bookmarks,
     * or 0 when there are none.
     */
    private void fillNoteBook() {
        noteBook = new NoteBook();
        noteBook.mUnique = bookUuid;
        noteBook.mBookName = response.bookName;
        noteBook.mBookType = response.bookType;
        noteBook.mLastUpdateTime = response.readTime;
        noteBook.mMarknums = response.bookMarks == null ? 0 : response.bookMarks.size();
        // 总数 -1，减去头部
        noteBook.mNotenums = response.highLights == null || response.highLights.size() <= 0 ? 0 : response.highLights
                .size() - 1;
        noteBook.mReadpercent = response.readPercent;
        noteBook.mReadpostion = response.readPosition;
    }

    /**
     * A BookHighLight is keyed by the book id and its start and end positions, and every other
     * note by its own unique id. The delete is sent only after the dialog reports event 11. Until
     * the data is loaded, response and noteBook are still null here.
     */
    public void deleteNote(final LocalIdeaBean note) {
        String uniqueId;
        // 划线数据按区间生成唯一标识
        if (note instanceof BookHighLight) {
            uniqueId = AlreBexUtil.buildRangeUniqueKey(response.bookId, note.positionS, note.positionE);
        } else {
            uniqueId = note.getUnique();
        }
        final ArrayList<String> ids = new ArrayList<String>();
        ids.add(uniqueId);
        // 确认删除
        APP.showDialog(APP.getString(R.string.notes_delete), APP.getString(R.string.cloud_my_notebook_delete),
                new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int what, Object msg) {
                        if (what == 11) {
                            // 划线为2，其他为3
                            int type = note instanceof BookHighLight ? 2 : 3;
                            CloudSyncManager.getInstance().deleteCloud(type, noteBook.mUnique, ids,
                                    new ResultCallback() {

                                        @Override
                                        public void onResultList(ArrayList result) {
                                            // A success while the view is detached is dropped, and
                                            // it is not counted.
                                            if (isViewAttached()) {
                                                APP.showToast(R.string.delete_bookNote_SUCC);

                                                // 标记action和数量
                                                actionDel = true;
                                                delCount = delCount + 1;

                                                getView().removeNoteItem(note);
                                                APP.hideProgressDialog();
                                            }
                                        }

                                        @Override
                                        public void onResultCode(int code) {
                                            APP.showToast(R.string.tip_net_error);
                                            APP.hideProgressDialog();
                                        }
                                    });
                        }
                    }
                }, null);
    }

    /**
     * Sends result code 5. The intent holds the NoteBook when one is known, and always holds
     * BookUuid, ActionDel and DelCount.
     */
    public void returnResult() {
        if (isViewAttached()) {
            Intent intent = new Intent();
            if (noteBook != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("NoteBook", noteBook);
                intent.putExtras(bundle);
            }
            intent.putExtra("BookUuid", bookUuid);
            intent.putExtra("ActionDel", actionDel);
            LOG.D("YY", delCount + "");
            intent.putExtra("DelCount", delCount);
            getView().setResult(5, intent);
        }
    }
}
