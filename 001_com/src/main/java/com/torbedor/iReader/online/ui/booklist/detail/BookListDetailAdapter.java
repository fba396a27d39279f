/*
 * Binds each book of a book list's detail screen to a recycled row, in one of two modes fixed at
 * construction: a read mode and an edit mode. The read mode has an expandable introduction,
 * add-to-shelf, add-to-book-list and open-detail actions. The edit mode has introduction editing
 * and a delete action. Unsaved introduction edits live in each book's temp fields: the text
 * watcher fills them, getView reads them, and setUpdateData makes getView copy them into
 * mBookIntruduce. notifyDataSetChanged re-reads the activity's edit status and then queues a reset
 * of those fields. Deletion runs from the confirm dialog to an HTTP request, then to
 * deleteHandler, which removes the item and refreshes the editing activity.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpCallback;
import com.torbedor.net.HttpEventListener;

import java.util.ArrayList;

import app.apkdownload.JsBridgeActions;

import org.json.JSONObject;

/**
 * 书单详情页的书籍列表适配器
 */
public class BookListDetailAdapter extends BaseDetailAdapter {
    /**
     * When true, getView copies a book's pending edited introduction (temp.text) into
     * mBookIntruduce; set through setUpdateData.
     */
    private boolean isUpdateData;

    private Activity activity;

    /**
     * Chooses the row layout behaviour for the adapter's whole life: true binds edit-mode rows,
     * false binds read-mode rows (see isEditMode).
     */
    private boolean fromEdit;

    /**
     * Sub-state inside edit mode: STATUS_NORMAR shows the introduction as text, and any other
     * value shows the inline editor. It is refreshed from ActivityDetailEdit on every
     * notifyDataSetChanged.
     */
    public ActivityDetailEdit.Status editStatus = ActivityDetailEdit.Status.STATUS_NORMAR;

    /**
     * 13 dp converted to whole pixels once, using the application context's display metrics.
     */
    private static final int DEFAULT_PADDING_PX = Util.dipToPixelRounded( APP.getAppContext(), 13 );

    private CoverFragmentManager fragmentManager;
    /**
     * Message code that deleteHandler handles to remove a book after the server confirms deletion.
     */
    private static final int MSG_DELETE_BOOK = 0;

    /**
     * Set by setListType; the value 1 hides the recommender line in every row.
     */
    private int listType;

    private float density;

    private ProgressDialogHelper progressDialog;

