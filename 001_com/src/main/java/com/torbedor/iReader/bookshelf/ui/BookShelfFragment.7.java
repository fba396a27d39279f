package com.torbedor.iReader.bookshelf.ui;
import android.content.Intent;
import android.graphics.Point;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.PageEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.AppLaunchRecorder;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.bookshelf.item.ShelfBookMeta;
import com.torbedor.iReader.bookshelf.manager.BookshelfDeleteTask;
import com.torbedor.iReader.bookshelf.manager.FreeLimitManager;
import com.torbedor.iReader.bookshelf.manager.TempAssetManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.ChapDownload_Block;
import com.torbedor.iReader.core.ebk3.DownloadManager;
import com.torbedor.iReader.core.ebk3.DownloadStateListener;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.handwrite.engine.NoteEngine;
import com.torbedor.iReader.handwrite.engine.NoteInfo;
import com.torbedor.iReader.office.OfficeManager;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.ui.ActivityBookBrowserNotebook;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.sign.ReadTimeListener;
import com.torbedor.iReader.sign.SignController;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.iReader.ui.extension.view.OpenBookView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.BookShelfPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TextMenu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;
import com.torbedor.iReader.ui.window.WindowControl;
import app.download3.BookDownloadManager;
import animation.AnimationHelper;
import startup.StartupIntentHelper;

import java.io.File;
import java.util.ArrayList;

public class BookShelfFragment extends BaseFragment<BookShelfPresenter> implements ReadTimeListener {
    private static final Object sLock = new Object();
    public ShelfMode shelfMode = ShelfMode.Normal;
    private int dragOffsetX;
    FolderPagerAdapter folderPagerAdapter;
    private ShelfBook selectedHolder = null;
    private boolean addingBook = false;
    private long animDuration2 = 150;
    private boolean allSelected = false;
    private ArrayList<String> classNameList;
    private Point firstPoint;
    private int editBarHeight;
    protected ZYDialog mainDialog;
    protected ZYDialog subDialog;
    protected WindowControl windowControl;
    /**
     * Computed once, when the class loads, from the application context.
     */
    private static final int gridSpacing = Util.dipToPixel2(APP.getAppContext(), 5);
    private ViewShelfHeadParent headParent;
    private ViewGridBookShelf gridShelf;
    private TitleBar titleBar;
    private TextView selectedCountView;
    private View bookCityView;
    private FrameLayout rootLayout;
    private FrameLayout bgLayout;
    private LinearLayout editBarLayout;
    private LinearLayout bottomLayout2;
    private View dimView;
    private ZYToolbar toolbar;
    private ShelfHelper shelfHelper;
    private BookshelfDeleteTask shelfManager;
    private OpenBookView openBookView;

    private int dragStartPosition;
    private StartupIntentHelper decorProvider;
    private SignController readTimeManager;
    private ShelfBookMeta dragInfo;

    interface EditBarListener {
        void onStart();

        void onEnd();
    }

    public enum OpenMode {
        NONE,
        Animation
    }

    public enum ShelfMode {
        Normal,
        Edit_Normal,
        Eidt_Drag
    }

