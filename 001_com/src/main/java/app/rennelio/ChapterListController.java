/*
 * Builds and drives the reader's catalog window. For most books it has three pages: bookmarks,
 * ideas and chapters. For CHM books it has two: bookmarks and top-level chapters. The window and
 * its pages are created on the first show call and reused afterwards. Later show calls only reload
 * the chapter list and move its selection. Clicks and long presses on list rows go to the
 * DragListener. The mark and idea menus delete or clear entries in the local database and queue
 * matching cloud-sync removals. The bottom bar of the window starts chapter downloads or exports
 * ideas as text, as shared text, or as Youdao HTML. The book, the adapters, the current dialog and
 * the window are shared fields used across these calls.
 */
package app.rennelio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.JNI.parser.SerialEpubChapterItem;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.ebk3.PackDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.idea.IdeaDialog;
import com.torbedor.iReader.idea.IdeaManager;
import com.torbedor.iReader.idea.bean.LocalIdeaBean;
import com.torbedor.iReader.idea.bean.PercentIdeaBean;
import com.torbedor.iReader.idea.bean.UiTypeProvider;
import com.torbedor.iReader.read.Book.BaseBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.read.Book.Ebk3Book;
import com.torbedor.iReader.read.Book.SerializedEpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.tools.FILE;
import app.util.TemplateUtils;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.IWindowControl;
import com.torbedor.iReader.ui.window.ListenerWindowStatus;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.iReader.ui.window.WindowUtil;

import app.syvetia.ChapPackDownloadTask;
import app.syvetia.FeeDispatcher;
import app.syvetia.ReadOrderTaskManager;
import app.idea.PercentIdeaDao;
import app.reader.util.ReadNoteEventTracker;
import chm.ChmItem;
import cloud.dalvetec.AlreBexUtil;
import cloud.dalvetec.CloudSyncManager;
import task.TaskObservable;
import task.TaskObserver;
import youdao.YoudaoNoteExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps one catalog window per instance, so the book, renderConfig and adapter fields always
 * reflect the latest show call. Every method below works on that shared state.
 */
public final class ChapterListController {
    /**
     * HTML for one exported idea. buildYoudaoContent pulls the $$-delimited placeholder names
     * (chaptername, time, source, note) out of it once, then fills them for each idea.
     */
    private String noteTemplate = "<div style=\"font-size:10pt;padding:0 1em;\"><div style=\"border-bottom:1px dotted #ebebeb; padding:0.6em 0\"><div style=\"color:#999; font-size:9pt; margin-left:-11px; margin-bottom:5px; position:relative\"><em style=\"color:#e8554d; font-style:normal; margin-right:3px; font-size:9pt\">●</em>$$chaptername$$<span class=\"time\" style=\"position:absolute; right:0; top:2px;font-size:9pt\">$$time$$</span></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">原文：</span>$$source$$</div></div><div><div style=\"display:table-cell; padding:5px 0; vertical-align:top\"><span style=\"width:3em; color:#999;\">想法：</span>$$note$$</div></div></div></div>";
    /**
     * Stays false from setupNoteList until the posted restore has run. This stops scroll events
     * fired during the first layout from overwriting the saved gMarkLastIndex/gMarkLastOffset with
     * the top position.
     */
    private boolean scrollMarkReady = false;
    /**
     * Last scroll state reported by either list. refreshIdeaPage refreshes only while this is
     * SCROLL_STATE_IDLE.
     */
    private int scrollState;
    private Activity activity;
    private WindowUIChapList chapWindow;
    private ListenerWindowStatus windowStatusListener;
    /**
     * Gets onItemMoved for row clicks and onItemDropped for long presses from both lists. It may
     * be null, and every use checks for that.
     */
    private DragListener listener;
    private MarkAdapter noteAdapter;
    /**
     * Replaced on every setupChapterList call with a TreeAdapter or a ChapterAdapter, depending on
     * the book type.
     */
    private BaseListAdapter chapAdapter;
    private BaseBook book;
    private ViewGroup notePager;
    private ViewGroup chapPager;
    private ViewGroup ideaPager;
    /**
     * Created only on the three-tab path in show, so it stays null when the window was built by
     * showChmChapters.
     */
    private RenneLioPanel ideaPageHelper;
    private IdeaManager ideaManager;
    /**
     * 显示颜色/字体的风格
     **/
    private RenderConfig renderConfig;
    /**
     * Holds the most recent menu. onConfigurationChanged uses it to dismiss that menu, and the
     * idea menu's click handler uses it to update the selected row.
     */
    private ListDialogHelper listDialog;
    /**
     * The built menu dialog. editIdea, deleteItem and confirmClear dismiss it first, so the menu
     * closes before the next dialog or the list update.
     */
    private AlertDialog dialog;


    /**
     * The activity is checked for null and finishing state before any window or export menu is
     * built.
     */
    public ChapterListController(Activity act) {
        this.activity = act;
    }

    public void setIdeaManager(IdeaManager ideaManager) {
        this.ideaManager = ideaManager;
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }


    public void setWindowStatusListener(ListenerWindowStatus windowStatusListener) {
        this.windowStatusListener = windowStatusListener;
    }

    /**
     * Shows the full catalog. The current chapter comes from paint, or falls back to the first
     * chapter when paint has none. The first call builds the window. Later calls only swap the
     * chapter list items and reselect. The pager views are never rebuilt, so bookmarks and ideas
     * stay as first loaded.
     */
    @SuppressLint("InflateParams")
    public void show(IWindowControl windowControl, BaseBook book, core paint, RenderConfig config, int w, int h) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Both fields must be set before the setup calls below, because setupNoteList and
        // setupChapterList read renderConfig for text colors.
        this.book = book;
        this.renderConfig = config;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Fetches the full chapter list. This list is used both to build the adapter and to find
        // the selected position.
        ArrayList<ChapterItem> chaps = book.getChapters(true);
        ChapterItem chapterItem = paint.getCatalogItemCur();
        if (chapterItem == null) {
            if (chaps != null && chaps.size() > 0) {
                chapterItem = chaps.get(0);
            }
        }

