/*
 * Shows a bottom sheet listing the user's book lists so the given book ids can be added to one of
 * them, plus a separate edit dialog for creating a new list that holds those books. The
 * constructor seeds the rows with the caller's first page, builds the views and shows the sheet at
 * once. Scrolling to the end, or tapping the retry row, fetches the next page of ten through
 * SearchHistoryManager. Each fetch moves nextOffset forward and drops the footer when no records
 * remain. Every network callback is posted to the main thread before it touches views or calls the
 * BookListOperationListener, which hears each add or create outcome.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.online.ui.booklist.BookListItemBean;
import com.torbedor.iReader.online.ui.booklist.BookListOperationListener;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.booklist.PagedResult;
import app.booklist.SearchHistoryManager;
import app.booklist.SimpleResult;

import java.util.ArrayList;
import java.util.HashMap;

public class Add2BookListDialogHelper {

    /**
     * Ids of the books to add. The same array goes to each add and create request, and its first
     * entry tags the create analytics event.
     */
    private String[] bookIds;
    private Context context;
    private ZYDialog dialog;
    private View headerView;
    private View loadMoreView;
    private LinearLayout retryLayout;
    private View contentView;
    private View tipView ;
    private ListView listView;
    private AnimationDrawable loadingAnimation;
    private BaseAdapter adapter;
    private final BookListOperationListener listener;
    private Handler handler;
    /**
     * Set while a page request is in flight so the scroll listener does not start a second one.
     * Both fetch callbacks clear it on the main thread.
     */
    private boolean isLoading;
    private ArrayList<BookListItemBean> bookLists;
    /**
     * Whether another page may exist. It decides whether the footer is attached and whether
     * reaching the end of the list starts a fetch.
     */
    private boolean hasMore;
    private boolean hasLocalBook;
    /**
     * One-based offset for the next page request. It grows by 10 per page, matching the page size
     * passed to fetchMyBookLists.
     */
    private int nextOffset;

    public Add2BookListDialogHelper(Context context, boolean hasLocalBook, BookListItemBean[] initialBookLists, String[] bookIds, boolean hasMore, final BookListOperationListener listener) {
        this.bookLists = new ArrayList<>();
        this.headerView = null;
        this.loadMoreView = null;
        this.contentView = null;
        this.loadingAnimation = null;
        this.isLoading = false;
        this.hasMore = false;
        this.hasLocalBook = false;
        this.nextOffset = 1; // 默认拉取第一页
        this.adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return bookLists.size();
            }

            @Override
            public Object getItem(int position) {
                if (position >= bookLists.size()) {
                    return null;
                } else {
                    return bookLists.get(position);
                }
            }

            @Override
            public long getItemId(int position) {
                // The click handler looks rows up by position rather than by id, so every row
                // reports 0.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Rows are recycled, so the title and the mark visibility are both set on every
                // call; a reused row would otherwise keep the previous list's values.
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.book_list__add2_book_list_dialog__book_list_item_view, parent, false);
                }


                TextView title = (TextView) convertView.findViewById(R.id.book_list__book_list_item_view__title);
                title.setText(bookLists.get(position).name);

                TextView selectText = (TextView) convertView.findViewById(R.id.book_list_item_select);
                boolean isContain = bookLists.get(position).isContain;
                // The mark means the list already holds the books. Clicking such a row opens that
                // list instead of adding the books again.
                selectText.setVisibility(isContain ? View.VISIBLE : View.GONE);


                return convertView;
            }
        };
        this.listener = listener;
        this.hasMore = hasMore;
        this.hasLocalBook = hasLocalBook;
        // The caller's initial array counts as the first page of ten, so when more exist the next
        // request starts at 11 instead of 1.
        if (this.hasMore) {
            nextOffset += 10;
        }
        this.context = context;
        this.bookIds = bookIds;
        // Handler on the main looper, used to move fetch results and loading-state changes onto
        // the UI thread.
        this.handler = new Handler(context.getMainLooper());
        if (initialBookLists != null) {
            for (BookListItemBean bookListChannelItemBean : initialBookLists) {
                bookLists.add(bookListChannelItemBean);
            }
        }

        // Views must exist before the dialog is built, because getContentView returns null until
        // initViews has inflated the content.
        initViews();
        this.dialog = ZYDialog.newDialog(context)
                .setGravity(Gravity.BOTTOM)
                .setContent(getContentView())
                .create();

        showDialog();
    }

    private void showLoading() {
        // Called from the retry tap or the scroll listener, both already on the main thread, so
        // unlike hideLoading it changes views directly.
        this.loadingAnimation.start();
        loadMoreView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        retryLayout.setVisibility(View.GONE);

    }

    private void hideLoading() {
        // Posted so it can be called from a network callback. Showing the retry row also stops
        // auto-loading on scroll until the row is tapped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                loadMoreView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                retryLayout.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * 初始化界面
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        this.loadMoreView = inflater.inflate(R.layout.online_loading_prompt_view, null);
        this.loadingAnimation = (AnimationDrawable) this.loadMoreView.findViewById(R.id.online_loading_prompt_view__image).getBackground();
        this.retryLayout = (LinearLayout) loadMoreView.findViewById(R.id.reConnection);
        this.retryLayout.setOnClickListener(retryClickListener);
        this.headerView = inflater.inflate(R.layout.book_list__add2_book_list_dialog__book_list_header, null);
        this.tipView = this.headerView.findViewById(R.id.tv_add_book_list_tips);
        // The tip only appears when the caller reports a local book among the selection.
        this.tipView.setVisibility(hasLocalBook ? View.VISIBLE : View.GONE);
        this.headerView.setOnClickListener(createClickListener);
        this.contentView = LayoutInflater.from(context).inflate(R.layout.book_list__add_to_book_list_dialog, null, false);
        this.listView = (ListView) contentView.findViewById(R.id.book_list__add_to_book_list_dialog__list);
        // The header takes ListView position 0, so ListView positions are one ahead of bookLists
        // indexes. The header has its own listener that opens the create dialog.
        this.listView.addHeaderView(this.headerView);
        // The footer holds both the spinner and the retry row. It is attached only when a second
        // page may exist, and it is removed once the last page arrives.
        if (hasMore) {
            this.listView.addFooterView(this.loadMoreView);
        }
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The ListView wraps the adapter to account for the header and footer, and those
                // positions yield null here, so the null check ignores taps on them.
                BookListItemBean item = (BookListItemBean) adapterView.getAdapter().getItem(position);
                if (item != null) {
                    if(item.isContain){//点击已加入列表的 进入对应详情页面
                        String bookListId = item.id;
                        BookListNavigator.openOnlineBookList(APP.getCurrActivity(), bookListId);
                        dismissDialog();
                        return;
                    }

                    // The add request takes an integer id, so item.id must be numeric; parsing any
                    // other value throws NumberFormatException.
                    final int booklistId = Integer.valueOf(item.id);
                    SearchHistoryManager.getInstance().addBooksToBookList(booklistId, bookIds, new SearchHistoryManager.BookAddListener() {
                        @Override
                        public void onAddBookSuccess() {
                            // Each callback creates its own main-looper handler, so the dismiss,
                            // the toast and the listener call run on the UI thread.
                            final Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    dismissDialog();
                                    APP.showToast(R.string.book_list__general__add_book_success_toast);

                                    if (listener != null) {
                                        listener.onSuccess(booklistId);
                                    }
                                }
                            });

                        }

                        @Override
                        public void onAddBookError(final int code, final String message) {
                            final Handler handler = new Handler(context.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Code 31206 shows the repetition toast and closes the sheet.
                                    // Any other code shows the server message and leaves the sheet
                                    // open for another choice. Either way the listener's onError
                                    // runs.
                                    if (31206 == code) {
                                        dismissDialog();
                                        APP.showToast(R.string.book_list__general__add_book_repetition_toast);
                                    } else {
                                        APP.showToast(message);
                                    }
                                    if (listener != null) {
                                        listener.onError();
                                    }
                                }
                            });

                        }
                    });
                }
            }
        });


        APP.setPauseOnScrollListener(this.listView, scrollListener);
    }

    /**
     * Returns the inflated dialog body, or null before initViews has run. The constructor calls
     * initViews first, so the sheet it builds gets a view.
     */
    public ViewGroup getContentView() {
        ViewGroup result  = null;
        if (this.contentView != null) {
            result = (ViewGroup) this.contentView;
        }

        return result;
    }

    /**
     * 加载更多数据的点击监听器
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == retryLayout) {
                loadMoreBookLists();
            }
        }
    };

    /**
     * 加载更多数据
     */
    private void loadMoreBookLists() {
        // The spinner is shown first, so the footer leaves its retry state before the request
        // starts.
        showLoading();
        fetchBookLists();
    }

    /**
     * 获取书单
     */
    private void fetchBookLists() {
        this.isLoading = true;
        // Requests 10 records starting at nextOffset. The results are applied on the main thread
        // through handler.
        SearchHistoryManager.getInstance().fetchMyBookLists(3, nextOffset, 10, "", new SearchHistoryManager.OnMyBookListListener() {
            @Override
            public void onFetchMyBookListSuccess(final PagedResult<BookListItemBean[]> result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        loadingAnimation.stop();
                        // A null or empty page shows the retry row and leaves hasMore and
                        // nextOffset unchanged, so a retry tap asks for the same offset again.
                        if (result == null || result.data.length == 0) {
                            hideLoading();
                        } else {
                            for (BookListItemBean bookListChannelItemBean : result.data) {
                                bookLists.add(bookListChannelItemBean);
                            }
                            // Example with totalRecord 25 and nextOffset 11: 21 ≤ 25 keeps hasMore
                            // true and moves the offset to 21. The next page gives 31 > 25, so
                            // hasMore turns false, the offset becomes 31 and the footer is
                            // removed.
                            hasMore = nextOffset + 10 <= result.totalRecord;
                            nextOffset += 10;
                            if (!hasMore) {
                                listView.removeFooterView(loadMoreView);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFetchMyBookListError(int code, String message) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        // On failure the offset stays where it was, and the retry row lets the
                        // user request the same page again.
                        hideLoading();
                    }
                });
            }
        });
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        // Loads only when the last item is visible (totalItemCount counts the header and footer),
        // more pages exist, no request is running and the retry row is hidden, so a failed page is
        // not re-requested on every scroll event.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            //如果能拉取更多，并没有处于加载状态，则去加载更多数据；
            if (firstVisibleItem + visibleItemCount == totalItemCount
                    && totalItemCount > 0
                    && hasMore
                    && !isLoading
                    && retryLayout.getVisibility() == View.GONE) {
                listView.setSelection(listView.getLastVisiblePosition());
                loadMoreBookLists();
            }
        }
    };

    /**
     * Tapping the header logs the create event, carrying the first book id when there is one,
     * opens the create dialog and closes this sheet. The context must be an ActivityBase because
     * of the cast. hasLocalBook is passed as false, so the create dialog shows no tip.
     */
    private View.OnClickListener createClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HashMap<String, String> map = new HashMap<String, String>();
            if (bookIds.length > 0) {
                map.put("bid", bookIds[0]);
            }
            BEvent.event("bklistCreate0", map);
            showBookListDialog((ActivityBase) context, bookIds,false,listener);
            dismissDialog();
        }

    };


    /**
     * Reuses the activity's alert dialog controller to show a text field capped at 15 characters.
     * When hasLocalBook is true, a tip view is stacked above the field.
     */
    public static void showBookListDialog(final ActivityBase activity, final String[] bookIds,boolean hasLocalBook,final BookListOperationListener listener) {
        final AlertDialogController dialogControl = activity.getAlertDialogController();
        // A one-element array lets the anonymous listener change the flag. It is set before the
        // create request and reset only on error, so after a success further confirms send nothing
        // while the dialog closes.
        final boolean[] isCreating = {false};//避免多次点击导致处理多次
        final EditText editText = EditDialogHelper.getView(activity, APP.getString(R.string.book_list__general__input_hint), 15);
        IDefaultFooterListener newListener = new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object objResult) {
                // The keyboard is hidden for every footer event, whichever value which carries.
                UiUtil.hideVirtualKeyboard(activity, editText);
                switch (which) {
                    case 1:

                        break;
                    case 11:
                        // Input that is only whitespace trims to empty and gets the empty-input
                        // toast without any request.
                        String text = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(text)) {
                            APP.showToast(R.string.book_list_general__input_null);
                        } else {
                            if (!isCreating[0]) {
                                isCreating[0] = true;
                                SearchHistoryManager.getInstance().createBookList(1, text, "", bookIds, new SearchHistoryManager.BookListCreateListener() {
                                    @Override
                                    public void onCreateSuccess(final SimpleResult<Integer> result) {
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                UiUtil.hideVirtualKeyboard(APP.getAppContext(), editText);
                                                dialogControl.dismiss();
                                                // A times of 0 or 1 gives the plain success toast.
                                                // Any other value, for example 3, is formatted into
                                                // the divided-parts message.
                                                if (result.times == 1 || result.times == 0) {
                                                    APP.showToast(R.string.booklist_create_success);
                                                } else {
                                                    APP.showToast(String.format(APP.getString(R.string.booklist_create_divide_parts), result.times));
                                                }
                                                if (listener != null) {
                                                    listener.onSuccess(result.data);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onCreateError(final int code, final String message) {
                                        // Reset right away, before posting, so the user can
                                        // confirm again after a failure.
                                        isCreating[0] = false;
                                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Codes 31213 through 31220 inclusive go to the
                                                // listener's onError without a toast. Other codes
                                                // show the server message and do not call the
                                                // listener.
                                                if (code >= 31213 && code <= 31220) {
                                                    if (listener != null) {
                                                        listener.onError();
                                                    }
                                                } else {
                                                    APP.showToast(message);
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }
                        break;

                }

            }
        };
        // The listener is set before showDialog, so footer events from the new dialog reach it.
        dialogControl.setListenerResult(newListener);

        if(hasLocalBook){
            // With a local book, the tip and the field are stacked at full width in a vertical
            // wrapper, and the wrapper also gets the center margin.
            LinearLayout view = (LinearLayout)LayoutInflater.from(activity).inflate(R.layout.book_list__add_to_book_list_dialog_tip, null);
            LinearLayout viewGroup = new LinearLayout(activity);
            viewGroup.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewGroup.addView(view, layoutParams);
            viewGroup.addView(editText, layoutParams);
            Util.applyAlertDialogCenterMargin(viewGroup);
            dialogControl.showDialog(activity, viewGroup, APP.getString(R.string.book_list_add_to_book_list_dialog__create_new));
        }else{
            dialogControl.showDialog(activity, editText, APP.getString(R.string.book_list_add_to_book_list_dialog__create_new));
        }

        // Posted so it runs after showDialog, once the field is in the shown dialog and can take
        // the cursor and the keyboard.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                editText.setSelection(0);
                UiUtil.requestVirtualKeyboard(activity, editText);
            }
        });
    }


    private void showDialog() {
        if (this.dialog != null) {
            this.dialog.show();
        }
    }

    /**
     * The guard lets every close path (opening a list, tapping create, a successful add, a
     * repeated-add error) call this even when the sheet is already closed.
     */
    private void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }

    }


}
