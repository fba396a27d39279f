/*
 * Bottom comment bar for a book list detail screen, with two comment inputs, a button that opens
 * ActivityBookListAddBook to attach a book, and two submit buttons. Touching or focusing an input
 * logs an analytics event and goes through LoginLauncher, whose runnables then either show the
 * soft keyboard or clear focus and show a toast. Picked books come back through onBookSelected and
 * late login results through onLoginResult; both feed the shared books list and pending flags.
 * Submitting sends the text and the serialized books through BookListRequester.submitReply, then
 * reports the result to SubmitListener with submitFlags and a JSON array of the books.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityComment;
import com.torbedor.iReader.online.ui.booklist.Comment.ActivityCommentDetail;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.ViewSoftKeyboard;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;
import com.torbedor.net.HttpCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The suppression covers the setBackgroundDrawable override and Resources.getColor(int), both
 * deprecated in the Android API.
 */
@SuppressWarnings("deprecation")
public class ViewReplenishContainer extends LinearLayout {
    private EditText commentEt, commentEt2;
    private TextView addBookTv;
    private LinearLayout replenishBottomLl;
    private String bookListId;
    private Activity activity;
    /**
     * Selected books, newest first, since onBookSelected inserts at index 0; the add-book click
     * refuses to open the picker once this holds 5, and clearSelectedBook empties it.
     */
    private ArrayList<BeanReplenishBook> books = new ArrayList<BeanReplenishBook>();
    private ViewSoftKeyboard softKeyboard;
    private LinearLayout selectedBookLl;
    private Button submitBt, submitBt2;
    private String bookListName;
    public static final int REQUEST_ADD_BOOK = 1;
    /**
     * Sent as the parent of each reply; stays empty unless setParentId is called.
     */
    private String parentId = "";
    public static final int FLAG_HAS_BOOKS = 0x10;
    /**
     * Equals FLAG_HAS_BOOKS | 0x01, the value submitComment leaves in submitFlags when books are
     * attached, because it always ORs in 0x01 before sending: with books 0x10 | 0x01 = 0x11,
     * without books just 0x01.
     */
    public static final int FLAG_CONTENT_AND_BOOKS = 0x11;
    /**
     * These keys name the fields built by booksToJsonArray for the success callback; KEY_BOOK_ID
     * is also used in the request payload.
     */
    static final String KEY_NICK_NAME = "nick_name";
    static final String KEY_CMNT_ID = "cmnt_id";
    static final String KEY_NAME = "name";
    static final String KEY_BOOK_ID = "book_id";
    static final String KEY_AUTHOR = "author";
    private SubmitListener submitListener;
    private ProgressDialogHelper progressDialog;
    /**
     * Remember which input a login-gated request targets (true means commentEt), whether its
     * keyboard should open, and whether a request is still waiting; both runnables and
     * onLoginResult clear the last flag.
     */
    private boolean pendingCommentEdit;
    private boolean pendingShowInput;
    private boolean pendingFocusRequest;
    /**
     * Public; cleared at the start of each submit, so FLAG_HAS_BOOKS only reflects the books
     * attached to the current submit.
     */
    public int submitFlags = 0;
    private BaseFragment fragment;
    private ImageView coverIv;
    private TextView bookNameTv;
    private ImageView deleteIv;
    /**
     * Set by setBackgroundColor and cleared by setBackgroundDrawable; while true, onTouchEvent
     * consumes every touch that reaches this view.
     */
    private boolean hasCustomBackground = false;
    /**
     * Worked out once, when the class loads, from the application context: 15 dp in pixels.
     */
    private static final int BUTTON_PADDING = Util.dipToPixelRounded(APP.getAppContext(), 15);

    public void setFragment(BaseFragment fragment) {
        this.fragment = fragment;
    }

    public ViewReplenishContainer(Context context) {
        super(context);
        init(context);
    }