        if (this.chapWindow == null) {
            int type = book.getBookItem().mType;
            this.chapWindow = new WindowUIChapList(activity, book, w, h);
            this.ideaPageHelper = new RenneLioPanel(activity, book, this);
            // The pager order (notes, ideas, chapters) must match the tab string order passed to
            // intTab below.
            List<View> data = new ArrayList<View>();
            chapPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager_ext, null);
            notePager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            ideaPager = ideaPageHelper.getContainer();
            data.add(notePager);
            data.add(ideaPager);
            data.add(chapPager);
            setupNoteList(book, book.getBookMarks(), notePager);
            setupChapterList(book, chapterItem, chaps, chapPager);
            this.chapWindow.setPagers(data);
            // The background image path is passed only when the config enables it. Otherwise an
            // empty string is passed.
            this.chapWindow.initShowInfor(config.getBgColor(), config.getFontColor(), config.isUseBgImgPath() ? config.getBgImgPath() : "");
            this.chapWindow.intTab(new int[]{R.string.read_mark, R.string.read_idea, R.string.read_chap});
            this.chapWindow.setBookName(book.getBookItem().mName);
            this.chapWindow.noPaddingTop = true;
            this.chapWindow.noPaddingBottom = true;
            // Shows the window right after it is built. The isShowing check at the end of this
            // method then finds it already visible and skips a second show.
            windowControl.show(WindowUtil.ID_WINDOW_SECOND_EXT, this.chapWindow);
            this.chapWindow.setOnBottomClickListener(operationListener, progressListener);
        } else {
            // Reuse path. The ListView's adapter is checked again because the pager is kept across
            // calls. Only a ChapterAdapter gets new items and a new selection.
            ListView list = (ListView) chapPager.findViewById(R.id.list_id);
            BaseListAdapter adapter = (BaseListAdapter) list.getAdapter();
            if (adapter instanceof ChapterAdapter) {
                chapAdapter.setItems(chaps);
                ((ChapterAdapter) adapter).setSelectedChapter(chapterItem);
                // The selection is set straight away here. On the reuse path the list is already
                // laid out, so no post is needed.
                list.setSelection(findChapterPosition(chapterItem, chaps));
                chapAdapter.notifyDataSetChanged();
            }
            refreshEmptyView(chapAdapter, chapPager);
        }
        // Attached on every call, so a status listener set after the first show still takes
        // effect.
        this.chapWindow.setListenerWindowStatus(windowStatusListener);
        if (!windowControl.isShowing(WindowUtil.ID_WINDOW_SECOND_EXT)) {
            windowControl.show(WindowUtil.ID_WINDOW_SECOND_EXT, this.chapWindow);
        }

    }

    /**
     * CHM variant with two tabs (bookmarks and chapters). Only level-0 chapters are listed. Colors
     * come from app resources adjusted for night mode, not from a RenderConfig. Once the window
     * exists, later calls only reattach the status listener and show the window again.
     */
    @SuppressLint("InflateParams")
    public void showChmChapters(IWindowControl windowControl, BaseBook book, ChmItem chapterItem, int w, int h) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        this.book = book;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (this.chapWindow == null) {
            this.chapWindow = new WindowUIChapList(activity, book, w, h);
            chapPager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            notePager = (ViewGroup) inflater.inflate(R.layout.pop_read_chap_list_pager, null);
            List<View> data = new ArrayList<View>();
            data.add(notePager);
            data.add(chapPager);
            ArrayList<ChapterItem> chaps = book.getChapters(true);
            // Chapters are set up before notes here, the reverse of show. The pager order added
            // above stays notes first, then chapters.
            setupChapterList(book, chapterItem, filterTopLevel(chaps), chapPager);
            setupNoteList(book, book.getBookMarks(), notePager);
            this.chapWindow.setPagers(data);
            int bgColor = Util.getNightColor(APP.getResources().getColor(R.color.menu_color_list_bg));
            int textColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_secondary));

            this.chapWindow.initShowInfor(bgColor, textColor, "");
            this.chapWindow.intTab(new int[]{R.string.read_mark, R.string.read_chap});
            this.chapWindow.setBookName(book.getBookItem().mName);
        }

        this.chapWindow.setListenerWindowStatus(windowStatusListener);
        this.chapWindow.noPaddingTop = true;
        this.chapWindow.noPaddingBottom = true;

        if (!windowControl.isShowing(WindowUtil.ID_WINDOW_SECOND_EXT))
            windowControl.show(WindowUtil.ID_WINDOW_SECOND_EXT, this.chapWindow);

    }

    /**
     * Handles bottom-bar operation codes from the window: 1 starts a chapter download and 2 opens
     * the export menu. Any other code does nothing.
     */
    private ChapSelectListener operationListener = new ChapSelectListener() {
        @Override
        public void onSelected(int operation) {
            switch (operation) {
                case 1:
                    downloadChapters();
                    break;

                case 2:
                    showExportMenu();
                    break;
            }
        }
    };

    /**
     * Type 10 books get a copy of the list, so the adapter holds its own list. Other types share
     * the caller's list. A type 3 book gets a tree adapter. For other types, 4 and 12 pass color
     * 0, and the rest take the render font color.
     */
    private void setupChapterList(BaseBook book, final ChapterItem absChapter, final ArrayList lists, ViewGroup container) {
        ArrayList<ChapterItem> chapters;
        if (book.getBookItem().mType == 10) {
            chapters = new ArrayList<>();
            if (lists != null) {
                chapters.addAll(lists);
            }
        } else {
            chapters = lists;
        }
        if (book.getBookItem().mType == 3) {
            this.chapAdapter = new TreeAdapter(chapters, absChapter);
        } else {
            int color = (book.getBookItem().mType == 3 ||
                    book.getBookItem().mType == 4 ||
                    book.getBookItem().mType == 12) ? 0 :
                    renderConfig.getFontColor();
            this.chapAdapter = new ChapterAdapter(chapters, absChapter, color, this.book);
        }
        final ListView listView = (ListView) container.findViewById(R.id.list_id);
        listView.setAdapter(this.chapAdapter);
        this.chapAdapter.notifyDataSetChanged();
        container.setTag(this.chapAdapter);
        // On a tree node that has children, the window stays open. Leaves and flat chapters close
        // the window. Either way the listener is then told which item was picked.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (chapAdapter instanceof TreeAdapter) {
                    ChmItem item = (ChmItem) chapAdapter.getItem(position);
                    // 再处理子节点事件
                    if (!item.hasChildren()) {
                        chapWindow.close();
                    }
                } else {
                    // 跳到指定章节
                    chapWindow.close();
                }
                if (listener != null) {
                    listener.onItemMoved(chapAdapter.getItem(position), chapAdapter, position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemDropped(chapAdapter.getItem(position), chapAdapter, position);
                }
                return true;
            }
        });
        // Only records the scroll state. The chapter list's position is not saved, unlike the
        // bookmark list's.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ChapterListController.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // Posted so the selection is applied after the ListView has its adapter data laid out. The
        // search uses the original lists argument, which holds the same items as the type-10 copy.
        listView.post(new Runnable() {
            @Override
            public void run() {
                int position = findChapterPosition(absChapter, lists);
                listView.setSelection(position);
            }
        });

        refreshEmptyView(this.chapAdapter, container);
    }

    /**
     * Bookmark list setup. Types 3, 4 and 12 use the secondary text color from resources, and
     * others use the render font color. The scroll position is saved in static fields of
     * WindowUIChapList, so it carries over to a new window.
     */
    private void setupNoteList(BaseBook book, ArrayList marks, ViewGroup container) {
        int color = (book.getBookItem().mType == 3 ||
                book.getBookItem().mType == 4 ||
                book.getBookItem().mType == 12) ? APP.getResources().getColor(R.color.color_common_text_secondary) :
                renderConfig.getFontColor();

        this.noteAdapter = new MarkAdapter(marks, color);
        final ListView listView = (ListView) container.findViewById(R.id.list_id);
        listView.setAdapter(this.noteAdapter);
        this.noteAdapter.notifyDataSetChanged();
        container.setTag(this.noteAdapter);

        // Reset before the listeners are attached, so that scroll callbacks from the first layout
        // are ignored until the restore below runs.
        scrollMarkReady = false;
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 跳转到指定标签
                chapWindow.close();
                if (listener != null) {
                    listener.onItemMoved(noteAdapter.getItem(position), noteAdapter, position);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onItemDropped(noteAdapter.getItem(position), noteAdapter, position);
                }
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                ChapterListController.this.scrollState = scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A list with no child views has no row to measure an offset from, so nothing is
                // saved.
                if (view == null || view.getChildCount() == 0) {
                    return;
                }
                if (scrollMarkReady) {
                    // Index and pixel offset of the top row are stored together.
                    // setSelectionFromTop needs both to bring back the exact scroll position.
                    WindowUIChapList.gMarkLastIndex = firstVisibleItem;
                    WindowUIChapList.gMarkLastOffset = view.getChildAt(0).getTop();
                }
            }
        });

        // Posted to the application handler so the restore runs after the adapter is set. Only
        // then is the flag raised, so later user scrolls get saved.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {

            @Override
            public void run() {
                listView.setSelectionFromTop(WindowUIChapList.gMarkLastIndex, WindowUIChapList.gMarkLastOffset);
                scrollMarkReady = true;
            }
        });
        refreshEmptyView(noteAdapter, container);
    }

    /**
     * Swaps between the list and the empty placeholder (list_scrooll) depending on whether the
     * adapter has any rows. The placeholder image and text are set only for MarkAdapter and
     * ChapterAdapter, and a tree adapter leaves them as they are. In night mode the image gets a
     * shadow color filter. chapWindow must already be set, because it is always notified at the
     * end.
     */
    private void refreshEmptyView(BaseListAdapter adapter, ViewGroup container) {
        TextView tView = (TextView) container.findViewById(R.id.list_null_show_content_id);
        ImageView iView = (ImageView) container.findViewById(R.id.list_null_show_img_id);

        if (adapter.getCount() == 0) {
            container.findViewById(R.id.list_id).setVisibility(View.GONE);
            container.findViewById(R.id.list_scrooll).setVisibility(View.VISIBLE);
            if (adapter instanceof MarkAdapter) {
                iView.setImageResource(R.drawable.bookmarks_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    iView.setColorFilter(Util.getNightShadowColor());
                }
                tView.setText(R.string.tip_book_no_mark);
            } else if (adapter instanceof ChapterAdapter) {
                iView.setImageResource(R.drawable.book_directory_empty_icon);
                if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                    iView.setColorFilter(Util.getNightShadowColor());
                }
                tView.setText(R.string.tip_book_no_chap);
            }
        } else {
            container.findViewById(R.id.list_id).setVisibility(View.VISIBLE);
            container.findViewById(R.id.list_scrooll).setVisibility(View.GONE);
        }
        this.chapWindow.notifyDataSetChanged();
    }

    /**
     * For CHM items, matches by path and returns the index of the nearest preceding item that has
     * children. For example, in [A(children), a1, a2, B(children), b1], searching for b1 sets
     * nodeIndex to 3 at B and returns 3 at index 4. A match found before any parent returns 0.
     * Other items match by id and return their own index. Null arguments or no match return 0.
     */
    private int findChapterPosition(ChapterItem currAbsChapter, ArrayList<ChapterItem> chaps) {
        if (currAbsChapter != null && chaps != null) {
            int chapLen = chaps.size();
            int nodeIndex = 0;
            for (int i = 0; i < chapLen; i++) {
                // The CHM branch casts every list element to ChmItem, so it relies on the list
                // holding only CHM items whenever the target is one.
                if (currAbsChapter instanceof ChmItem) {
                    ChmItem currChmChapter = (ChmItem) currAbsChapter;
                    ChmItem chapItem = (ChmItem) chaps.get(i);
                    if (chapItem.hasChildren()) {
                        nodeIndex = i;
                    }
                    if (chapItem.getPath() != null && chapItem.getPath().equals(currChmChapter.getPath())) {
                        return nodeIndex;
                    }
                    continue;
                }
                ChapterItem chapterItem = chaps.get(i);
                if (chapterItem.getId() == currAbsChapter.getId()) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Bookmark long-press menu. Key 1 deletes the given mark and key 2 asks before clearing every
     * mark of its book. The switch uses the same keys as the map values, and the position passed
     * for a single delete is unused on the bookmark path.
     */
    public void showMarkMenu(Activity act, final Object object) {
        Map<Integer, String> m = new ArrayMap<>();
        m.put(1, APP.getString(R.string.mark_delete));
        m.put(2, APP.getString(R.string.mark_clear));
        listDialog = new ListDialogHelper(act, m);
        OnZYItemClickListener listener = new OnZYItemClickListener() {

            @Override
            public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int pos, long id) {
                listDialog.updateView(pos);
                switch ((int) id) {
                    case 1:
                        deleteItem(object, 0);
                        break;
                    case 2:
                        confirmClear(APP.getString(R.string.mark_clear), object,
                                APP.getString(R.string.tanks_tip_all_delete_mark));
                        break;
                    default:
                        break;
                }
            }
        };

        dialog = listDialog.buildDialogSys(act, listener);
        dialog.show();
    }

    /**
     * Idea long-press menu with rename, delete and clear. Renaming is allowed only when the idea
     * is private or has no remark. Otherwise the rename row is disabled and the canUpdate check in
     * the handler ignores it anyway.
     */
    public void showIdeaMenu(final Activity act, final Object object, final int position) {
        final LocalIdeaBean highLight = (LocalIdeaBean) object;
        if (highLight != null) {
            boolean ok = highLight.isPrivate() || TextUtils.isEmpty(highLight.remark);

            // idea列表长按多弹出一个item是“重命名”
            Map<Integer, String> m = new LinkedHashMap<Integer, String>();
            m.put(3, APP.getString(R.string.notes_rename));
            m.put(1, APP.getString(R.string.notes_delete));
            m.put(2, APP.getString(R.string.notes_clear));
            listDialog = new ListDialogHelper(act, m);
            final boolean canUpdate = ok;
            OnZYItemClickListener listener = new OnZYItemClickListener() {

                @Override
                public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int pos, long id) {
                    listDialog.updateView(pos);
                    switch ((int) id) {
                        case 3:
                            if (canUpdate) {// 重命名
                                editIdea(act, object);
                                // Analytics event uc0102 uses set=1 for rename and set=2 for
                                // delete. confirmClear sends set=3, but only when clearing
                                // bookmarks.
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("set", "1");
                                BEvent.event("uc0102", map);
                            }
                            break;

                        case 1:
                            deleteItem(object, position);
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("set", "2");
                            BEvent.event("uc0102", map);
                            break;
                        case 2:
                            confirmClear(APP.getString(R.string.notes_clear), object,
                                    APP.getString(R.string.tanks_tip_all_delete_note));
                            break;
                        default:
                            break;
                    }

                }
            };
            if (!ok) {
                listDialog.setUnEnbalePosition(0);
            }

            dialog = listDialog.buildDialogSys(act, listener);
            dialog.show();
        }
    }


    // 修改某条idea
    private void editIdea(final Activity act, final Object object) {
        // Opens the idea editor for an existing idea. The result updates the book and the idea
        // page. When an IdeaManager is attached, its save and count calls depend on public/private
        // transitions, and private-to-private edits are not saved through the manager.
        if (dialog != null) {
            dialog.dismiss();
        }
        final LocalIdeaBean highLight = (LocalIdeaBean) object;
        if (highLight != null) {
            String summary = highLight.summary;
            // When the read config's mLanguage flag is set, the summary is converted with
            // core.convertStrFanJian before it is shown.
            if (ConfigMgr.getInstance().getReadConfig().mLanguage && !TextUtils.isEmpty(summary)) {
                // 处理繁体
                summary = core.convertStrFanJian(summary, 1);
            }
            final boolean wasPublic = !highLight.isPrivate();
            final boolean initRemarkEmpty = TextUtils.isEmpty(highLight.getRemark());

            // The dialog receives the current private flag. Its last argument is true only when
            // the book has a positive book id.
            Bundle bundle = IdeaDialog.createArguments(summary,
                    highLight.getRemark(),
                    !wasPublic,
                    book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0);

            if (book != null && book.getBookItem() != null)
                IdeaDialog.putBookInfo(bundle, String.valueOf(book.getBookItem().mBookID), book.getBookItem().mName);

            IdeaDialog mIdeaDialog = new IdeaDialog(act, new IdeaDialog.IdeaDoneListener() {
                @Override
                public void onIdeaDone(String idea, String quot, boolean isPrivate) {
                    // The note type (1 private, 2 public) is written only for ideas with a chapter
                    // id above 0. It goes on the bean itself for percent ideas, or on mIdea for
                    // highlights that have one.
                    if (highLight.getChapterId() > 0) {
                        int noteType = isPrivate ? 1 : 2;
                        if (highLight instanceof PercentIdeaBean) {
                            ((PercentIdeaBean) highLight).noteType = noteType;
                        } else if (highLight instanceof BookHighLight && ((BookHighLight) highLight).mIdea != null) {
                            ((BookHighLight) highLight).mIdea.noteType = noteType;
                        }
                    }
                    book.updateIdea(highLight, idea);
                    ideaPageHelper.notifyDataChanged();
                    boolean isEmpty = TextUtils.isEmpty(idea);
                    if (ideaManager != null) {
                        if (highLight instanceof BookHighLight) {
                            ideaManager.removeHighLight((BookHighLight) highLight);
                        }
                        if (wasPublic || !isPrivate) {
                            if (!isPrivate) {
                                // Worked example: a public idea with an empty remark that gets
                                // text and stays public has initRemarkEmpty true and isEmpty
                                // false, so isAdd is true and saveIdea is called with false.
                                // Turning a private idea public also counts as an add.
                                boolean isAdd = (initRemarkEmpty && !isEmpty) || !wasPublic;

                                ideaManager.saveIdea(highLight, !isAdd, null);

                                if (highLight instanceof PercentIdeaBean) {
                                    if (!wasPublic) {
                                        ideaManager.updatePercentIdea((PercentIdeaBean) highLight, 1);
                                    }
                                }
                            } else {
                                // Public to private: the idea is saved with true, and if it had a
                                // remark before and after the edit, the idea count is adjusted
                                // with false. Percent ideas are marked with 2.
                                ideaManager.saveIdea(highLight, true, null);

                                if (!initRemarkEmpty && !isEmpty) {
                                    ideaManager.adjustIdeaCount(highLight, false);
                                }

                                if (highLight instanceof PercentIdeaBean) {
                                    ideaManager.updatePercentIdea((PercentIdeaBean) highLight, 2);
                                }
                            }
                        }

                        APP.sendEmptyMessage(300);
                    }
                }
            }, bundle);

            mIdeaDialog.show();
        }
    }

    private void deleteItem(Object object, int pos) {
        // Removes one bookmark or idea. The cloud-sync removal is queued before the local delete.
        // Message 309 follows a bookmark delete, and message 300 is sent for any object, including
        // types that match neither branch.
        if (dialog != null) {
            dialog.dismiss();
        }
        if (object instanceof BookMark) {
            final BookMark custom = (BookMark) object;
            syncBookMark(custom);
            DBAdapter.getInstance().deleteBookMark(custom.mID);
            noteAdapter.removeItem(object);
            noteAdapter.notifyDataSetChanged();
            refreshEmptyView(noteAdapter, notePager);

            APP.sendEmptyMessage(309);

        } else if (object instanceof LocalIdeaBean) {
            // 清除云同步中需要同步的想法
            syncIdea((LocalIdeaBean) object);
            // 删除想法
            book.deleteIdea((LocalIdeaBean) object);

            // pos is the position passed from showIdeaMenu. The bookmark path does not use it.
            if (ideaPageHelper != null) {
                ideaPageHelper.removeNote(object, pos);
            }
        }
        APP.sendEmptyMessage(300);
    }

    /**
     * Confirms clearing all bookmarks or all ideas of a book. Only footer event 11 acts. For
     * bookmarks, syncBookMarks must run before deleteBookMarkByBookId, because it reads the
     * remaining marks from the database to build the cloud keys.
     */
    private void confirmClear(String title, final Object object, String msg) {
        if (dialog != null) {
            dialog.dismiss();
        }
        APP.showDialog_custom(title, msg, R.array.alert_btn_d, new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object param) {
                if (what == 11) {
                    if (object instanceof BookMark) {
                        final BookMark custom = (BookMark) object;
                        syncBookMarks();
                        DBAdapter.getInstance().deleteBookMarkByBookId(custom.mBookID);
                        noteAdapter.clear();
                        noteAdapter.notifyDataSetChanged();
                        refreshEmptyView(noteAdapter, notePager);
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("set", "3");
                        BEvent.event("uc0102", map);

                        APP.sendEmptyMessage(309);
                    } else if (object instanceof LocalIdeaBean) {
                        // The book id is read from the idea that was long-pressed, not from the
                        // book field.
                        long bookId = ((LocalIdeaBean) object).bookId;
                        if (ideaManager != null) {
                            ideaManager.reloadIdeas(book.getIdeas());
                        }
                        // 清除云同步中需要同步的想法
                        syncHighLights();
                        // 清除百分比划线信息
                        PercentIdeaDao.getInstance().deleteByBook(bookId);
                        // 清除划线
                        DBAdapter.getInstance().deleteHighLightByBookId(bookId);
                        // The book's in-memory idea data is recycled after its database rows are
                        // gone, and then the idea page's local list is cleared.
                        book.recycle();
                        if (ideaPageHelper != null){
                            ideaPageHelper.clearLocalNotes();
                        }
                    }
                    APP.sendEmptyMessage(300);
                }
            }
        }, false, null);
    }

    /**
     * Keeps non-null items with mLevel 0, in their original order. For levels [0, 1, 1, 0] it
     * returns the first and the last item. An empty list gives an empty result.
     */
    private ArrayList<ChapterItem> filterTopLevel(ArrayList<ChapterItem> chapters) {
        ArrayList<ChapterItem> result = new ArrayList<>();
        for (ChapterItem item : chapters) {
            if (item != null && item.mLevel == 0) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Queues one bookmark's key for cloud removal in category 1. Types 3 and 4 and books with an
     * empty unique key are skipped. The key is derived from the book key and the mark's position.
     */
    private void syncBookMark(BookMark custom) {
        if ((book.getBookItem().mType != 3) && (book.getBookItem().mType != 4)) {
            String unique = AlreBexUtil.getBookUnique(book.getBookItem());
            if (!StringUtil.isEmpty(unique)) {
                String uni = AlreBexUtil.resolveEpubSerial(unique, custom.mPositon);
                ArrayList<String> list = new ArrayList<String>();
                list.add(uni);
                CloudSyncManager.getInstance().deleteUniques(1, unique, list);
            }
        }
    }

    /**
     * Queues one idea's key for removal in category 2. Percent ideas use their stored unique key.
     * Range ideas build one from positionS and positionE.
     */
    private void syncIdea(LocalIdeaBean highLight) {
        if ((book.getBookItem().mType != 3) && (book.getBookItem().mType != 4)) {
            String unique = AlreBexUtil.getBookUnique(book.getBookItem());
            if (!StringUtil.isEmpty(unique)) {
                String uni = highLight.isPercent() ? highLight.unique : AlreBexUtil.buildRangeUniqueKey(unique, highLight.positionS, highLight.positionE);
                ArrayList<String> list = new ArrayList<String>();
                list.add(uni);
                CloudSyncManager.getInstance().deleteUniques(2, unique, list);
            }
        }
    }

    /**
     * Collects keys for every bookmark the database holds for this book and queues them in one
     * call. A null query result sends an empty list.
     */
    private void syncBookMarks() {
        if ((book.getBookItem().mType != 3) && (book.getBookItem().mType != 4)) {
            String unique = AlreBexUtil.getBookUnique(book.getBookItem());
            if (!StringUtil.isEmpty(unique)) {
                ArrayList<String> uniques = new ArrayList<>();
                ArrayList<BookMark> list = DBAdapter.getInstance().queryBookMarksA(book.getBookItem().mID);
                int len = list == null ? 0 : list.size();
                for (int i = 0; i < len; i++) {
                    BookMark mark = list.get(i);
                    String uni = AlreBexUtil.resolveEpubSerial(unique, mark.mPositon);
                    uniques.add(uni);
                }
                CloudSyncManager.getInstance().deleteBookUniques(unique, 1, uniques);
            }
        }
    }

    /**
     * Combines range-highlight keys and percent-idea keys into one category-2 list. Both sources
     * are read from the database, so this must run before they are deleted.
     */
    private void syncHighLights() {
        if ((book.getBookItem().mType != 3) && (book.getBookItem().mType != 4)) {
            String unique = AlreBexUtil.getBookUnique(book.getBookItem());
            if (!StringUtil.isEmpty(unique)) {
                ArrayList<String> uniques = new ArrayList<>();
                ArrayList<BookHighLight> list = DBAdapter.getInstance().queryHighLightsList(book.getBookItem().mID);
                int len = list == null ? 0 : list.size();
                for (int i = 0; i < len; i++) {
                    BookHighLight hLight = list.get(i);
                    String uni = AlreBexUtil.buildRangeUniqueKey(unique, hLight.positionS, hLight.positionE);
                    uniques.add(uni);
                }
                // 百分比划线
                ArrayList<PercentIdeaBean> plist = PercentIdeaDao.getInstance().queryByBook(book.getBookItem().mID);
                len = plist == null ? 0 : plist.size();
                for (int i = 0; i < len; i++) {
                    PercentIdeaBean bean = plist.get(i);
                    uniques.add(bean.unique);
                }
                CloudSyncManager.getInstance().deleteBookUniques(unique, 2, uniques);
            }

        }
    }

    /**
     * 阅读页下方下载按钮点击事件
     */
    private void downloadChapters() {
        // Starts downloading from the first uncached chapter at or after the current one. Type 24
        // books use fee dispatch, and other types use PackDownloadManager. It returns early when a
        // download for the book is already running, or when the book is neither an Ebk3Book nor a
        // SerializedEpubBook.
        BookItem bookItem = book.getBookItem();
        int bookId = bookItem.mBookID;
        ReadNoteEventTracker.sendCatalogClickEvent(String.valueOf(bookId));

        boolean isDownloading;
        if (bookItem.mType == 24) {
            // A serialized EPUB download can be registered under either of two task keys, so both
            // are checked.
            isDownloading = ReadOrderTaskManager.getInstance().hasTask(SerializedEpubHelper.chapPackTaskKey1("" + bookId));
            if (!isDownloading) {
                isDownloading = ReadOrderTaskManager.getInstance().hasTask(SerializedEpubHelper.chapPackTaskKey2("" + bookId));
            }
        } else {
            isDownloading = PackDownloadManager.getInstance().isDownloading(bookItem.mFile);
        }

        if (isDownloading) {
            //正在下载
            APP.showToast(R.string.chap_download_ing);
            return;
        }

        //从当前章节开始下载
        if (!(book instanceof Ebk3Book || book instanceof SerializedEpubBook)) {
            return;
        }
        int chapId;
        // Worked example: current index 4, chapters 4 and 5 cached, 6 not cached gives chapId 6.
        // If nothing from 4 up to a total of 10 needs caching, the loop ends with chapId 10.
        for (chapId = book.getChapIndex(); chapId < book.getChapterTotal(); chapId++) {
            boolean uncached = (bookItem.mType == 24) ? ((SerializedEpubBook) book).needsCatalogChapter(chapId) : ((Ebk3Book) book).needsCache(chapId);
            if (uncached) {
                //第一个未缓存章节
                break;
            }
        }
        //请求下载的起始章 (1base)
        int requestStartChapId = chapId + 1;

        // The type-24 branch casts book to SerializedEpubBook in the loop above, so type 24 must
        // match that class.
        if (bookItem.mType == 24) {
            chapAdapter.notifyDataSetChanged();

            ChapPackFeeInfo chapPackInfo = new ChapPackFeeInfo();
            chapPackInfo.bookId = bookId;
            chapPackInfo.bookName = bookItem.mName;
            chapPackInfo.startIndex = requestStartChapId;

            String url = URL.appendURLParam(URL.URL_EBK3_KEY_DOWNLOAD + bookId);
            FeeDispatcher.getInstance().dispatchChapPackByUrl(1, url, chapPackInfo, getPackFeeListener(), getDownloadListener());
        } else {
            PackDownloadManager.getInstance().startDownload(bookId, requestStartChapId, bookItem.mFile, book.getChapterTotal());
        }
    }

    private TaskObserver packFeeListener;

    /**
     * Created lazily once and reused across downloads. Only a failed update is handled: the
     * progress dialog is hidden and a toast is shown. Success is left to the other listener.
     */
    public TaskObserver getPackFeeListener() {
        if (packFeeListener == null) {
            packFeeListener = new TaskObserver() {
                @Override
                public void onUpdate(TaskObservable sender, boolean isSuccess, Object rspObj) {
                    if (!isSuccess) {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getString(R.string.pack_accept_fail));
                    }
                }
            };
        }
        return packFeeListener;
    }

    private ChapPackDownloadTask.ProgressListener downloadListener;

    /**
     * Created once. It forwards each progress event to the window with currentIndex shifted down
     * by one, and does nothing if the window is gone.
     */
    public ChapPackDownloadTask.ProgressListener getDownloadListener() {
        if (downloadListener == null) {
            downloadListener = new ChapPackDownloadTask.ProgressListener() {
                @Override
                public void onEventProgress(ChapPackDownloadTask.Progress progress, boolean isEnd) {
                    if (chapWindow != null) {
                        chapWindow.updateChapDownloadProgress(isEnd, progress.endIndex, progress.startIndex, progress.currentIndex - 1);
                    }
                }
            };
        }
        return downloadListener;
    }

    /**
     * Repaints chapter rows after a chapter's cache state changes, and touches only visible rows.
     * The first row with a chapter decides the mode. Serialized EPUB rows compare id + 1 with the
     * 1-based chapId, so chapId 7 repaints the row with id 6. Other books repaint every visible
     * row.
     */
    private WindowUIChapList.InvalidateChapCacheProgress progressListener = new WindowUIChapList.InvalidateChapCacheProgress() {
        @Override
        public void onProgress(int chapId) {
                ListView listView = (ListView) chapPager.findViewById(R.id.list_id);
                int visibleCount = listView.getChildCount();
                int type = -1;
                for (int i = 0; i < visibleCount; i++) {
                    View view = listView.getChildAt(i);
                    // Assumes every visible child carries a ChapterViewHolder tag, which holds
                    // when the chapter pager uses ChapterAdapter.
                    ChapterAdapter.ChapterViewHolder holder = (ChapterAdapter.ChapterViewHolder) view.getTag();
                    if (holder.chapter != null) {
                        if (type == -1) {
                            type = (holder.chapter instanceof SerialEpubChapterItem) ? 1 : 0;
                        }
                        if (type == 1) {
                            if (holder.chapter.getId() + 1 == chapId) {
                                holder.updateColors();
                            }
                        } else {
                            holder.updateColors();
                        }
                    }
                }
        }
    };

    /**
     * 导出笔记
     */
    private void showExportMenu() {
        // Sends the export analytics event, then shows a toast if the idea list exists but is
        // empty. Otherwise it offers two options: key 5 writes a local text file and key 6 shares
        // the text.
        if (activity == null || activity.isFinishing())
            return;
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("bid", String.valueOf(book.getBookItem().mBookID));
        map.put("name", book.getBookItem().mName);
        BEvent.event("bkmu090101", map);

        if (ideaPageHelper != null && ideaPageHelper.getLocalNotes() != null && ideaPageHelper.getLocalNotes().size() <= 0) {
            APP.showToast(R.string.export_note_null);
        } else {
            Map<Integer, String> m = new ArrayMap<Integer, String>();
            m.put(5, APP.getString(R.string.cloud_my_notebook_daochu_local));
            m.put(6, APP.getString(R.string.cloud_my_notebook_daochu_other));
            listDialog = new ListDialogHelper(activity, m);
            OnZYItemClickListener listener = new OnZYItemClickListener() {

                @Override
                public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int pos, long id) {
                    listDialog.updateView(pos);
                    switch ((int) id) {
                        case 5://写文件
                            writeNoteFile(buildNoteText());
                            break;
                        case 6:
                            shareText(book.getBookItem().mName + "-" + APP.getString(R.string.read_bz), buildNoteText());
                            break;
                        case 7:
                            exportToYoudao(book.getBookItem().mName + "-" + APP.getString(R.string.read_bz), buildYoudaoContent());
                            break;
                        default:
                            break;
                    }

                }
            };

            // The menu is built on APP's current activity rather than the stored one.
            listDialog.buildDialogSys(APP.getCurrActivity(), listener).show();
        }
    }

    /**
     * 构建txt文件要输出的内容
     */
    private String buildNoteText() {
        // Walks the ideas from last to first and skips range ideas without positionS. Each entry
        // is a date from the style field, the quoted text and the remark with emoticon markup
        // handled, separated by CRLF with a blank line after. Any exception ends the loop, and the
        // text built so far is returned.
        StringBuilder sb = new StringBuilder();
        try {
            List<UiTypeProvider> lst = ideaPageHelper.getLocalNotes();
            int markNum = ideaPageHelper.getLocalNotes().size();
            for (int i = markNum - 1; i >= 0; i--) {
                LocalIdeaBean curMark = (LocalIdeaBean) lst.get(i);
                if (StringUtil.isEmpty(curMark.positionS)&&!curMark.isPercent()) {
                    continue;
                }
                String time = (String) DateFormat.format("yyyy-MM-dd", curMark.style);
                sb.append(time);
                sb.append("\r\n");
                sb.append("原文：");
                sb.append(curMark.summary);
                sb.append("\r\n");
                sb.append("想法：");
                sb.append(StringUtil.isEmpty(curMark.remark) ? "" : ZyEditorHelper.fromHtmlOnlyHandleEmot(curMark.remark));
                sb.append("\r\n");
                sb.append("\r\n");
            }
        } catch (Exception e) {
        }
        return sb.toString();
    }

    /**
     * 导出想法到本地
     */
    private void writeNoteFile(String content) {
        // Writes the text as UTF-8 to a .txt file named after the book file without its extension
        // plus a label. An existing file is overwritten. Nothing is written when there are no
        // notes or the content is empty. The stream is closed in finally even when writing fails.
        FileOutputStream fout = null;
        try {
            if (ideaPageHelper.getLocalNotes().size() == 0) {
                return;
            }
            if (StringUtil.isEmpty(content)) {
                return;
            }
            String dir = PATH.getNoteBook();
            if (!FILE.isDirExist(dir)) {
                FILE.createDir(dir);
            }
            String noteName = FILE.getNameNoPostfix(book.getBookItem().mFile) + "-" + APP.getString(R.string.read_bz);
            String noteFile = dir + noteName + ".txt";
            File file = new File(noteFile);
            file.createNewFile();
            fout = new FileOutputStream(file);
            fout.write(content.getBytes("UTF-8"));
            // The path shown in the success dialog is a fixed relative display path, not the dir
            // returned by PATH.
            String foldPath = "iReader/NoteBook/" + noteName;
            String tips = String.format(APP.getString(R.string.cloud_my_notebook_Export_SUC), foldPath);
            APP.showDialog_OK(APP.getString(R.string.cloud_my_notebook_edit_daochu), tips, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            FILE.close(fout);
        }
    }

    /**
     * 用其它应用导出笔记
     */
    private void shareText(String subject, String content) {
        // Empty content returns silently. Otherwise it opens a system chooser for a plain-text
        // ACTION_SEND, adding a subject only when one is given. Any failure to start it is caught
        // and printed.
        if (StringUtil.isEmpty(content)) {
            return;
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, content);
        if (subject != null) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        try {
            APP.getCurrActivity().startActivity(Intent.createChooser(sendIntent, APP.getString(R.string.choose_title)));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 导出到有道
     *
     * @param title    标题
     * @param noteBody 必须是html格式
     */
    private void exportToYoudao(String title, String noteBody) {
        // Needs a current activity and a network connection. It exports only when both title and
        // body are non-empty. A null body from buildYoudaoContent, for example when the activity
        // is finishing, shows the export failure toast.
        Activity act = APP.getCurrActivity();
        if (act == null) {
            return;
        }

        if (Device.getNetType(act) == -1) {
            APP.showToast(R.string.tip_net_error);
        } else if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(noteBody)) {
            YoudaoNoteExporter mExporter = new YoudaoNoteExporter(act);
            mExporter.export(title, noteBody);
        } else {
            APP.showToast(R.string.export_fail);
        }
    }

    private String buildYoudaoContent() {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        // Placeholder names are extracted once and reused for every idea entry, so each entry only
        // needs a map lookup.
        Set<String> parseKeys = TemplateUtils.extractParamNames(noteTemplate, "$$");
        List<UiTypeProvider> lst = this.ideaPageHelper.getLocalNotes();
        int markNum = this.ideaPageHelper.getLocalNotes().size();
        HashMap<String, String> itemMaps = new HashMap<String, String>();

        StringBuilder sb = new StringBuilder();
        // Same reverse order and skip rule as the text export, except that percent ideas without
        // positionS are skipped here as well.
        for (int i = markNum - 1; i >= 0; i--) {
            itemMaps.clear();
            BookHighLight curMark = (BookHighLight) lst.get(i);
            if (StringUtil.isEmpty(curMark.positionS)) {
                continue;
            }

            itemMaps.put("chaptername", book.getChapterName(curMark.positionS));
            itemMaps.put("time", (String) DateFormat.format("yyyy-MM-dd", curMark.style));
            itemMaps.put("source", curMark.summary);
            itemMaps.put("note", curMark.remark);

            String itemStr = TemplateUtils.replaceParamsByNames(noteTemplate, itemMaps, parseKeys);
            sb.append(itemStr);
        }
        String noteInfo = sb.toString();
        String rs = null;
        // The per-idea HTML is placed into a raw-resource page template together with the cleaned
        // book name and author. If reading or filling the template throws, null is returned.
        InputStream noteIs = activity.getResources().openRawResource(R.raw.youdaonote_templete);
        if (noteIs != null) {
            try {
                String templete = Util.readString(noteIs);
                if (!TextUtils.isEmpty(templete)) {
                    itemMaps.clear();
                    itemMaps.put("bookname", Util.getClearBookName(book.getBookItem().mName));
                    itemMaps.put("author", book.getBookItem().mAuthor);
                    itemMaps.put("content", noteInfo);
                }
                rs = TemplateUtils.replaceParams(templete, itemMaps);
            } catch (Exception e) {
            }
        }
        return rs;
    }

    /**
     * 刷新想法本次阅读页面的想法数
     */
    public void refreshIdeaPage() {
        // Refreshes only when there are ideas and the list is idle, so the list is not rebuilt
        // during a scroll or fling.
        if (this.ideaPageHelper.getLocalNotes() != null && this.ideaPageHelper.getLocalNotes().size() > 0 && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            this.ideaPageHelper.notifyDataChanged();
        }
    }


    /**
     * Only the list menu is dismissed here. The window and its pages are left as they are.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (listDialog != null) {
            listDialog.tryDimissAlertDialog();
        }
    }

    /**
     * Only the idea page saves state. It is skipped when the window was built without one.
     */
    public void releaseIdeaPage() {
        if (ideaPageHelper != null) {
            ideaPageHelper.saveSwitchState();
        }
    }

    public WindowUIChapList getChapWindow() {
        return this.chapWindow;
    }

    public DragListener getListener() {
        return this.listener;
    }

    public RenderConfig getRenderConfig() {
        return this.renderConfig;
    }


}