    /**
     * 编辑模式下点击完成，退出编辑模式
     */
    private void exitEditMode() {
        // Leaves edit mode only from an edit mode, and only while no grid is shown.
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            if (!isAnyGridShown()) {
                // 切换到普通模式
                BEvent.event("edit_finish");
                hideEditBars(null, false);
            }
        }
    }

    /**
     * @Description: 添加按钮
     */
    private void onAddButtonClick() {
        // The add action is ignored while the shelf head is scrolling or a book is being added.
        if (!isShelfHeadScrolling()) {
            if (!addingBook) {
                PageEventReporter.clickBookshelfItem("add", "", "", "", "", "");
                onMenuOpened();
            }
        }
    }

    /**
     * @Description: 搜索点击
     */
    private void onSearchClick() {
        // The search flag is set on every click, even in edit mode, where the click only leaves
        // edit mode.
        SPHelperTemp.getInstance().setBoolean("book_shelf_search", true);
        if (shelfMode == ShelfMode.Edit_Normal || shelfMode == ShelfMode.Eidt_Drag) {
            if (!isAnyGridShown()) {
                hideEditBars(null, false);
            }
        } else {
            PageEventReporter.clickBookshelfItem("search", "", "", "", "", "");
            PluginFactory.launchSearchPlugin(getActivity(), 1);
        }
    }

    // 创建书架编辑模式的toolbar
    public void showEditBar() {
        if (editBarLayout == null) {
            editBarLayout = new LinearLayout(APP.getAppContext());
            editBarLayout.setOrientation(LinearLayout.VERTICAL);
            titleBar = new TitleBar(APP.getAppContext());
            if (((ActivityBase) this.getActivity()).isTransparentStatusBarAble()) {
                // The height is set only with a transparent status bar. The status bar height is
                // added to it and the title is padded down by the same amount, so the content
                // stays below the bar.
                editBarHeight = this.getResources().getDimensionPixelSize(R.dimen.bookshelf_editbar_height) + Util.getStatusBarHeight();
                titleBar.setPadding(titleBar.getPaddingLeft(), Util.getStatusBarHeight(), titleBar.getPaddingRight(), titleBar.getPaddingBottom());
            }
            // Every touch on the edit bar is consumed so it never reaches the shelf views
            // underneath.
            editBarLayout.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            titleBar.setTitlePadding(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitle(R.string.public_select_all);
            titleBar.setTitleSize(16);
            titleBar.setTitleColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
            titleBar.setContentInsetLeft(Util.dipToPixel(APP.getAppContext(), 10));
            titleBar.setTitleOnClickListenerWithoutWaterWave(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleSelectAll();
                }
            });
            TextMenu mEditDoneMenu = new TextMenu.Builder().setText(APP.getString(R.string.plugin_finish)).setPadding(Util.dipToPixel(APP.getAppContext(), 10)).setTextSize(16).setTextColor(getResources().getColorStateList(R.color.bookshelf_select_all_selector)).setMenuListener(new Menu.OnMenuItemListener() {

                @Override
                public void onMenuItemClick(View v) {
                    exitEditMode();
                }
            }).build();

            titleBar.addMenu(mEditDoneMenu);
            ThemeUtil.setViewBackground(titleBar);
            addThemeView(titleBar.getTitleView(), "textColor", R.color.theme_big_title_color);
            addThemeView(mEditDoneMenu.getMenuView(), "textColor", R.color.theme_big_title_color);

            selectedCountView = new TextView(APP.getAppContext());
            selectedCountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            selectedCountView.setSingleLine();
            selectedCountView.setTextColor(getResources().getColor(R.color.color_FF4A4A4A));
            selectedCountView.setGravity(Gravity.CENTER);
            int n = BookshelfItemManager.getInstance().getBookCount();
            // With no counted books the plain label is shown, otherwise the count is formatted
            // into the label.
            String addN = n <= 0 ? getResources().getString(R.string.selected_book) : getResources().getString(R.string.fold_selected_num, n);
            selectedCountView.setText(addN);
            refreshSelectedCount(n);
            titleBar.addView(selectedCountView, new TitleBar.LayoutParams(Gravity.CENTER));

            editBarLayout.addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight));
            bookCityView = new View(APP.getAppContext());
            bookCityView.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.cloud_slid_bar_layer));
            editBarLayout.addView(bookCityView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ThemeManager.getInstance().getDimensionPixelSize(R.dimen.theme_shadow_up_height)));

            int index = rootLayout.indexOfChild(toolbar);
            // Inserting at index + 1 puts the edit bar right after the toolbar, so it draws over
            // it. If the toolbar is not a child, indexOfChild gives -1 and the bar goes in at
            // index 0. The container is 6dp taller than the title bar row.
            rootLayout.addView(editBarLayout, index + 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, editBarHeight + Util.dipToPixel2(APP.getAppContext(), 6)));
            // Slides the bar down from one full height above its place to its place over
            // animDuration2 ms.
            AnimationHelper.startTranslateWithTypes(editBarLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                    0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0, animDuration2, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                        }
                    });
            // The background fades out only while it is attached directly to rootLayout.
            if (bgLayout != null && bgLayout.getParent() == rootLayout) {
                AnimationHelper.startFade(bgLayout, 1f, 0f, animDuration2, true, null);
            }

        } else {
            // On reuse the bar is shown and animated again only if it was INVISIBLE; a GONE or
            // already visible bar is left as it is.
            if (editBarLayout.getVisibility() == View.INVISIBLE) {
                editBarLayout.setVisibility(View.VISIBLE);
                AnimationHelper.startTranslateWithTypes(editBarLayout, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
                        0, Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0, animDuration2, new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                if (bgLayout != null && bgLayout.getParent() == rootLayout) {
                    AnimationHelper.startFade(bgLayout, 1f, 0f, animDuration2, true, null);
                }
            }

        }
        // The dim overlay is hidden whenever the edit bar is shown, on both the create and the
        // reuse path.
        if (dimView != null) {
            dimView.setVisibility(View.GONE);
        }

    }

    /**
     * 显示书架空白提示
     */
    private void showEmptyView() {
        if (bottomLayout2 == null) {
            bottomLayout2 = new LinearLayout(APP.getAppContext());
            bottomLayout2.setOrientation(LinearLayout.VERTICAL);
            bottomLayout2.setGravity(Gravity.CENTER);
            // The top padding scales with display height against a 1920 px reference: a 1920 px
            // screen adds 300 px and a 1280 px screen adds 200 px, on top of dragStartPosition
            // plus dragOffsetX. The multiply comes before the integer divide so the fraction is
            // not lost.
            bottomLayout2.setPadding(0, dragStartPosition + dragOffsetX + DeviceInfor.DisplayHeight() * 300 / 1920, 0, 0);
            ImageView imageView = new ImageView(APP.getAppContext());
            imageView.setImageResource(R.drawable.bookshelf_no_book_img);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(Util.dipToPixel2(APP.getAppContext(), 150), Util.dipToPixel2(APP.getAppContext(), 100));
            imageParams.gravity = Gravity.CENTER_HORIZONTAL;
            bottomLayout2.addView(imageView, imageParams);
            TextView textView = new TextView(APP.getAppContext());
            textView.setTextColor(getResources().getColor(R.color.color_common_text_tertiary));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textView.setText(getResources().getString(R.string.bookshelf_none_book_tip));
            textView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = Util.dipToPixel2(APP.getAppContext(), 3);
            bottomLayout2.addView(textView, textParams);
            FrameLayout.LayoutParams bottomParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomParams2.gravity = Gravity.CENTER_HORIZONTAL;
            headParent.addView(bottomLayout2, bottomParams2);
        } else {
            // Only an INVISIBLE empty view is restored; the view is built and added to headParent
            // just once.
            if (bottomLayout2.getVisibility() == View.INVISIBLE) {
                bottomLayout2.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateSelectAllTitle(boolean selectAll) {
        // The flag is stored even before the title bar exists. The title is reset only when its
        // text differs from the target string.
        allSelected = selectAll;
        if (allSelected) {
            if (titleBar != null && !getResources().getString(R.string.public_cancel_select_all).equals(titleBar.getTitle())) {
                titleBar.setTitle(R.string.public_cancel_select_all);
            }
        } else {
            if (titleBar != null && !getResources().getString(R.string.public_select_all).equals(titleBar.getTitle())) {
                titleBar.setTitle(R.string.public_select_all);
            }
        }
    }

    // 打开前检查书籍状态，可以直接打开时返回true
    private boolean prepareOpenItem(ShelfBook holder) {
        boolean canOpen = true;
        // selectedHolder is assigned even when this returns false, and openBookInReader later
        // reads it.
        selectedHolder = holder;
        // A non-zero status marks an unfinished download: the click toggles the task between
        // paused and running instead of opening the book. bookType 29 goes through
        // BookDownloadManager, every other type through DownloadManager.
        if (selectedHolder != null && selectedHolder.bookDetail.status != 0) {
            // 下载未完成时点击cover， 暂停下载或者开始下载任务
            if (selectedHolder.bookType == 29) {
                BookDownloadManager.getInstance().changeTaskStatus(selectedHolder.uuid);
            } else {
                DownloadManager.getInstance().changeTaskStatus(selectedHolder.uuid);
            }
            markNewChapter(selectedHolder.uuid, false);
            canOpen = false;
        } else {
            if (selectedHolder != null && selectedHolder.bookType == 29 && new File(selectedHolder.uuid).exists()) {
                NoteInfo info = NoteEngine.loadNoteInfo(selectedHolder.uuid);
                // Notebook info that cannot be loaded, or has a version above 1, shows the failure
                // dialog. This check runs only when the notebook file exists.
                if (info == null || info.version > 1) {
                    BookshelfDialogs.showOpenNotebookFailDialog((ActivityBase) getActivity(), selectedHolder.uuid,
                            info == null ? null : info.title, info == null ? null : info.fileName);
                    return false;
                }
            }
            // The file is missing and the item is not a cartoon or type 26/27. With bookId 0
            // (except type 29) the user is offered deletion; otherwise the presenter handles the
            // item.
            if (selectedHolder != null && !TextUtils.isEmpty(selectedHolder.uuid) && !new File(selectedHolder.uuid).exists()
                    && !CartoonUtil.isCartoonResType(selectedHolder.totalSize) && selectedHolder.bookType != 26 && selectedHolder.bookType != 27) {
                if (holder.bookId == 0 && selectedHolder.bookType != 29) {
                    // 删除没有阅读记录也没有下载完成的书
                    showDeleteBookDialog(selectedHolder.uuid, selectedHolder.bookName, selectedHolder.bookId);
                } else {
                    mPresenter.onBookItemAction(holder);
                    markNewChapter(holder.uuid, false);
                }
                canOpen = false;
            } else if (selectedHolder != null && selectedHolder.bookType == 12 && !PluginManager.isInstall("pluginwebdiff_pdf")) {
                BookshelfUrlDispatcher.showPdfPluginDialog();
                canOpen = false;
            } else if (selectedHolder != null && FileItem.isOffice(selectedHolder.bookType) && !PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                BookshelfUrlDispatcher.showOfficePluginDialog();
                canOpen = false;
            }
        }
        return canOpen;

    }

    private void tryOpenItem(final ShelfBook holder, final View viewItem, final OpenMode mode) {
        if (holder == null) {
            return;
        }
        // For types 9 and 10, an existing file at PATH.getBookNameCheckOpenFail marks a failed
        // last open, and the user is asked whether to repair first.
        if (holder.bookType == 9 || holder.bookType == 10) {
            String posBookName = PATH.getBookNameCheckOpenFail(holder.uuid);
            if (FILE.isExist(posBookName)) {
                APP.showDialog(getString(R.string.title_fix_lastopen), getString(R.string.tips_lastopen_fail), R.array.alert_btn_fix_openfail, new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int which, Object param) {
                                // Button 11 starts the repair; any other choice opens the book
                                // normally.
                                if (which == 11) {
                                    // When Device.d() returns -1 the repair is refused with the
                                    // network toast.
                                    if (Device.d() == -1) {
                                        APP.showToast(R.string.tips_cannot_fix_net_invalid);
                                    } else {
                                        // The cache and the book file are deleted before chapter 1
                                        // is downloaded again.
                                        FILE.delete(PATH.getBookCachePathNamePostfix(holder.uuid));
                                        FILE.delete(holder.uuid);
                                        BookItem book = DBAdapter.getInstance().queryBook(holder.uuid);
                                        if (book != null && book.mBookID > 0) {
                                            String posZipName = PATH.getChapPathName(book.mBookID, 1);
                                            String url = Util.getBookChapTmpDownloadURL(book.mBookID, 1);
                                            url = URL.appendURLParam(url);
                                            final ChapDownload_Block zipdown = new ChapDownload_Block(url, holder.uuid, posZipName, book.mBookID, 1);
                                            // Cancelling the progress dialog cancels the download.
                                            final APP.ProgressCancelListener cancel = new APP.ProgressCancelListener() {

                                                @Override
                                                public void onCancel(Object extra) {
                                                    zipdown.cancel();
                                                }
                                            };
                                            zipdown.setListener(new DownloadStateListener() {

                                                @Override
                                                public void onStart() {
                                                    APP.showProgressDialog("", cancel, zipdown);
                                                }

                                                @Override
                                                public void onFinish() {
                                                    APP.hideProgressDialog();
                                                    // The open-fail marker is removed only on success;
                                                    // onError keeps it, so the repair prompt comes back
                                                    // on the next open.
                                                    FILE.delete(PATH.getBookNameCheckOpenFail(holder.uuid));
                                                    APP.showToast(R.string.tips_fix_success);
                                                }

                                                @Override
                                                public void onError() {
                                                    APP.hideProgressDialog();
                                                    APP.showToast(R.string.tips_fix_fail);
                                                }
                                            });
                                            zipdown.start();
                                        } else {
                                            APP.showToast(R.string.tips_cannot_fix);
                                        }
                                    }
                                } else {
                                    openItemByMode(holder, viewItem, mode);
                                }
                            }
                        }
                        , null);
            } else {
                openItemByMode(holder, viewItem, mode);
            }
        } else {
            openItemByMode(holder, viewItem, mode);
        }
    }

    private void openItemByMode(ShelfBook holder, View viewItem, OpenMode mode) {
        // 小窗模式或听书类型时不使用打开动画
        OpenMode openMode;
        // Multi-window mode and types 26/27 always open without the cover animation.
        if (APP.isInMultiWindowMode || (holder != null && (holder.bookType == 26 || holder.bookType == 27))) {
            openMode = OpenMode.NONE;
        } else {
            openMode = mode;
        }
        switch (openMode) {
            case Animation:
                startOpenAnimation(holder, viewItem);
                break;
            case NONE:
                // x stays 0 when the grid has no children.
                firstPoint = new Point();
                if (gridShelf != null && gridShelf.getChildCount() > 0) {
                    BookImageView iv = (BookImageView) gridShelf.getChildAt(0);
                    int left = computeCoverX(iv);
                    firstPoint.x = left;
                }
                // 第一本书封的纵坐标
                firstPoint.y =
                        gridShelf.getTop() + gridShelf.getPaddingTop() + headParent.getTop() + BookImageView.TOP_MARGIN + BookImageView.TOP_PADDING - headParent.getScrollY();
                if (openBookView != null) {
                    openBookView.setFirstPoint(firstPoint);
                }
                // Passes false for the animation and true for the remaining-time toast.
                openBookWithAnimation(false);
                break;
            default:
                break;
        }
    }

    private void openBookWithAnimation(boolean needOpenAnimation) {
        openBookInReader(needOpenAnimation, true);
    }

    private void openBookInReader(boolean needOpenAnimation, boolean isToast) {
        if (selectedHolder == null) {
            return;
        }
        // The open source is recorded as 2 here; the office branch records 1 afterwards.
        AppLaunchRecorder.recordOpenSource(2);
        // The book's addTime and the current time are stored before launch, for state recovery.
        SPHelperTemp.getInstance().setLong("state_recover_key_id", selectedHolder.addTime);
        SPHelperTemp.getInstance().setLong("state_recover_time", System.currentTimeMillis());
        dragInfo = null;

        Intent intent = null;
        // The request code is 4 only when an opening animation is asked for and the app is not in
        // multi-window mode, otherwise 6. For example, needOpenAnimation true in multi-window mode
        // still gives 6.
        int resultCode = (APP.isInMultiWindowMode ? false : needOpenAnimation) ? 4 : 6;
        if (CartoonUtil.isCartoonResType(selectedHolder.totalSize)) {
            // Element 0 of the parsed subTitle is the chapter position and element 1 the offset.
            int[] arr = CartoonUtil.parseOpenPosition(selectedHolder.subTitle);
            int chapterPostion = arr[0];
            int offset = arr[1];
            CartoonUtil.openCartoonPageForResult(selectedHolder.bookId, chapterPostion, offset, resultCode);
            Util.overridePendingTransition(getActivity(), 0, 0);
            // 显示时长
            if (isToast) {
                FreeLimitManager.getInstance().showRemainingTime(String.valueOf(selectedHolder.bookId));
            }

            // Cartoons also schedule the scroll to top 500 ms after launch.
            scheduleScrollToTop(500);

            ArrayMap<String, String> map = new ArrayMap<>();
            map.put("bid", String.valueOf(selectedHolder.bookId));
            map.put("src", String.valueOf(selectedHolder.chapterIndex));
            map.put("bookname", selectedHolder.bookName);
            BEvent.event("bkCartoon", map);
        } else {
            boolean isVoice = false;
            ArrayMap<String, String> map = new ArrayMap<>();
            switch (selectedHolder.bookType) {
                case 29:
                    intent = new Intent(getActivity(), ActivityBookBrowserNotebook.class);
                    map.put("tg", "hwn");
                    break;
                case 4:// html
                    intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
                    map.put("tg", "htm");
                    break;
                case 3:// chm
                    intent = new Intent(getActivity(), Activity_BookBrowser_HTML.class);
                    map.put("tg", "chm");
                    break;
                case 12:
                    map.put("tg", "pdf");
                    try {
                        PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_pdf");
                        // The PDF activity is loaded by class name only after the plugin is
                        // loaded. Any Throwable is reported, the open animation is ended, and
                        // nothing is launched.
                        Class<?> cls = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                        intent = new Intent(getActivity(), cls);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        CrashHandler.throwCustomCrash(e);
                        if (openBookView != null) {
                            endOpenBookAnim(false, false);
                        }
                        return;
                    }
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21:
                case 22:
                    // Types 14 to 22 return here. They send no "bk" event and skip the scroll to
                    // top.
                    AppLaunchRecorder.recordOpenSource(1);

                    OfficeManager.openFile(selectedHolder.uuid, selectedHolder.chapterIndex);
                    return;
                case 26:
                case 27:
                    if (selectedHolder.bookType == 26) {
                        isVoice = true;
                    }
                    intent = new Intent(getActivity(), ClubPlayerActivity.class);
                    intent.putExtra("reqType", selectedHolder.bookType);
                    intent.putExtra("albumId", selectedHolder.bookId);
                    intent.putExtra("plugin_version", 0);
                    break;
                default:
                    intent = new Intent(getActivity(), Activity_BookBrowser_TXT.class);
                    break;
            }
            // The map holds entries only for types 29, 4, 3 and 12, so the default reader and type
            // 27 send no event. Type 26 sends "openTing" with an otherwise empty map.
            if ((map != null && map.size() > 0) || isVoice) {
                // With sourceType 1 the event's bid comes from readerType rather than bookId.
                if (selectedHolder.sourceType == 1) {
                    map.put("bid", String.valueOf(selectedHolder.readerType));
                } else {
                    map.put("bid", String.valueOf(selectedHolder.bookId));
                }
                map.put("src", String.valueOf(selectedHolder.chapterIndex));
                map.put("bookname", selectedHolder.bookName);
                BEvent.event(isVoice ? "openTing" : "bk", map);

            }
            intent.putExtra("FilePath", selectedHolder.uuid);
            try {
                // Types 26/27 route through UrlRouter, passing only the intent's extras. They skip
                // the transition override and the time toasts.
                if (selectedHolder.bookType == 26 || selectedHolder.bookType == 27) {
                    UrlRouter.openUrl(getActivity(), (UrlRouter.buildPluginUrl("pluginwebdiff_bookstore") + "/ClubPlayerFragment"), intent.getExtras());
                } else {
                    startActivityForResult(intent, resultCode);
                    Util.overridePendingTransition(getActivity(), 0, 0);
                    // 显示时长
                    if (isToast) {
                        // The countdown is shown only when the free-limit time was not shown.
                        boolean showFree = FreeLimitManager.getInstance().showRemainingTime(String.valueOf(selectedHolder.bookId));
                        if (!showFree)
                            TempAssetManager.getInstance().showCountdownIfActive(String.valueOf(selectedHolder.bookId));
                    }

                }
                scheduleScrollToTop(500);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void showOpenBookView() {
        if (openBookView == null) {
            openBookView = new OpenBookView(APP.getAppContext());
            // The overlay is added once, to decorProvider's container or else to the window's
            // decor view. Later calls only make it visible again.
            ViewGroup container = decorProvider == null ? null : decorProvider.getContainer();
            if (container == null) {
                container = (ViewGroup) getActivity().getWindow().getDecorView();
            }
            container.addView(openBookView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (openBookView.getVisibility() != View.VISIBLE)
            openBookView.setVisibility(View.VISIBLE);
    }
}