    public ViewReplenishContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ViewReplenishContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflates the bar's layout into this view and caches its children; the submit button starts
     * disabled until updateSubmitState finds text or books. The progress dialog needs activity,
     * which init sets first.
     */
    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.booklist_detail_bottom_replenish, this);
        replenishBottomLl = (LinearLayout) findViewById(R.id.replenish_bottom_ll);
        commentEt = (EditText) findViewById(R.id.booklist_comment_et);
        submitBt = (Button) findViewById(R.id.submit_bt);
        addBookTv = (TextView) findViewById(R.id.booklist_replenish_tv);
        commentEt2 = (EditText) findViewById(R.id.booklist_comment_et2);
        submitBt2 = (Button) findViewById(R.id.submit_bt2);
        selectedBookLl = (LinearLayout) findViewById(R.id.booklist_select_item_new_ll);
        coverIv = (ImageView) findViewById(R.id.cover_iv);
        bookNameTv = (TextView) findViewById(R.id.book_name_tv);
        deleteIv = (ImageView) findViewById(R.id.delete_iv);
        coverIv.setImageResource(R.drawable.cover_default_share);
        setSubmitEnabled(false);
        progressDialog = new ProgressDialogHelper(activity);
        softKeyboard = (ViewSoftKeyboard) findViewById(R.id.booklist_view_softkeyboard);
    }

    /**
     * The context is cast to Activity, so building this view with any other kind of context throws
     * ClassCastException. activity must be assigned before initViews, which builds the progress
     * dialog from it.
     */
    private void init(Context context) {
        activity = (Activity) context;
        initViews(context);
        bindListeners();
        pendingFocusRequest = false;
    }

    /**
     * Only submitBt is toggled; submitBt2 stays enabled. The padding is applied again after each
     * background change because setting a background resource replaces the view's padding with the
     * drawable's own.
     */
    private void setSubmitEnabled(boolean isEnable) {
        if (isEnable) {
            submitBt.setEnabled(true);
            submitBt.setBackgroundResource(R.drawable.booklist_submit_selector);
        } else {
            submitBt.setEnabled(false);
            submitBt.setBackgroundResource(R.drawable.booklist_submit_unable);
        }
        submitBt.setPadding(BUTTON_PADDING, 0, BUTTON_PADDING, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a book is selected the bar gets a colored background and swallows touches, so they
        // do not reach views behind it.
        return hasCustomBackground || super.onTouchEvent(event);
    }

    /**
     * All three click targets share clickListener, which tells them apart by view identity.
     */
    private void bindListeners() {
        submitBt.setOnClickListener(clickListener);
        submitBt2.setOnClickListener(clickListener);
        addBookTv.setOnClickListener(clickListener);
        // Gaining focus on the main input always starts the login-gated input flow, even without a
        // book list id.
        commentEt.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    startInputWithLoginCheck(true, true);
                }
            }
        });
        // With a book list id, ACTION_DOWN logs "cmt_write" with page 0, 1 or 2 depending on the
        // hosting activity, starts the login-gated flow and returns true. That stops the
        // EditText's own touch handling, so focus and keyboard come from the show runnable
        // instead. Without an id the event falls through to false and is handled normally.
        commentEt.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!TextUtils.isEmpty(bookListId)) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            if (getContext() instanceof ActivityOnline) {
                                map.put("page", String.valueOf(0));
                            } else if (getContext() instanceof ActivityComment) {
                                map.put("page", String.valueOf(1));
                            } else if (getContext() instanceof ActivityCommentDetail) {
                                map.put("page", String.valueOf(2));
                            }
                            map.put("bklist", bookListId);
                            BEvent.event("cmt_write",map);
                            startInputWithLoginCheck(true, true);
                            return true;
                        }
                }

                return false;
            }
        });

        commentEt.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Runs after every edit to re-evaluate the submit button, and shows a toast with the
            // 300 limit while the input is focused and holds 300 or more characters.
            public void afterTextChanged(Editable s) {
                updateSubmitState();
                if (s.length() >= 300 && commentEt.isFocused()) {
                    APP.showToast(Html.fromHtml(String.format(APP.getString(R.string.booklist_detail_add_most_number),
                            300)));
                }
            }
        });

        // Setting even an empty listener makes the selected-book row clickable, so taps on it are
        // consumed there.
        selectedBookLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        commentEt2.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Unlike the first input, this path checks for a book list id before starting
                // input, and it logs "cmt_write" only after starting the login check.
                if (hasFocus && !TextUtils.isEmpty(bookListId)) {
                    startInputWithLoginCheck(false, true);
                    HashMap<String, String> map = new HashMap<String, String>();
                    if (getContext() instanceof ActivityOnline) {
                        map.put("page", String.valueOf(0));
                    } else if (getContext() instanceof ActivityComment) {
                        map.put("page", String.valueOf(1));
                    } else if (getContext() instanceof ActivityCommentDetail) {
                        map.put("page", String.valueOf(2));
                    }
                    map.put("bklist", bookListId);
                    BEvent.event("cmt_write",map);
                }
            }
        });
        commentEt2.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every ACTION_DOWN without checking the book list id, so the second
                // input only gains focus through showSoftKeyboard.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startInputWithLoginCheck(false, true);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Saves the target input and keyboard wish in the pending fields before handing the cached
     * show and hide runnables to LoginLauncher.checkAuthAndRun, because those runnables read the
     * fields when they run rather than taking arguments.
     */
    public void startInputWithLoginCheck(boolean isCommentEtv, boolean showInput) {
        pendingCommentEdit = isCommentEtv;
        pendingShowInput = showInput;
        pendingFocusRequest = true;
        LoginLauncher.checkAuthAndRun("booklist",getShowInputRunnable(),getHideInputRunnable(),"","","",null);

    }

    /**
     * Acts only while a request is still pending; since both runnables clear the flag, a result
     * that arrives after either has run is ignored. On success it retries with the saved input and
     * forces showInput to true; on failure it only clears the flag.
     */
    public void onLoginResult(boolean isSuccess) {
        if (pendingFocusRequest) {
            pendingFocusRequest = false;
            if (isSuccess) {
                startInputWithLoginCheck(pendingCommentEdit, true);
            }
        }
    }

    private Runnable showInputRunnable;
    private Runnable hideInputRunnable;

    /**
     * Created once and reused, so every login check gets the same instance. commentEt opens its
     * keyboard regardless of pendingShowInput; commentEt2 opens only when pendingShowInput is set.
     */
    private Runnable getShowInputRunnable() {
        if(showInputRunnable == null) {
            showInputRunnable = new Runnable() {
                @Override
                public void run() {
                    pendingFocusRequest = false;
                    if (pendingCommentEdit && commentEt != null) {
                        // 输入评论
                        showSoftKeyboard(commentEt);
                    } else if (!pendingCommentEdit && commentEt2 != null && pendingShowInput) {
                        showSoftKeyboard(commentEt2);
                    }
                }
            };
        }
        return showInputRunnable;
    }

    /**
     * Clears focus from whichever input the pending request targeted, then always shows the
     * no-network toast.
     */
    private Runnable getHideInputRunnable() {
        if(hideInputRunnable == null) {
            hideInputRunnable = new Runnable() {
                @Override
                public void run() {
                    pendingFocusRequest = false;
                    if (pendingCommentEdit && commentEt != null) {
                        // 输入评论
                        commentEt.clearFocus();
                    } else if (!pendingCommentEdit && commentEt2 != null) {
                        commentEt2.clearFocus();
                    }
                    APP.showToast(R.string.open_book_drm_no_net);
                }
            };
        }
        return hideInputRunnable;
    }

    /**
     * Enabled when the trimmed text is non-empty or at least one book is selected; for example "
     * " with no books disables it, while an empty text with one book enables it.
     */
    private void updateSubmitState() {
        String content = commentEt.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            setSubmitEnabled(true);
        } else if (books != null && books.size() != 0) {
            setSubmitEnabled(true);
        } else {
            setSubmitEnabled(false);
        }
    }

    public void setBookListIdAndName(String bookListId, String bookListName) {
        this.bookListName = bookListName;
        this.bookListId = bookListId;
    }

    /**
     * Reads the picked book from the result extras and ignores it if a book with the same id is
     * already in books. Otherwise it is inserted first and becomes the only book shown, with its
     * name and cover. Any exception, such as a null intent or a null stored id, is caught and only
     * printed, leaving the bar unchanged.
     */
    public void onBookSelected(Intent data) {
        try {
            BeanReplenishBook book = new BeanReplenishBook();
            book.mBookName = data.getStringExtra("bookName");
            book.mAuthor = data.getStringExtra("bookAuthor");
            book.mBookId = data.getStringExtra("bookId");
            book.mCoverUrl = data.getStringExtra("coverUrl");
            if (books != null) {
                for (BeanReplenishBook bean : books) {
                    // 添加书籍去重
                    if (bean != null && bean.mBookId.equals(book.mBookId)) {
                        return;
                    }
                }
            }
            books.add(0, book);

            selectedBookLl.setVisibility(View.VISIBLE);
            replenishBottomLl.setVisibility(View.GONE);
            bookNameTv.setText(books.get(0).mBookName);
            String url;
            // An extra cover URL is used as given; without one the cover download URL is built
            // from the book id.
            if (!TextUtils.isEmpty(book.mCoverUrl)) {
                url = book.mCoverUrl;
            } else {
                url = URL.appendURLParam(URL.URL_COVER_DOWNLOAD + book.mBookId);
            }
            // The cache file is named from the MD5 of name plus id, and that path is also stored
            // as the ImageView tag. Callbacks compare their cache key with the tag, so a late
            // response for an earlier book does not overwrite the current cover.
            String filePath = PATH.getCoverDir() + MD5.getMD5(book.mBookName + book.mBookId) + ".jpg";
            coverIv.setTag(R.id.bitmap_str_key, filePath);
            VolleyLoader.getInstance().get(url, filePath,
                    new ImageListener() {
                        @Override
                        public void onErrorResponse(ErrorVolley error) {
                            if (error == null) {
                                return;
                            }
                            // On a failure for the current cover, the default cover bitmap is
                            // shown; failures for older requests are dropped.
                            if (error.mCacheKey.equals(coverIv.getTag(R.id.bitmap_str_key))) {
                                Bitmap b = VolleyLoader.getInstance().get(coverIv.getContext(),
                                        R.drawable.book_cover_default);
                                coverIv.setImageBitmap(b);
                            }

                        }

                        @Override
                        public void onResponse(ImageContainer response, boolean isImmediate) {
                            // Invalid bitmaps are ignored and leave the current image in place.
                            if (BitmapUtil.isInvalid(response.mBitmap)) {
                                return;
                            }
                            if (response.mCacheKey.equals(coverIv.getTag(R.id.bitmap_str_key))) {
                                coverIv.setImageBitmap(response.mBitmap);
                            }
                        }
                    });

            deleteIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearSelectedBook();

                }
            });

            // Goes through the override below, which sets hasCustomBackground so the bar starts
            // swallowing touches.
            setBackgroundColor(APP.getResources().getColor(R.color.book_list_replenish_bg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties every selected book, not just the one shown, and restores the normal bottom bar.
     * Passing null to setBackgroundDrawable also clears hasCustomBackground through the override,
     * so touches pass through again.
     */
    protected void clearSelectedBook() {

        if (books != null) {
            books.clear();
        }
        bookNameTv.setText("");
        replenishBottomLl.setVisibility(View.VISIBLE);
        selectedBookLl.setVisibility(View.GONE);
        setBackgroundDrawable(null);
    }

    private void submitComment(final EditText editText) {
        if (BookListUtils.isNetworkUnavailable()) {
            return;
        }
        if (bookListId == "invalidate") {
            APP.showToast(APP.getString(R.string.booklist_detail_comment_has_delete));
            return;
        }
        // Steps run in this order: a network check, serializing books and setting FLAG_HAS_BOOKS,
        // the empty check, then OR-ing 0x01 in. Because the empty check tests submitFlags, empty
        // text is allowed whenever books are attached.
        String booksParams = "";
        String content = editText.getText().toString().trim();
        // Cleared here so flags from an earlier submit never carry over.
        submitFlags = 0;
        if (books != null && books.size() > 0) {
            booksParams = booksToJson(books);
            submitFlags = FLAG_HAS_BOOKS;
        }
        if (submitFlags == 0 && TextUtils.isEmpty(content)) {
            APP.showToast(APP.getString(R.string.booklist_detail_comment_can_not_empty));
            return;
        }
        submitFlags = submitFlags | 0x01;
        progressDialog.showDialog(APP.getString(R.string.booklist_detail_sumbit), null);

        // Analytics: tg is 1 when there is text and 0 otherwise, and num is the number of attached
        // books.
        HashMap<String,String> map = new HashMap<String,String>();
        if(!TextUtils.isEmpty(content)) {
			map.put("tg", String.valueOf(1));
		} else {
			map.put("tg", String.valueOf(0));
		}
        if(books != null) {
        	map.put("num", String.valueOf(books.size()));
        } else {
        	map.put("num", String.valueOf(0));
        }
        BEvent.event("bookAdd_submit",map);
        
        BookListRequester request = new BookListRequester();
        request.submitReply(bookListId, content, booksParams, parentId, new HttpCallback() {

            @Override
            public void onHttpEvent(int event, Object data) {
                // Event 0 is treated as a failure: dismiss, cancel, toast. Event 5 carries the
                // response string; any other event is ignored and the dialog stays up.
                switch (event) {
                    case 0:
                        progressDialog.dismissDialog();
                        notifyCancel();
                        APP.showToast(APP.getString(R.string.booklist_detail_sumbit_fail));
                        break;
                    case 5:
                        try {
                            Thread.sleep(600);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }

                        progressDialog.dismissDialog();
                        // With no response data the dialog closes, but the listener receives
                        // neither success nor cancel.
                        if (data == null)
                            return;
                        String strData = (String) data;
                        try {
                            JSONObject jsonObject = new JSONObject(strData);
                            int code = jsonObject.getInt("code");
                            // A code of 0 means success. Only a submit from commentEt logs
                            // "cmt_submit"; the outer check against commentEt2 always agrees with
                            // the inner check for the two fields here.
                            if (code == 0) {
                            	if ((editText != commentEt2)) {
                                	if(editText == commentEt) {
                                		HashMap<String,String> map = new HashMap<String,String>();
                                		if (getContext() instanceof ActivityOnline) {
                                			map.put("page", String.valueOf(0));
                                		} else if (getContext() instanceof ActivityComment) {
                                			map.put("page", String.valueOf(1));
                                		} else if (getContext() instanceof ActivityCommentDetail) {
                                			map.put("page", String.valueOf(2));
                                		}
                                		//成功
                                		map.put("isok", String.valueOf(1));
                                		BEvent.event("cmt_submit",map);
                                	}
                                }
                                APP.showToast(APP.getString(R.string.booklist_detail_sumbit_send));
                                // A missing body or id throws JSONException, which is caught
                                // below; the success toast has already been shown, but the
                                // listener is not called.
                                JSONObject body = jsonObject.getJSONObject("body");
                                final String commentId = body.getString("id");
                                // Posted to the view's message queue, so the listener call and the
                                // field and book resets run on the UI thread.
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (submitListener != null) {
                                            // The books are stamped before conversion, so every
                                            // entry in the array sent to the listener carries the
                                            // new comment id and the current nickname.
                                            assignCommentId(commentId);
                                            JSONArray jsonArray = booksToJsonArray(books);
                                            submitListener.onSubmitSuccess(jsonObject, submitFlags, jsonArray);
                                        }
                                        // A submit from the second input also clears the selected
                                        // books; a submit from the main input clears only its
                                        // text, so attached books stay for the next submit.
                                        if (editText == commentEt2) {
                                            editText.setText("");
                                            clearSelectedBook();
                                        } else if (editText == commentEt) {
                                            editText.setText("");
                                        }
                                    }
                                });
                            } else {
                            	//投递评论失败
                            	if ((editText != commentEt2)) {
                                	if(editText == commentEt) {
                                		HashMap<String,String> map = new HashMap<String,String>();
                                		if (getContext() instanceof ActivityOnline) {
                                			map.put("page", String.valueOf(0));
                                		} else if (getContext() instanceof ActivityComment) {
                                			map.put("page", String.valueOf(1));
                                		} else if (getContext() instanceof ActivityCommentDetail) {
                                			map.put("page", String.valueOf(2));
                                		}
                                		//失败
                                		map.put("isok", String.valueOf(0));
                                		BEvent.event("cmt_submit",map);
                                	}
                                }
                                // A non-zero code shows the server's msg as a toast and notifies
                                // onCancel.
                                String msg = jsonObject.getString("msg");
                                APP.showToast(msg);
                                notifyCancel();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });

    }

    /**
     * Every selected book gets the same comment id and the account's current nickname.
     */
    private void assignCommentId(String commentId) {
        for (BeanReplenishBook detail : books) {
            detail.mCommentId = commentId;
            detail.mNickName = Account.getInstance().getNickName();
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        hasCustomBackground = true;
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        // Any drawable, null included, clears the flag, so only setBackgroundColor turns touch
        // swallowing on.
        super.setBackgroundDrawable(d);
        hasCustomBackground = false;
    }

    private void notifyCancel() {
        if (submitListener != null) {
            submitListener.onCancel();
        }
    }

    /**
     * Builds the request payload with book_name and book_author keys, unlike the name and author
     * keys used for the listener. On any exception it returns an empty string, because result is
     * only assigned after the loop finishes.
     */
    private String booksToJson(ArrayList<BeanReplenishBook> details) {
        String result = "";
        try {
            JSONArray books = new JSONArray();
            for (BeanReplenishBook detail : details) {
                JSONObject book = new JSONObject();
                book.put(KEY_BOOK_ID, detail.mBookId);
                book.put("book_name", detail.mBookName);
                book.put("book_author", detail.mAuthor);
                books.put(book);
            }
            result = books.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On any exception the method returns null, so the listener can receive a null array.
     */
    private JSONArray booksToJsonArray(ArrayList<BeanReplenishBook> details) {
        JSONArray array = null;
        try {
            array = new JSONArray();
            for (BeanReplenishBook detail : details) {
                JSONObject book = new JSONObject();
                book.put(KEY_BOOK_ID, detail.mBookId);
                book.put(KEY_NAME, detail.mBookName);
                book.put(KEY_AUTHOR, detail.mAuthor);
                book.put(KEY_CMNT_ID, detail.mCommentId);
                book.put(KEY_NICK_NAME, detail.mNickName);
                array.put(book);
            }
        } catch (Exception e) {
            e.printStackTrace();
            array = null;
        }
        return array;
    }

    /**
     * Returns the main input's text untrimmed; the second input is never read here.
     */
    public String getCommentText() {
        return commentEt.getText().toString();
    }

    /**
     * onSubmitSuccess gets the whole response object, submitFlags and the books array; onCancel
     * fires on a failure event or a non-zero response code.
     */
    public interface SubmitListener {
        void onSubmitSuccess(JSONObject jsonObject, int flags, JSONArray jsonArray);

        void onCancel();
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setISumbitListener(SubmitListener iSumbitListener) {
        this.submitListener = iSumbitListener;
    }

    /**
     * The cast needs commentEt's parent to be a LinearLayout. GONE gives a 15 dp left margin and
     * VISIBLE gives 10 dp; INVISIBLE leaves the margin unchanged.
     */
    public void setReplenishVisibility(int visibility) {
        addBookTv.setVisibility(visibility);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) commentEt.getLayoutParams();
        if (visibility == GONE) {
            params.leftMargin = Util.dipToPixelRounded(getContext(), 15);
        } else if (visibility == VISIBLE) {
            params.leftMargin = Util.dipToPixelRounded(getContext(), 10);
        }
        commentEt.setLayoutParams(params);
    }

    public void setEditHit(String hit) {
        commentEt.setHint(hit);
    }

    public void setEtvText(String text) {
        commentEt.setText(text);
    }

    /**
     * The custom keyboard view is first pointed at the target input and its height refreshed. The
     * input is then made focusable in touch mode so requestFocus can succeed, and the input method
     * is asked to show for it.
     */
    public void showSoftKeyboard(EditText editView) {
        if (softKeyboard != null) {
            softKeyboard.setEditText(editView);
            softKeyboard.refreshKeyboardHeight();
        }
        editView.setFocusableInTouchMode(true);
        editView.requestFocus();
        InputMethodManager m = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        m.showSoftInput(editView, 0);
    }

    public void setSoftKeyboardMultiWindow(boolean multiWindow) {
        if (softKeyboard != null) {
            softKeyboard.onMultiWindowChanged(multiWindow);
        }
    }

    public void hideSoftKeyboard() {
        if (softKeyboard != null) {
            softKeyboard.showSoftKeyboard();
        }
    }

    public void restoreSoftKeyboard() {
        if (softKeyboard != null) {
            softKeyboard.hideSoftKeyboard();
        }
    }

    /**
     * Shared handler for the add-book and submit buttons, told apart by view identity.
     */
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == addBookTv) {
                // At 5 or more selected books, the picker is not opened.
                if (books != null && books.size() >= 5) {
                    APP.showToast(APP.getString(R.string.booklist_detail_most_5_books));
                    return;
                }
                Intent intent = new Intent(activity, ActivityBookListAddBook.class);
                int Id = 0;
                // A null or non-numeric book list id leaves 0 in the extra, because the parse
                // failure is swallowed.
                try {
                    Id = Integer.parseInt(bookListId);
                } catch (Exception e) {

                }
                intent.putExtra("BOOK_LIST_ID", Id);
                intent.putExtra("FROM_SOURCE", 1);
                intent.putExtra("BOOK_LIST_NAME", bookListName);
                // When a fragment is set, it starts the picker so that it receives the
                // REQUEST_ADD_BOOK result; otherwise the activity does.
                if (fragment == null) {
                    activity.startActivityForResult(intent, REQUEST_ADD_BOOK);
                } else {
                    fragment.startActivityForResult(intent, REQUEST_ADD_BOOK);
                }
                Util.overridePendingTransition(activity, R.anim.push_left_in,
                        R.anim.push_left_out);
            } else if (v == submitBt) {
                submitComment(commentEt);
            } else if (v == submitBt2) {
                submitComment(commentEt2);
            }
        }
    };

}
