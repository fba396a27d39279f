/*
 * Builds the bookshelf's modal dialogs on top of the host activity's AlertDialogController: a
 * folder-name prompt, generic confirm dialogs, the book-deletion flow and a notice that a book
 * failed to open. Each method wraps its own listener around the button events, registers it with
 * setListenerResult and only then calls showDialog. The wrappers forward extra data as the second
 * argument to the caller's listener and send click or exposure events through Util. The folder and
 * confirm wrappers return on code 1 without forwarding. Deletion runs in two steps:
 * showDeleteBooksDialog inspects the manager's books and the database, then either confirms at
 * once or hands off to showDeleteBooksWithReasonDialog.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.ExposeBlock;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.item.ShelfBook;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.SelectedTextView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.EditDialogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BookshelfDialogs {
    public static void showNewFolderDialog(final Activity activity, String title, final IDefaultFooterListener listener) {
        // When the context is not an ActivityBase there is no controller to use, so the method
        // does nothing and the caller's listener is never called.
        if (!(activity instanceof ActivityBase)) return;
        ActivityBase activityBase = (ActivityBase) activity;
        AlertDialogController dialogControl = activityBase.getAlertDialogController();

        final EditText editText = EditDialogHelper.getView(activity, APP.getString(R.string.add_new_folder_name_hint_text), 10);
        IDefaultFooterListener newListener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object obj) {
                // The keyboard is hidden for every button code, including 1, before any early
                // return.
                UiUtil.hideVirtualKeyboard(activity, editText);
                String editTxt = null;
                switch (which) {
                    // Code 1 ends here and never reaches the caller's listener.
                    case 1:
                        return;
                    // Code 11 reads the trimmed name, so "  Novels " becomes "Novels". A blank
                    // name shows a toast and leaves the caller unnotified. Otherwise there is no
                    // break, so control falls into default and forwards the name.
                    case 11:
                        editTxt = editText.getText().toString().trim();
                        // Must has a folder name
                        if (TextUtils.isEmpty(editTxt)) {
                            APP.showToast(APP.getString(R.string.bksh_folder_name_cant_null));
                            return;
                        }
                    // Codes other than 1 and 11 are forwarded with a null text, because editTxt is
                    // only set on the 11 path.
                    default:
                        if (listener != null) {
                            listener.onEvent(which, editTxt);
                        }
                        break;
                }
            }
        };
        dialogControl.setListenerResult(newListener);
        dialogControl.showDialog(activity, editText, title);

        // This is posted to the handler instead of run inline, so the caret reset and keyboard
        // request happen after showDialog has returned.
        APP.getCurrHandler().post(new Runnable() {

            @Override
            public void run() {
                editText.setSelection(0);
                UiUtil.requestVirtualKeyboard(activity, editText);
            }
        });
    }

    /**
     * 显示删除提示框
     */
    public static void showSimpleConfirmDialog(final Context activity, String title, String msg, String leftBtn,
                                               String rightBtn, final IDefaultFooterListener listener) {
        if (!(activity instanceof ActivityBase)) return;
        ActivityBase activityBase = (ActivityBase) activity;
        AlertDialogController dialogControl = activityBase.getAlertDialogController();

        // The layout is inflated with a null parent and used as the dialog body. When msg is
        // empty, the message view keeps the text from the layout.
        ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.alert_delete_base, null);
        Util.applyAlertDialogCenterMargin(viewGroup);
        if (!TextUtils.isEmpty(msg)) {
            TextView tView = (TextView) viewGroup.findViewById(R.id.delete_source_show);
            tView.setText(msg);
        }

        // The checkbox state is read when a button fires, not when the dialog opens, and it is the
        // only data the caller receives.
        CheckBox checkBox = (CheckBox) viewGroup.findViewById(R.id.delete_source_checkbox);
        IDefaultFooterListener newListener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object obj) {
                // Every code except 1 is forwarded, with the checkbox state boxed as a Boolean in
                // obj.
                if (which != 1 && listener != null) {
                    listener.onEvent(which, checkBox.isChecked());
                }
            }
        };
        dialogControl.setListenerResult(newListener);
        dialogControl.showDialog(activity, viewGroup, title, leftBtn, rightBtn, true);
    }

    /**
     * 显示删除提示框，使用默认的取消与确定按钮文字
     */
    public static void showConfirmDialog(final Context activity, String title, String msg, IDefaultFooterListener listener) {
        showSimpleConfirmDialog(activity, title, msg, APP.getString(R.string.btn_cancel), APP.getString(R.string.btn_ok), listener);
    }

    /**
     * 书架删除
     */
    public static void showDeleteBooksDialog(Context activity, final IDefaultFooterListener listener) {
        // The flag starts true and can only be cleared. It ends true only when every book found in
        // the database has mBookSrc 2 and is either unopened or opened less than a day ago. An
        // empty selection leaves it true.
        boolean needShowReason = true;
        // The loop works on a snapshot copy, so concurrent changes to the manager's map do not
        // affect it.
        ConcurrentHashMap<Long, ShelfBook> checkedBooks = BookshelfItemManager.getInstance().copyBookHolders();
        StringBuilder sbIds = new StringBuilder();
        if (checkedBooks != null && checkedBooks.size() > 0) {
            // Each addTime key gets one database lookup, made while holding the DBAdapter
            // instance's monitor.
            synchronized (DBAdapter.getInstance()) {
                boolean isFirst = true;
                for (Map.Entry<Long, ShelfBook> entry : checkedBooks.entrySet()) {
                    Long addtime = entry.getKey();
                    BookItem bookItem = DBAdapter.getInstance().queryBook(addtime);
                    // Books missing from the database are skipped: they neither change
                    // needShowReason nor appear in the id list.
                    if (bookItem != null) {
                        if (bookItem.mBookSrc == 2) {
                            // The stored timestamp is read under the key built by
                            // getRecommendSpKey. 86400000 ms is 24*60*60*1000, one day. Example: a
                            // book opened 2 hours ago gives 7200000 < 86400000, so the flag stays
                            // true; a missing entry reads as 0 and also keeps it true.
                            long timeStamp = TmpBookPrefs.getInstance().getLong(FileDownloadManager.getRecommendSpKey(bookItem.mType, bookItem.mBookID), 0L);
                            // 未打开过或打开不足一天
                            needShowReason &= (timeStamp == 0L || System.currentTimeMillis() - timeStamp < 86400000L);
                        } else {
                            //只要一本非推荐，就不需要弹出删除推荐提示弹窗了
                            needShowReason = false;
                        }
                        // Builds a comma-joined id list for event reporting, e.g. books 101 and
                        // 205 give "101,205". The map's iteration order decides the sequence.
                        sbIds.append(isFirst ? "" : ",").append(bookItem.mBookID);
                        isFirst = false;
                    }

                }
            }
        }
        // isAllVoiceBooks returns true for an empty map, so an empty selection counts as
        // voice-only here.
        boolean isSelectVoiceOnly = BookshelfItemManager.getInstance().isAllVoiceBooks();
        //若选中的书都是听书且无推荐，则直接确认删除
        if (!needShowReason && isSelectVoiceOnly) {
            // The dialog is skipped and code 11 is reported with true, the same (which, checkbox
            // state) shape the dialog's listener passes on.
            listener.onEvent(11, true);
        } else {
            // In this branch a voice-only selection implies needShowReason, so its empty message
            // later hides the checkbox row.
            String title = needShowReason ? APP.getString(R.string.remove_book_reson) : APP.getString(R.string.remove_book);
            showDeleteBooksWithReasonDialog(activity, needShowReason, title, isSelectVoiceOnly ? "" : APP.getString(R.string.bookshelf_dialog_delete_book), APP.getString(R.string.btn_cancel),
                    APP.getString(R.string.btn_ok), sbIds.toString(), listener);
        }
    }

    /**
     * 显示删除提示框
     *
     * @param needShowReason true:显示删除理由
     * @param bkIds          所有选中的书籍id，用于埋点上报
     */
    public static void showDeleteBooksWithReasonDialog(final Context activity, final boolean needShowReason, String title, String msg, String leftBtn,
                                                       String rightBtn, String bkIds, final IDefaultFooterListener listener) {
        if (!(activity instanceof ActivityBase)) return;
        ActivityBase activityBase = (ActivityBase) activity;
        AlertDialogController dialogControl = activityBase.getAlertDialogController();

        final LayoutInflater inflater = LayoutInflater.from(activity);
        final ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.alert_delete_base, null);
        Util.applyAlertDialogCenterMargin(viewGroup);
        // The reason options exist only once the stub is inflated here, which is why the confirm
        // handler looks them up only under the same flag.
        if (needShowReason) {
            ViewStub viewStub = (ViewStub) viewGroup.findViewById(R.id.shelf_delete_reason_stub);
            viewStub.setLayoutResource(R.layout.shelf_delete_reason_layout);
            viewStub.inflate();

            //曝光
            EventMapData mapData = new EventMapData();
            mapData.page_type = "bookshelf";
            mapData.page_name = "书架页";
            mapData.cli_res_type = "expose";
            // bkIds is the comma-joined id string built by showDeleteBooksDialog. It is sent once,
            // as an exposure event, while the dialog is being built.
            mapData.cli_res_id = bkIds;
            mapData.block_type = "window";
            mapData.block_name = "推荐删除弹窗";
            ArrayMap<String, String> exts = new ArrayMap<>();
            exts.put("book_type", "1");
            mapData.ext = exts;
            Util.showEvent(mapData);
            View checkView = viewGroup.findViewById(R.id.delete_source_id);
            // With no message the checkbox row is hidden. Otherwise it gets a BELOW rule so it
            // sits under the inflated reason layout.
            if (StringUtil.isEmpty(msg)) {
                checkView.setVisibility(View.GONE);
            } else {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) checkView.getLayoutParams();
                params.addRule(RelativeLayout.BELOW, R.id.shelf_delete_reason_layout);
            }
        }
        if (!TextUtils.isEmpty(msg)) {
            TextView tView = (TextView) viewGroup.findViewById(R.id.delete_source_show);
            tView.setText(msg);
        }

        // The listener reads the checkbox on every forwarded event, even when its row is hidden.
        final CheckBox checkBox = (CheckBox) viewGroup.findViewById(R.id.delete_source_checkbox);

        IDefaultFooterListener newListener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object obj) {
                // Events are reported only when the reason options were shown. Codes 11 and 12
                // then break out to the forwarding below, while 1 returns silently.
                switch (which) {
                    case 12:
                        if (needShowReason) {
                            //埋点上报
                            EventMapData eventMapData = new EventMapData();
                            eventMapData.page_type = "bookshelf";
                            eventMapData.page_name = "书架页";
                            eventMapData.cli_res_type = "cancel";
                            eventMapData.cli_res_id = bkIds;
                            eventMapData.block_type = "window";
                            eventMapData.block_name = "推荐删除弹窗";
                            ArrayMap<String, String> exts = new ArrayMap<>();
                            exts.put("book_type", "1");
                            eventMapData.ext = exts;
                            Util.clickEvent(eventMapData);
                        }
                        break;
                    case 11:
                        if (needShowReason) {
                            SelectedTextView readedView = (SelectedTextView) viewGroup.findViewById(R.id.recommend_reason_readed);
                            SelectedTextView noInterestView = (SelectedTextView) viewGroup.findViewById(R.id.recommend_reason_no_interest);
                            SelectedTextView decreaseView = (SelectedTextView) viewGroup.findViewById(R.id.recommend_reason_frec_decrease);
                            //埋点上报
                            StringBuilder optionStr = new StringBuilder();
                            // Builds the option string from the selected choices in the fixed
                            // order 1 to 4, with the checkbox as 4. hasContent inserts a comma
                            // only after an earlier entry. Example: first reason plus checkbox
                            // gives "1,4"; nothing selected gives an empty string.
                            optionStr.append(readedView.isSelected() ? "1" : "");
                            boolean hasContent = readedView.isSelected();
                            optionStr.append(noInterestView.isSelected() ? (hasContent ? ",2" : "2") : "");
                            hasContent |= noInterestView.isSelected();
                            optionStr.append(decreaseView.isSelected() ? (hasContent ? ",3" : "3") : "");
                            hasContent |= decreaseView.isSelected();
                            optionStr.append(checkBox.isChecked() ? (hasContent ? ",4" : "4") : "");

                            EventMapData eventMapData = new EventMapData();
                            eventMapData.page_type = "bookshelf";
                            eventMapData.page_name = "书架页";
                            eventMapData.cli_res_type = "delete";
                            eventMapData.cli_res_id = bkIds;
                            eventMapData.block_type = "window";
                            eventMapData.block_name = "推荐删除弹窗";
                            ArrayMap<String, String> exts = new ArrayMap<>();
                            exts.put("option", optionStr.toString());
                            exts.put("book_type", "1");
                            eventMapData.ext = exts;
                            Util.clickEvent(eventMapData);
                        }
                        break;
                    case 1:
                        return;
                    default:
                        break;
                }
                // Forwarded with the checkbox state for every code except 1.
                if (listener != null) {
                    listener.onEvent(which, checkBox.isChecked());
                }
            }
        };

        dialogControl.setListenerResult(newListener);
        dialogControl.showDialog(activity, viewGroup, title, leftBtn, rightBtn, true);
    }

    /**
     * Unlike the other methods, this one takes an ActivityBase directly, so there is no type
     * check.
     */
    public static void showOpenNotebookFailDialog(ActivityBase activity, String path, String bookId, String bookName) {
        //打开失败弹窗提示
        String title = APP.getString(R.string.title_notebook_open_fail);
        String detail = APP.getString(R.string.title_notebook_open_fail_detail);

        AlertDialogController alertDialogController = activity.getAlertDialogController();
        IDefaultFooterListener newListener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object obj) {
                // Every button code reports the same click event. There is no caller listener to
                // forward to.
                EventMapData data = new EventMapData();
                data.page_type = "reading";
                data.page_name = bookName;
                data.page_key = bookId;
                data.cli_res_type = "know";
                Util.clickEvent(data);

            }
        };
        alertDialogController.setListenerResult(newListener);
        // The buttons come from the open_notebook_error_i_know string-array resource instead of
        // separate labels.
        alertDialogController.showDialog(activity, detail, title, R.array.open_notebook_error_i_know, true);

        // The exposure event is sent right after showDialog, whether or not a button is pressed,
        // with a single window block describing the dialog.
        ExposeBlock exposeBlock = new ExposeBlock();
        exposeBlock.id = "";
        exposeBlock.name = "书籍打开失败";
        exposeBlock.type = "window";
        exposeBlock.pos = "";
        List<ExposeBlock> blocks = new ArrayList<ExposeBlock>();
        blocks.add(exposeBlock);

        EventMapData eventMapData = new EventMapData();
        eventMapData.page_type = "reading";
        eventMapData.page_name = bookName;
        eventMapData.page_key = bookId;
        eventMapData.cli_res_type = "expose";
        eventMapData.blocks = blocks;
        Util.showEvent(eventMapData);
    }
}