    /**
     * Stores the host activity and fragment manager, reads the screen density, and builds the
     * progress dialog shown while a book is added to the shelf.
     */
    public BookListDetailAdapter(CoverFragmentManager fragmentManager, ArrayList<AbsBeanDetail> items, Activity activity, boolean fromEdit, String booklistId) {
        super(activity, items, booklistId);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.fromEdit = fromEdit;
        density = APP.getAppContext().getResources().getDisplayMetrics().density;
        progressDialog = new ProgressDialogHelper(this.activity);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Pulls the current edit status from the host before redrawing, so rows rebound by this call
     * pick the text view or the editor to match the activity.
     */
    @Override
    public void notifyDataSetChanged() {
        if (activity != null && activity instanceof ActivityDetailEdit) {
            editStatus = ((ActivityDetailEdit) activity).getStatus();
        }
        super.notifyDataSetChanged();

        // The loop only resets temp.checked and temp.text. Null entries are skipped.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (items != null) {
                    for (int i = 0; i < items.size(); i++) {
                        BeanDetailBook mBook = (BeanDetailBook) items.get(i);
                        if (mBook != null) {
                            mBook.temp.checked = false;
                            mBook.temp.text = "";
                        }
                    }
                }
            }
        });
    }

    /**
     * Caches the row's child views on the convert view's tag, so a recycled row skips
     * findViewById.
     */
    static class ViewHolder {
        private ImageView coverView;
        private TextView nameTv;
        private TextView authorTv;
        private TextView refereeTv;//推荐
        private TextView likeTv;//喜欢
        private ExpandableTextView introTv;
        private TextView expandTv;

        private ViewEditText introEditText;
        private ViewCenterDrawableTV addToShelfTv;//加入书架
        private TextView addToBooklistTv;//加至书单

        private LinearLayout addBookLayout;
        private LinearLayout bookLayout;
        private String tag;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.booklist_detail_item, null);
            holder.coverView = (ImageView) convertView.findViewById(R.id.book_cover_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.book_name_tv);
            holder.authorTv = (TextView) convertView.findViewById(R.id.book_author_tv);
            holder.refereeTv = (TextView) convertView.findViewById(R.id.book_referee_tv);
            holder.likeTv = (TextView) convertView.findViewById(R.id.book_like_number);
            holder.introTv = (ExpandableTextView) convertView.findViewById(R.id.book_intruduce_tv);
            holder.expandTv = (TextView) convertView.findViewById(R.id.expand_gather_tv);

            holder.introEditText = (ViewEditText) convertView.findViewById(R.id.book_intruduce_etv);
            holder.addToShelfTv = (ViewCenterDrawableTV) convertView.findViewById(R.id.book_add_to_bookshelf_tv);
            holder.addToBooklistTv = (TextView) convertView.findViewById(R.id.book_add_to_booklist_tv);

            holder.addBookLayout = (LinearLayout) convertView.findViewById(R.id.add_book_ll);
            holder.bookLayout = (LinearLayout) convertView.findViewById(R.id.book_ll);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Every bind first installs a fresh DrawableCover holding the default channel cover. This
        // guarantees the instanceof check further down passes and clears any cover left from the
        // row's previous book.
        Bitmap def = VolleyLoader.getInstance().get(activity, R.drawable.booklist_channel_cover);
        DrawableCover defDrawable = new DrawableCover(activity, null, def, null, -1);
        holder.coverView.setImageDrawable(defDrawable);

        final BeanDetailBook book = (BeanDetailBook) items.get(position);
        if (book != null) {// 更新简介信息
            // The pending text is copied only while isUpdateData is set, and only for books whose
            // temp.checked flag is true.
            if (isUpdateData) {
                if (book.temp.checked) {
                    final String intruduce = book.temp.text;
                    book.mBookIntruduce = intruduce;
                }

            }
            holder.nameTv.setText(PATH.getBookNameNoQuotation(book.mBookName));
            String referee = String.format(APP.getString(R.string.booklist_author_format), book.mAuthor);
            holder.authorTv.setText(Html.fromHtml(referee));
            if (listType == 1) {
                holder.refereeTv.setVisibility(View.GONE);
            } else {
                //Html.fromHtml 用来把<br>转成换行符
                String recommentReasonHtml = String.format(APP.getString(R.string.booklist_referee_format), book.mReferee);
                holder.refereeTv.setText(Html.fromHtml(recommentReasonHtml));
            }

            // Edit-mode branch: the row hides the add-book controls and turns likeTv into the
            // delete target, with its text blanked.
            if (isEditMode()) {
                holder.introTv.setFromDeail(false);
                if (editStatus == ActivityDetailEdit.Status.STATUS_NORMAR) {
                    holder.introTv.setVisibility(View.VISIBLE);
                    holder.introEditText.setVisibility(View.GONE);
                    final String intruduce = book.mBookIntruduce;
                    // An empty introduction shows a prompt string in the accent colour instead, so
                    // the user has something to tap to open the editor.
                    if (TextUtils.isEmpty(intruduce)) {
                        holder.introTv.setText(APP.getString(R.string.booklist_detail_write_description));
                        holder.introTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_accent));
                    } else {
                        holder.introTv.setText(intruduce);
                        holder.introTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_tertiary));
                    }

                } else {
                    // Editor view: the content shown is chosen from the saved introduction and the
                    // pending edit.
                    holder.addBookLayout.setVisibility(View.GONE);
                    holder.introTv.setVisibility(View.GONE);
                    holder.introEditText.setVisibility(View.VISIBLE);
                    String intruduce = book.mBookIntruduce;
                    String content = "";
                    // Pending edited text wins whenever temp.checked is set, otherwise the saved
                    // introduction is used. For example, saved "abc" with pending "abcd" shows
                    // "abcd", and saved "abc" with nothing pending shows "abc".
                    if (TextUtils.isEmpty(intruduce) && !book.temp.checked) {
                        content = "";
                    } else if (TextUtils.isEmpty(intruduce) && book.temp.checked) {
                        content = book.temp.text;
                    } else if (!TextUtils.isEmpty(intruduce) && book.temp.checked) {
                        content = book.temp.text;
                    } else if (!TextUtils.isEmpty(intruduce)) {
                        content = book.mBookIntruduce;
                    }
                    // The listener is detached and focus cleared before setText, so the listener
                    // left on a recycled row by its previous book cannot receive this book's
                    // content.
                    holder.introEditText.setListener(null);
                    holder.introEditText.clearFocus();
                    holder.introEditText.setText(content);
                    // Returning false keeps the edit text's own touch handling; only the parent's
                    // interception is switched off between finger down and finger up.
                    holder.introEditText.setOnTouchListener(new View.OnTouchListener() {// 防止竖向滚动影响横向滚动

                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    v.getParent().requestDisallowInterceptTouchEvent(false);
                                    break;
                                default:
                                    break;
                            }
                            return false;
                        }
                    });
                    // A true Boolean tag on introTv moves the cursor to the end of the restored
                    // text. The tag is then cleared so this happens once per setting.
                    if (holder.introTv.getTag() != null && (boolean) holder.introTv.getTag()) {
                        if (holder.introEditText.getText() != null) {
                            String text = holder.introEditText.getText().toString();
                            holder.introEditText.setSelection(text.length());
                        }

                    }
                    holder.introTv.setTag(null);
                    // The listener closes over the saved introduction captured for this bind and
                    // the book, so each edit updates only this book's temp state.
                    holder.introEditText.setListener(new TextChangeListener() {

                        @Override
                        public void onTextChanged(View v, CharSequence charSequence) {
                            // An edit counts as pending (checked with its text stored) only when
                            // it differs from the saved introduction. An empty edit of an empty
                            // introduction, or text equal to the saved one, clears the pending
                            // state.
                            if (TextUtils.isEmpty(intruduce)) {
                                if (TextUtils.isEmpty(charSequence)) {
                                    book.temp.checked = false;
                                    book.temp.text = "";
                                } else {
                                    book.temp.checked = true;
                                    book.temp.text = charSequence.toString();
                                }
                            } else {
                                if (intruduce.equals(charSequence)) {
                                    book.temp.checked = false;
                                    book.temp.text = "";
                                } else {
                                    book.temp.checked = true;
                                    book.temp.text = charSequence.toString();
                                }
                            }
                            // At 100 or more characters a limit toast is shown, but only while the
                            // editor has focus, that is, while the user is typing.
                            if (charSequence.length() >= 100 && v.isFocused()) {
                                APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.booklist_detail_add_most_number), 100)));
                            }
                        }
                    });
                }
                holder.addBookLayout.setVisibility(View.GONE);
                holder.likeTv.setText("");
                holder.likeTv.setVisibility(View.VISIBLE);
            } else {
                // Read mode trims the bean itself: an introduction of, say, 300 characters is cut
                // to its first 240, and CR-LF pairs are removed, so later binds see the trimmed
                // text.
                if (book.mBookIntruduce.length() >= 240) {
                    book.mBookIntruduce = book.mBookIntruduce.substring(0, 240);
                }
                book.mBookIntruduce = book.mBookIntruduce.replace("\r\n", "");
                holder.introTv.setText(book.mBookIntruduce);
                holder.introTv.setPadding(0, 0, 0, 0);
                // The expanded flag is stored on the book, not the view, so a recycled row
                // restores each book's own expanded or collapsed state and button label.
                if (book.mIsExpanded) {
                    holder.introTv.setMaxLines(ExpandableTextView.EXPANDED_LINES);
                    holder.expandTv.setText(APP.getString(R.string.booklist_detail_up));
                } else {
                    holder.introTv.setMaxLines(ExpandableTextView.COLLAPSED_LINES);
                    holder.expandTv.setText(APP.getString(R.string.booklist_detail_deploy));
                }
                holder.introTv.setIsExpanded(book.mIsExpanded);
                holder.expandTv.setVisibility(View.VISIBLE);
                // Books that cannot be added to the shelf get the disabled icon and colour; the
                // click handler checks canAddToShelf again before acting.
                if (!book.canAddToShelf()) {
                    Drawable drawable = APP.getAppContext().getResources().getDrawable(R.drawable.booklist_add_to_bookshelf_unable);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    holder.addToShelfTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_disable));
                    holder.addToShelfTv.setCompoundDrawables(drawable, null, null, null);
                } else {
                    Drawable drawable = APP.getAppContext().getResources().getDrawable(R.drawable.booklist_add_to_bookshelf);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    holder.addToShelfTv.setTextColor(APP.getResources().getColor(R.color.color_common_text_secondary));
                    holder.addToShelfTv.setCompoundDrawables(drawable, null, null, null);
                }
            }

            // The cover's cache key comes from the cover URL, and the same key is used to look up
            // the cached bitmap and to request a download.
            final String cacheKey = FileDownloadConfig.getDownloadFullIconPathHashCode(book.mBookCoverUrl);

            Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(cacheKey);
            Drawable drawable = holder.coverView.getDrawable();
            if (drawable != null && drawable instanceof DrawableCover) {
                final DrawableCover mDrawableCover = (DrawableCover) drawable;
                // On a cache miss the key is stored as a tag on the image view before the request
                // starts. Each callback compares its response key with the tag, so a late result
                // for a book the recycled row no longer shows is dropped.
                if (BitmapUtil.isInvalid(bitmap)) {
                    mDrawableCover.resetAnim(holder.coverView);
                    holder.coverView.setTag(R.id.bitmap_str_key, cacheKey);
                    VolleyLoader.getInstance().get(book.mBookCoverUrl, cacheKey, new ImageListener() {

                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            if (error != null) {
                                if (error.mCacheKey.equals(holder.coverView.getTag(R.id.bitmap_str_key))) {
                                    // A failed load for the current book swaps in the default book
                                    // cover.
                                    Bitmap def = VolleyLoader.getInstance().get(context, R.drawable.book_cover_default);
                                    mDrawableCover.resetDefaultBitmap(def);
                                    mDrawableCover.invalidateSelf();
                                }

                            }

                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            if (!BitmapUtil.isInvalid(response.mBitmap)) {
                                if (response.mCacheKey.equals(holder.coverView.getTag(R.id.bitmap_str_key))) {
                                    mDrawableCover.setCoverAnim(response.mBitmap, holder.coverView);
                                    mDrawableCover.invalidateSelf();
                                }
                            }
                        }

                    });
                } else {
                    // A valid cached bitmap is shown at once, with no request.
                    mDrawableCover.setCover(bitmap);
                    mDrawableCover.invalidateSelf();
                }
            }

            bindActions(holder, book, position);
        }

        return convertView;
    }

    /**
     * Attaches click handlers for the row's mode. The anonymous listeners capture this book and
     * position, so rebinding a recycled row replaces them with the new book's.
     */
    private void bindActions(ViewHolder holder, final BeanDetailBook book, final int position) {

        if (isEditMode()) {
            holder.introTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (activity != null && activity instanceof ActivityDetailEdit) {
                        ((ActivityDetailEdit) activity).showIntroduceEditor(book);
                    }
                }
            });
            // In edit mode likeTv serves as the remove button, and goes through a confirmation
            // dialog first.
            holder.likeTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDelete(book, position);
                }
            });
            holder.coverView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openBookDetail(book);
                }
            });

        } else {
            holder.bookLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    openBookDetail(book);
                }
            });
            holder.addToShelfTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (book.canAddToShelf()) {
                        addToBookshelf(book);
                    }
                }
            });
            holder.addToBooklistTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    addToBookList(book);
                }
            });
            // Toggling reads the new state back from the view into the book, updates the button
            // label, and reports the event with tg set to "1" for expanded or "0" for collapsed.
            holder.expandTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder.introTv.toggleExpanded();
                    book.mIsExpanded = holder.introTv.isExpanded();
                    ArrayMap<String, String> map = new ArrayMap<>();
                    if (book.mIsExpanded) {
                        holder.expandTv.setText(APP.getString(R.string.booklist_detail_up));
                        map.put("tg", "1");
                    } else {
                        holder.expandTv.setText(APP.getString(R.string.booklist_detail_deploy));
                        map.put("tg", "0");

                    }
                    BEvent.event("bklistRecom_click", map);
                }
            });
        }
    }

    /**
     * Chooses how to open the book: ISBN books and normal books use different helpers, and each
     * has a variant when the host is the editing activity. Every path logs a bookView event with
     * the list id, the ISBN or book id, and ismine set to "1".
     */
    private void openBookDetail(final BeanDetailBook book) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("bklist", bookListId);
        if (book.isISBN()) {
            if (activity != null && activity instanceof ActivityDetailEdit) {
                BookListUtils.openIsbnBook2(book.mBookId);
            } else {
                BookListUtils.openIsbnBook1(book.mBookId);
            }
            map.put("ISBN", book.mBookId);
        } else {
            if (activity != null && activity instanceof ActivityDetailEdit) {
                BookListUtils.openBookDetail2(book.mBookId);
            } else {
                // The localDataSwitch preference defaults to "Y". When it is on and a fragment
                // manager exists, the detail page opens in-app as a fragment. Otherwise, or when
                // the fragment path throws, openBookDetail1 is used.
                String switchValue = SPHelper.getInstance().getString("localDataSwitch", "Y");
                if (fragmentManager != null && "Y".equalsIgnoreCase(switchValue)) {
                    try {
                        PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_bookdetail");
                        // The fragment class is loaded by name through the application class
                        // loader after the plugin is loaded. Any Throwable here is reported and
                        // handled by the fallback.
                        Class<?> mClassBookDetail = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment");

                        // An empty book id opens nothing on this path, but the bookView event is
                        // still logged below.
                        if (!StringUtil.isEmpty(book.mBookId)) {
                            Bundle bundle = new Bundle();
                            bundle.putString("key", "17B" + book.mBookId);
                            bundle.putString("pk", "BL" + book.mBookId);
                            fragmentManager.startFragment((BaseFragment) mClassBookDetail.newInstance(), bundle);
                        }
                    } catch (Throwable th) {
                        CrashHandler.throwCustomCrash(th);
                        BookListUtils.openBookDetail1(book.mBookId);
                    }
                } else {
                    BookListUtils.openBookDetail1(book.mBookId);
                }
            }
            map.put("bid", book.mBookId);
        }
        map.put("ismine", "1");
        BEvent.event("bookView", map);
    }

    /**
     * Asks the server to remove the book from this list, sending the ISBN id for ISBN books and
     * mBookId otherwise. The local list changes only after a success reply, through deleteHandler.
     */
    private void deleteBook(final BeanDetailBook book, final int position) {
        BookListRequester request = new BookListRequester();
        String bookId;
        if (book.isISBN()) {
            bookId = book.getISBNId();
        } else {
            bookId = book.mBookId;
        }
        request.deleteBookFromList(bookListId, bookId, new HttpCallback() {

            @Override
            public void onHttpEvent(int what, Object msg) {
                switch (what) {
                    // Event 0 reports a failure. Event 5 carries the reply body, where a JSON code
                    // of 0 means success and any other code shows the server's msg. Other events
                    // are ignored.
                    case 0:
                        APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        break;
                    case 5:
                        // A null body, a non-string body or a JSON parse error all end in the
                        // generic delete-failure toast.
                        try {
                            if (msg != null) {
                                String msgStr = (String) msg;
                                JSONObject jsonObject = new JSONObject(msgStr);
                                int code = jsonObject.getInt("code");
                                if (code == 0) {
                                    // The removal is handed to deleteHandler, which is bound to
                                    // the looper of the thread that created the adapter. Items and
                                    // the activity are therefore changed there, whatever thread
                                    // runs this callback.
                                    Message message = Message.obtain();
                                    message.what = MSG_DELETE_BOOK;
                                    message.obj = book;
                                    message.arg1 = position;
                                    deleteHandler.sendMessage(message);
                                } else {
                                    String msg1 = jsonObject.getString("msg");
                                    APP.showToast(msg1);
                                }
                            } else {
                                APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                            }

                        } catch (Exception e) {
                            APP.showToast(APP.getString(R.string.booklist_detail_delete_fail));
                        }

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Applies a confirmed deletion: it removes the book from items, shows a success toast, and
     * sets the editing activity's static changed flags before asking it to refresh.
     */
    private Handler deleteHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_DELETE_BOOK:
                    BeanDetailBook book = (BeanDetailBook) msg.obj;
                    // Removal is by object rather than by the position in arg1, so the right entry
                    // goes even if the list shifted while the request was in flight.
                    items.remove(book);
                    APP.showToast(APP.getString(R.string.delete_bookNote_SUCC));
                    if (activity != null && activity instanceof ActivityDetailEdit) {
                        ActivityDetailEdit.dataChanged = true;
                        ActivityDetailEdit.resultChanged = true;
                        ((ActivityDetailEdit) activity).refreshList();
                    }
                    if (book != null) {
                        // The book's id is also dropped from the shared added-books map.
                        PluginUtil.booklistAddedMap.remove(book.mBookId);
                    }

                    break;
                default:
                    break;
            }
        }

        ;
    };

    /**
     * Opens the add-to-book-list dialog for this one book. The event is logged before the dialog
     * opens, with page set to "1".
     */
    private void addToBookList(BeanDetailBook book) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page", "1");
        BEvent.event("bklistPlus_click", map);
        if (book.isISBN()) {
            APP.showAdd2BookListDialog(new String[]{book.getISBNId()}, null);
        } else {
            APP.showAdd2BookListDialog(new String[]{String.valueOf(book.mBookId)}, null);
        }
    }

    /**
     * Logs the event, shows a progress dialog, and fetches the book's download info. Every reply
     * of event 0 or 5 dismisses the dialog.
     */
    private void addToBookshelf(final BeanDetailBook book) {
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("page", String.valueOf(1));
        BEvent.event("bkshelfAdding", map);
        progressDialog.showDialog(APP.getAppContext().getResources().getString(R.string.bksh_dialog_processing), null);
        BookListRequester request = new BookListRequester();
        request.getDownloadBookInfo(book.mBookId, new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpClientBase client, int eventID, Object msg) {
                switch (eventID) {
                    case 0:
                        APP.showToast(APP.getString(R.string.booklist_detail_add_shelf_fail));
                        progressDialog.dismissDialog();
                        break;
                    case 5:
                        progressDialog.dismissDialog();
                        // On success the reply's command object is flagged
                        // jsonClientAddToBookshelfOnly and passed to the download handler. A
                        // missing command or a parse error shows the failure toast, and a null
                        // body ends silently.
                        if (msg != null) {
                            try {
                                String msgStr = (String) msg;
                                JSONObject jsonObject = new JSONObject(msgStr);
                                jsonObject = jsonObject.getJSONObject("command");
                                jsonObject.put("jsonClientAddToBookshelfOnly", true);//只加入书架
                                JsBridgeActions.defaultDownloadHandler.doDownloadSyncBook(jsonObject, false, false, false);
                            } catch (Exception e) {
                                APP.showToast(APP.getString(R.string.booklist_detail_add_shelf_fail));
                            }

                        }
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Edit mode comes from fromEdit, fixed at construction, unlike editStatus, which changes while
     * editing.
     */
    private boolean isEditMode() {
        return fromEdit;
    }

    /**
     * 设置是否更新简介成功
     *
     * @param isUpdateData
     */
    public void setUpdateData(boolean isUpdateData) {
        this.isUpdateData = isUpdateData;
    }

    /**
     * Callback that ViewEditText calls with the view and its current text, used to track each
     * book's pending introduction.
     */
    interface TextChangeListener {
        void onTextChanged(View v, CharSequence charSequence);
    }

    private void confirmDelete(final BeanDetailBook book, final int position) {
        String title = APP.getString(R.string.remove_book);
        String content = APP.getString(R.string.file_delete);
        // Only footer event 11 from the confirmation dialog starts deleteBook; every other event
        // does nothing here.
        APP.showDialog(title, content, new IDefaultFooterListener() {

            @Override
            public void onEvent(int event, Object msg) {
                switch (event) {
                    case 11:
                        deleteBook(book, position);
                        break;
                }
            }
        }, null);
    }

    
    /**
     * 设置书单列表的类型
     * @param listType
     */
    public void setListType(int listType) {  
        this.listType = listType;  
    }
}
