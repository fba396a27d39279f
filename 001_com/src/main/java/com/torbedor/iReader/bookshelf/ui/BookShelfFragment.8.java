package com.torbedor.iReader.bookshelf.ui;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareCallback;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.manager.BookshelfDeleteTask;
import com.torbedor.iReader.bookshelf.manager.BookshelfSyncManager;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailGallery;
import com.torbedor.iReader.bookshelf.ui.bookDetail.BookDetailPagerAdapter;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.detail.BookListRequester;
import com.torbedor.iReader.online.ui.booklist.detail.BookListUtils;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.sign.ReadTimeListener;
import com.torbedor.iReader.sign.ReadTimeManager;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.media.NotificationController;
import com.torbedor.net.HttpCallback;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter>
        implements ReadTimeListener {
    interface ActionCallback {
        void onStart();

        void onFinish();
    }

    public static enum ShelfMode {
        Normal, Edit_Normal, Eidt_Drag
    }

    public static enum OpenMode {
        NONE, Animation
    }

    public ShelfMode shelfMode = ShelfMode.Normal;
    private ViewGridBookShelf gridShelf;
    private TextView selectAllText;
    private RelativeLayout dragLayout;
    private RelativeLayout bottomContainer;
    private FrameLayout rootLayout;
    private BottomRelativeLayout bottomLayout;
    private LinearLayout contentLayout;
    private LinearLayout bottomLayout2;
    private View contentView;
    protected ZYDialog mainDialog, subDialog;
    private ViewShelfHeadParent headParent;
    private ProgressDialogHelper progressDialogHelper;
    FolderPagerAdapter folderPagerAdapter;

    private BookImageView anchorBookView;
    private OpenBookView openBookView;
    private Bitmap blurBitmap;

    private Point firstPoint;

    private long longAnimDuration = 250L;
    private long shortAnimDuration = 150L;

    /** Book with selected */
    private ShelfBook selectedHolder = null;
    private String currentFolderId;
    private boolean isFolderShown = false;

    protected WindowControl windowControl;

    private BookDetailGallery bookDetailHelper = null;
    private Dialog bookDetailDialog = null;

    private ReadTimeManager readTimeManager;
    private BookshelfDeleteTask shelfManager;
    private static final Object sLock = new Object();
    private static final int SPACING_10DP = Util.dipToPixel2(APP.getAppContext(), 10);
    private boolean flagS;
    private boolean dialogShowing = false;

    private void startOpenAnimation(ShelfBook holder, View bookView) {
        if (!ConfigMgr.getInstance().getGeneralConfig().mDisableAnimation) {
            getHandler().sendEmptyMessage(203);
            return;
        }
        if (!isFolderShown) {
            showOpenBookView();
            anchorBookView = (BookImageView) bookView;
            int[] pos = getBookViewLocation(anchorBookView);

            if (BookSHUtil.isTimeSort()) {
                firstPoint = new Point();
                if (gridShelf != null && gridShelf.getChildCount() > 0) {
                    BookImageView first = (BookImageView) gridShelf.getChildAt(0);
                    firstPoint.x = computeCoverX(first);
                }
                firstPoint.y = gridShelf.getTop() + gridShelf.getPaddingTop() + headParent.getTop()
                        + BookImageView.TOP_MARGIN + BookImageView.TOP_PADDING
                        - headParent.getScrollY();

                openBookView.setFirstPoint(firstPoint);
            }else {
                firstPoint = new Point();
                firstPoint.x = pos[0];
                firstPoint.y = pos[1];

                openBookView.setFirstPoint(firstPoint);
            }

            isFolderShown = true;

            BookCoverDrawable drawable = anchorBookView.getSingleCover();
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    openBookWithAnimation(true);
                    getHandler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            isFolderShown = false;
                        }
                    }, 200);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };
            openBookView.startAnim(listener, drawable.renderToBitmap(), drawable.getCoverWidth(),
                    drawable.getCoverHeight(), pos[0], pos[1], holder.shortName);
        }
    }

    /**
     * Returns the x position of the book's cover on the shelf.
     */
    private int computeCoverX(BookImageView bookView) {
        int offsetLeft = gridShelf.getLeft();
        return offsetLeft + bookView.getLeft() + BookImageView.LEFT_PADDING;
    }

    private void showDefaultFooterDialog(Activity activity, boolean isSelected, int type) {
        BookshelfDialogs.showDeleteBooksDialog(activity, new IDefaultFooterListener() {
            @Override
            public void onEvent(int event, Object obj) {
                switch (event) {
                    case 11:
                        if (obj != null && isSelected)
                            deleteLocalBooks(((Boolean) obj).booleanValue());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    private void deleteLocalBooks(final boolean isLocalRemove) {
        if (!StorageUtil.isSdcardAvailable() && isLocalRemove) {
            showOkDialog(APP.getString(R.string.no_sdcard),
                    APP.getString(R.string.tip_sdcard_file_not_can), null);
            return;
        }
        if (BookshelfItemManager.getInstance().canSelectAll() || BookshelfItemManager.getInstance().isPlayingBookOnShelf()) {
            NotificationController.getInstance().release();
        }
        progressDialogHelper.setDialogListener(
                new APP.ProgressCancelListener() {
                    @Override
                    public void onCancel(Object obj) {
                        if (obj.equals(sLock) && shelfManager != null)
                            shelfManager.cancel();
                        shelfManager = null;
                    }
                }, sLock);
        shelfManager = new BookshelfDeleteTask(getHandler(), isLocalRemove);
        shelfManager.restart();
    }

    private void openBook(final ShelfBook holder) {
        if (isNetBook(holder)) {
        } else {
            if (prepareOpenItem(holder)) {
                if (holder != null && holder.bookType == 12 && SlideManager.getInstance().isPdfNeedUpdate()) {
                    String msg = APP.getString(R.string.tip_confirm_update_pdf);
                    APP.showDialog(APP.getString(R.string.ask_tital), msg,
                            R.array.alert_btn_d, new IDefaultFooterListener() {
                                @Override
                                public void onEvent(int event, Object obj) {
                                    switch (event) {
                                        case 1:
                                            // don't open book
                                            break;
                                        case 11:
                                            Plugin.startPluginPDF(APP.getCurrActivity());
                                            break;
                                        default:
                                            tryOpenItem(holder, null, OpenMode.NONE);
                                            break;
                                    }

                                }
                            }, null);
                } else {
                    tryOpenItem(holder, null, OpenMode.NONE);
                }
            }
        }
    }

    private void showOkDialog(String title, String msg, IDefaultFooterListener listener) {
        progressDialogHelper.dismissDialog();
        APP.showDialog_OK_new(title, msg, listener, true);
    }

    private void showProgressDialog(String title, DialogInterface.OnDismissListener listener) {
        progressDialogHelper.showDialog(title, listener);
    }

    private boolean isNetBook(ShelfBook holder) {
        return holder != null && holder.uuid != null && holder.uuid.equals("Net_Book_Path");
    }

    private void showHolderDetail(final ShelfBook holder) {
        if (shelfMode == ShelfMode.Eidt_Drag)
            return;

        if (holder == null || holder.uuid == null || holder.uuid.equals("Net_Book_Path")) {
            return;
        }
        selectedHolder = null;
        selectedHolder = holder;

        BEvent.event("");

        if (selectedHolder != null) {
            showBookDetailDialog();
        }
    }

    private void moveBooksToClass(final BookImageView bookView, final String className,
            final Runnable runnable) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (APP.getString(R.string.bksh_all_class).equals(className)) {
                    final ConcurrentHashMap<Long, ShelfBook> map = BookshelfItemManager.getInstance()
                            .getBookHolderMap();
                    Iterator<Map.Entry<Long, ShelfBook>> iter = map.entrySet().iterator();
                    int order = DBAdapter.getInstance()
                            .queryFirstOrder();
                    int i = order - 1;
                    int bookCount = 0;
                    LinkedList<String> deletefolderList = new LinkedList<String>();
                    dialogShowing = true;
                    while (iter.hasNext() && dialogShowing) {
                        Map.Entry<Long, ShelfBook> entry = iter.next();
                        Long key = entry.getKey();
                        ShelfBook bookholder = map.get(key);
                        String bookClass = DBAdapter.getInstance()
                                .queryShelfItemClassById(key);

                        if (!DBAdapter.isFolderTypeBookShelf(bookClass)
                                && !deletefolderList.contains(bookClass)) {
                            deletefolderList.add(bookClass);
                        }

                        bookholder.fileSuffix = "";

                        BookshelfItemManager.getInstance().addFolder(bookholder);
                        DBAdapter.getInstance()
                                .updateBookClass(key, "");
                        DBAdapter.getInstance()
                                        .updateShelfItemAll(key, "", -1, i--, 1);
                        bookCount++;
                    }

                    dismissProgressDialog();

                    final int bcount = bookCount;
                    DBAdapter.getInstance()
                            .clearInvalidClass(deletefolderList);
                    getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            bookView.setPushFolderBookCount(bcount, runnable);
                        }
                    });
                } else {
                    final ConcurrentHashMap<Long, ShelfBook> map = BookshelfItemManager.getInstance()
                            .getBookHolderMap();
                    Iterator<Map.Entry<Long, ShelfBook>> iter = map.entrySet().iterator();

                    int order = DBAdapter.getInstance()
                            .queryFirstInFolderOrder(className);
                    int i = order - 1;

                    int bookCount = 0;
                    LinkedList<String> deletefolderList = new LinkedList<String>();
                    dialogShowing = true;
                    while (iter.hasNext() && dialogShowing) {
                        Map.Entry<Long, ShelfBook> entry = iter.next();
                        Long key = entry.getKey();
                        ShelfBook bookholder = map.get(key);

                        String bookClass = DBAdapter.getInstance()
                                .queryShelfItemClassById(key);
                        if (!deletefolderList.contains(bookClass)) {
                            deletefolderList.add(bookClass);
                        }

                        BookshelfItemManager.getInstance().removeFolderById(key);
                        DBAdapter.getInstance()
                                .updateBookClass(key, className);
                        DBAdapter.getInstance()
                                .updateShelfItemAll(key, className, i--, -1, 3);
                        bookCount++;
                    }

                    dismissProgressDialog();

                    final int bcount = bookCount;

                    DBAdapter.getInstance()
                            .clearInvalidClass(deletefolderList);
                    DBAdapter.getInstance()
                            .pushFolderToFirstOrder(className);

                    getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            bookView.setPushFolderBookCount(bcount, runnable);
                        }
                    });
                }
            }
        }).start();

    }

    private void toggleSelectAll() {
        if (isFolderGridShown()) {
            return;
        }
        String tip = selectAllText.getText().toString();
        ArrayMap<String, String> m = new ArrayMap<>();
        CopyOnWriteArrayList<ShelfBook> shelfList = BookshelfSyncManager.getInstance()
                .getFolderBooks(currentFolderId);
        if (getResources().getString(R.string.public_select_all).equals(tip)) {// 全选转换到全取消
            m.put("", "1");
            int bookCounts = 0;
            if (shelfList != null) {
                bookCounts = shelfList.size();
                for (int i = 0; i < shelfList.size(); i++) {
                    ShelfBook holder = shelfList.get(i);
                    if (holder != null) {
                        selectHolder(holder);
                    }
                }
            }
            BookImageView folderView = gridShelf.getFolderView(currentFolderId);
            if (folderView != null) {
                folderView.setFolderSelectedBookCounts(bookCounts);
                folderView.invalidate();
            }
            selectAllText.setText(R.string.public_cancel_select_all);
        } else {
            m.put("", "2");
            if (shelfList != null) {
                for (int i = 0; i < shelfList.size(); i++) {
                    ShelfBook holder = shelfList.get(i);
                    if (holder != null) {
                        deselectHolder(holder);
                    }
                }
            }
            BookImageView folderView = gridShelf.getFolderView(currentFolderId);
            if (folderView != null) {
                folderView.setFolderSelectedBookCounts(0);
                folderView.invalidate();
            }
            selectAllText.setText(R.string.public_select_all);
        }
        BEvent.event("selectAll", m);
        FolderBookAdapter adapterFolder = getCurrentFolderAdapter();
        if (adapterFolder != null) {
            adapterFolder.notifyDataSetChanged();
        }
    }


    private void refreshHeadParent() {
        if (shelfMode == ShelfMode.Normal) {
            headParent.setHeadEnabled(true);
        } else {
            headParent.setHeadEnabled(false);
        }
    }

    private void showAddFolderDialog(Activity activity) {
        BookshelfDialogs.showNewFolderDialog(activity,
                APP.getString(R.string.add_new_folder_name), footerListener);
    }

    private void addToBookList(ArrayMap<String, String> eventHashMap) {
        ConcurrentHashMap<Long, ShelfBook> copy = BookshelfItemManager.getInstance()
                .copyBookHolders();
        final String[] books = new String[copy.size()];
        int length = 0;
        Iterator<Map.Entry<Long, ShelfBook>> iter = copy.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Long, ShelfBook> entry = iter.next();
            ShelfBook holder = entry.getValue();
            if (holder != null && holder.bookId > 0 && holder.bookType != 26
                    && holder.bookType != 27 && holder.bookType != 29) {
                books[length] = String.valueOf(holder.bookId);
                length++;
            }
        }
        if (length == 0) {
            APP.showToast(R.string.book_list__general__local_book_can_not_add_to_book_list);
        } else {
            final String[] fBooks = Arrays.copyOf(books, length);
            eventHashMap.put("page", "4");
            BEvent.event("bklistPlus_click", eventHashMap);
            final boolean containsLocalBook = length < copy.size();
            LoginLauncher.launchLoginWithDelay(getActivity(), new Runnable() {
                @Override
                public void run() {
                    APP.showAdd2BookListDialog(getActivity(), containsLocalBook, "", fBooks, null);
                }
            });
        }
    }

    private void shareSelectedBooks(int sum, ArrayMap<String, String> eventHashMap) {
        int selectSize = BookshelfItemManager.getInstance().getBookSize();
        if (selectSize == 1) {
            ArrayList<ShelfBook> shareable = BookshelfItemManager.getInstance().getShareableBooks();
            int sharable = 0;
            if (shareable == null) {
                sharable = 0;
            } else {
                sharable = shareable.size();
            }
            if (sharable <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else {
                Long mId = BookshelfItemManager.getInstance().getFirstBookId();
                final BookItem item = DBAdapter.getInstance()
                            .queryBook(mId.longValue());
                if (item != null) {
                    Share.getInstance().shareBook(getActivity(),
                            String.valueOf(item.mBookID), "", ShareUtil.getBookType(item), ShareUtil.getPosShelf(), new OnShareSuccessListener() {
                                @Override
                                public void onShareSuccesss() {
                                    PageEventReporter.clickBookshelfItem("share_suc", String.valueOf(item.mBookID), item.mName, "", "", "edit");
                                }
                            });
                    eventHashMap.put("num", sum + "_" + sharable);
                }
            }
        } else if (selectSize > 1) {
            ArrayList<ShelfBook> shareable = BookshelfItemManager.getInstance().getShareableBooks();
            int sharable = 0;
            if (shareable == null) {
                sharable = 0;
            } else {
                sharable = shareable.size();
            }
            eventHashMap.put("num", sum + "_" + sharable);
            BEvent.event("share02", eventHashMap);
            if (sharable <= 0) {
                APP.showToast(APP.getString(R.string.share_local_book_tips));
            } else if (sharable == 1) {
                final ShelfBook holder = shareable.get(0);
                if (holder != null) {
                    BookItem item = DBAdapter.getInstance()
                            .queryBook(holder.addTime);
                    if (item != null) {
                        new ShareCallback().shareBook(item, getActivity(), ShareUtil.getPosShelf());
                    }
                }
            } else {
                BookListRequester handler = new BookListRequester();
                handler.createSuppositionalBookList(shareable, new HttpCallback() {

                    @Override
                    public void onEvent(int eventID, Object objValue) {
                        switch (eventID) {
                            case 0:
                                APP.showToast(R.string.tip_net_error);
                                break;
                            case 5:
                                if (objValue != null) {
                                    String finish = (String) objValue;
                                    try {
                                        JSONObject jOb = new JSONObject(finish);
                                        finish = jOb.getString("msg");
                                        String status = jOb.getString("code");
                                        if ("0".equals(status)) {
                                            if ("".equalsIgnoreCase(finish)) {
                                                JSONObject body = jOb.getJSONObject("body");
                                                String str = body.optString("desc", "");
                                                String name = body.optString("name");
                                                String booklistId = body.optString("");
                                                String cover = body.optString("cover");
                                                String url = URL.URL_BOOKLIST_MANY_BOOK_SHARE + booklistId
                                                        + "&id=multi_" + booklistId + "&act=share";
                                                if (str.length() >= 60) {
                                                    str = str.substring(0, 60);
                                                    StringBuilder sb = new StringBuilder(str);
                                                    sb.setCharAt(str.length() - 1, '.');
                                                    sb.setCharAt(str.length() - 2, '.');
                                                    sb.setCharAt(str.length() - 3, '.');
                                                    str = sb.toString();
                                                }
                                                JSONObject jsObject = BookListUtils.buildBookListJson(
                                                        name,
                                                        APP.getString(R.string.bookshelf_share_recommend) + "" + str,
                                                        URL.appendURLParam(url), cover);
                                                ShareCallback shareCallback = new ShareCallback();
                                                shareCallback.setBookShelfMoreBookHideEdit(false);
                                                Share.getInstance().shareWeb(getActivity(), jsObject,
                                                        shareCallback);
                                            }
                                        } else {
                                            APP.showToast("" + finish);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        APP.showToast(R.string.send_failed);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    protected void showBookDetailDialog() {
        bookDetailHelper = new BookDetailGallery(getActivity());
        bookDetailDialog = ZYDialog.newDialog(getActivity())
                .setGravity(Gravity.BOTTOM)
                .setContent(bookDetailHelper.getContentView())
                .setOnZYKeyCallbackListener(new OnZYKeyListener() {
                    @Override
                    public boolean onKeyCallback(ZYDialog dialog, int keyCode, KeyEvent event) {
                        return event.getKeyCode() == KeyEvent.KEYCODE_MENU
                                && KeyEvent.ACTION_UP == event.getAction();
                    }
                }).create();

        bookDetailHelper.setDismissListener(new BookDetailPagerAdapter.DismissListener() {

            @Override
            public void onDismiss() {
                bookDetailDialog.dismiss();
            }
        });
        if (!bookDetailDialog.isShowing()) {
            bookDetailDialog.show();
        }
    }

    private void openUrlActivity(String url) {
        Intent intent = new Intent(getActivity(), ActivityOnline.class);
        if (!TextUtils.isEmpty(url)) {
            intent.putExtra("url", url);
        }
        startActivityForResult(intent, 4099);
        Util.overridePendingTransition(getActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

}
