/*
 * Shows a book list's details and books to the list's owner, and lets the owner edit the list's
 * name and description, each book's introduction, whether others may add books, and whether the
 * list is public. Detail data arrives through requestCallback; parseDetailData turns it into bean,
 * and refreshDetailUi pushes bean into the header views and a new list adapter on the UI thread.
 * Edits go through a WindowBookListEdit shown by mControl; submitBookListInfo sends only the
 * changed fields, and on success saveBookListInfo writes them back into bean and the views. Popup
 * toggles change bean before their request and restore the old value if the request fails. The
 * static flags and visibilityToggleCount decide in finish which result code the caller receives.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Entrance.BookListCommentNavigator;
import com.torbedor.iReader.Entrance.BookListNavigator;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.guide.GuideManager;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.base.ViewInflater;
import com.torbedor.iReader.ui.view.widget.titlebar.ImageMenu;
import com.torbedor.iReader.ui.window.WindowBookListEdit;
import com.torbedor.iReader.ui.window.WindowUtil;
import com.torbedor.net.HttpCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.trends.AudioPlayEntryUtils;

/**
 * 书单显示及编辑界面
 */
public class ActivityDetailEdit extends AbsActivityDetail {

    public static final String EDIT_DETAIL_SHOW_KEY = "editDetailShow";

    public enum Status {
        STATUS_EDIT, STATUS_NORMAR
    }

    /**
     * Within this class only switchToNormalStatus assigns this field, and always to STATUS_NORMAR;
     * getStatus exposes it to other code.
     */
    public Status status = Status.STATUS_NORMAR;

    private EditText nameEdit, introduceEdit;

    private TextView addBookView;

    protected TextView collectNumView;

    private View headView;

    private ImageMenu visibilityMenu;

    private ImageView switchIcon;

    private GuideManager guideView;

    private LinearLayout commentLayout;

    private static final int minPopupWidth = Util.dipToPixelRounded(APP.getAppContext(), 100);

    /**
     * Static, so every instance shares it and it outlives this activity. It is set whenever a
     * name, description, visibility, add-permission or added-book change succeeds here, and this
     * class never resets it.
     */
    public static boolean dataChanged = false;

    /**
     * Static like dataChanged, but reset to false in onCreate. Only a return from the add-book
     * screen sets it, and finish then reports result 4359 in place of any share result.
     */
    public static boolean resultChanged = false;

    private String bookListName;

    private PlayTrendsView playTrendsView;
    /**
     * 发生可见性改变的次数
     */
    private int visibilityToggleCount = 0;

    /**
     * Receives the detail request's events. It acts only on event 5 with non-null data: it parses
     * the body into bean and then schedules the UI refresh. Any other event leaves the screen as
     * it was.
     */
    private HttpCallback requestCallback = new HttpCallback() {
        @Override
        public void onHttpEvent(int event, Object data) {
            switch (event) {
            case 5:
                if (data != null) {
                    parseDetailData((String) data);
                    refreshDetailUi();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Blocks a second submitBookListInfo while an update is in flight. It is set before the
     * request is sent and cleared inside the callback when event 5 or event 0 is handled.
     */
    private boolean updating = false;

    @Override
    public boolean handleMessage(Message msg) {
        return super.handleMessage(msg);
    }

    /**
     * 显示书单中书籍简介的编辑界面
     * 
     */

    public void showIntroduceEditor(final BeanDetailBook book) {
        // Gestures stay disabled while the window is up; closeEditWindow or hideEditWindowOnUi
        // turns them back on.
        setGuestureEnable(false);
        final WindowBookListEdit windowBookListEdit = new WindowBookListEdit(this);
        windowBookListEdit.setIntruduce(book.mBookIntruduce);
        // Type 2 marks the window as the per-book introduction editor. The complete listener
        // checks the type again, so the same window class can also serve the list-name editor,
        // which uses type 1.
        windowBookListEdit.setCurrentType(2);
        windowBookListEdit.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {

            @Override
            public void onClickComplete(WindowBookListEdit.Content content) {
                if (windowBookListEdit.getCurrentType() == 2) {
                    // For each list entry whose id equals the edited book's id, the edited book
                    // object itself is marked checked and its temp text is replaced by the new
                    // description. The loop only decides whether such a match exists.
                    for (AbsBeanDetail b : bean.mDetailBookList) {
                        if (book.mBookId.equals(b.mBookId)) {
                            book.temp.checked = true;
                            book.temp.text = content.description;
                        }
                    }

                    // The list's current name and description are passed unchanged, so
                    // submitBookListInfo sends null for both, along with bean, which now holds the
                    // marked book.
                    submitBookListInfo(bean.mBeanUpdate.mName, bean.mBeanUpdate.mDescription);
                }
            }

            @Override
            public void onClickCancel() {
                closeEditWindow();
            }
        });

        // The window uses the same id as the list-name editor, so closeEditWindow,
        // hideEditWindowOnUi and the back key all handle both editors alike.
        mControl.show(WindowUtil.ID_WINDOW_BOOKLIST_NAME_EDIT, windowBookListEdit);
    }

    /**
     * 关闭书单书籍编辑框
     * 
     */
    private void closeEditWindow() {
        // Counterpart of the setGuestureEnable(false) call made when either editor opens.
        setGuestureEnable(true);
        mControl.dissmiss(WindowUtil.ID_WINDOW_BOOKLIST_NAME_EDIT);
    }

    /**
     * 刷新书籍列表
     * 
     */
    public void refreshList() {
        // Does nothing until refreshDetailUi has created an adapter.
        if (bookListAdapter != null) {
            bookListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Left empty and without a call to super, so an intent delivered to the running activity is
     * ignored and the ids read in onCreate stay in use.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    }

    /**
     * The enabled state uses the accent text color and the add-book selector background. The
     * disabled state uses the disable color and the booklist_add_book_unalbe drawable and turns
     * clicks off.
     */
    private void setAddBookEnabled(boolean isEnable) {
        if (isEnable) {
            addBookView.setEnabled(true);
            addBookView.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_accent));
            addBookView
                    .setBackgroundResource(R.drawable.booklist_add_book_selector);
        } else {
            addBookView.setEnabled(false);
            addBookView.setTextColor(APP.getResources().getColor(
                    R.color.color_dark_text_disable));
            addBookView.setBackgroundResource(R.drawable.booklist_add_book_unalbe);
        }
    }

    /**
     * 切换到正常状态
     * 
     */
    public void switchToNormalStatus() {
        // Returns the header to display mode: the read-only text views are shown, the edit fields
        // hidden, add-book enabled, the public menu matched to bean, the title reset and the list
        // redrawn.
        status = Status.STATUS_NORMAR;
        setAddBookEnabled(true);
        bookNameTv.setVisibility(View.VISIBLE);
        nameEdit.setVisibility(View.GONE);
        descriptionTv.setVisibility(View.VISIBLE);
        introduceEdit.setVisibility(View.GONE);
        refreshPublicMenuVisibility();
        mToolbar.setTitle(APP
                .getString(R.string.booklist_detail_edit));
        refreshList();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reset on each creation because the flag is static and could still hold a value from an
        // earlier instance. dataChanged is not reset here.
        resultChanged = false;
        Intent intent = getIntent();
        // Both extras are read before super.onCreate runs, so they are already set while the base
        // class does its creation work. bookListName is needed later to open the replenish-more
        // screen.
        bookListId = intent.getStringExtra("bookListId");
        bookListName = intent.getStringExtra("bookListName");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setNoNetListener() {
        // The base listeners are set first. Then every tappable header view gets the shared
        // clickListener.
        super.setNoNetListener();
        commentLayout.setOnClickListener(clickListener);
        bookNameTv.setOnClickListener(clickListener);
        descriptionTv.setOnClickListener(clickListener);
        rightContentTv.setOnClickListener(clickListener);
        switchIcon.setOnClickListener(clickListener);
        addBookView.setOnClickListener(clickListener);
        // Caps input length: 15 characters for the name field and 1000 for the description view.
        Util.limitInputLength(nameEdit, 15);
        Util.limitInputLength(descriptionTv, 1000);
        // While a finger is down on the introduction field, the parent is told not to intercept
        // touches, so the field can scroll its own text inside the scrolling list. The lock is
        // released on ACTION_UP. Returning false keeps normal EditText handling.
        introduceEdit.setOnTouchListener(new View.OnTouchListener() {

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

        // Hides the soft keyboard whenever the list stops scrolling, so a focused edit field does
        // not keep the keyboard over the list.
        listView.setIOnScrollIdleListener(new ViewLoadMore.OnScrollIdleListener() {
            @Override
            public void onScrollIdle() {
                UiUtil.hideVirtualKeyboard(APP.getAppContext(),
                           listView);
            }
        });
    }

    @Override
    protected void findViews() {
        super.findViews();
        // The header is inflated from the application context with no parent. Every header view is
        // then looked up inside it, not in the activity layout.
        headView = View.inflate(APP.getAppContext(),
                R.layout.booklist_detail_edit_head, null);
        collectNumView = (TextView) headView.findViewById(R.id.booklist_collect_num_tv);
        commentLayout = (LinearLayout) headView.findViewById(R.id.ll_comment);
        commentCountTv = (TextView) headView.findViewById(R.id.booklist_comment_num_tv);
        likeCountTv = (TextView) headView.findViewById(R.id.booklist_like_num_tv);
        tagTv = (TextView) headView.findViewById(R.id.booklist_tag_tv);
        userNameTv = (TextView) headView.findViewById(R.id.booklist_username_tv);
        authorTv = (TextView) headView.findViewById(R.id.booklist_user_level_tv);
        bookNameTv = (TextView) headView.findViewById(R.id.booklist_name_tv);
        descriptionTv = (TextView) headView.findViewById(R.id.booklist_intruduce_tv);
        typeTv = (TextView) headView.findViewById(R.id.ask_booklist_tv);
        createTimeTv = (TextView) headView.findViewById(R.id.booklist_time_tv);
        addBookView = (TextView) headView.findViewById(R.id.add_book);
        switchIcon = (ImageView) headView.findViewById(R.id.booklist_switch_iv);

        nameEdit = (EditText) headView.findViewById(R.id.booklist_name_etv);
        introduceEdit = (EditText) headView.findViewById(R.id.booklist_intruduce_etv);
        // The header is attached and the closed icon set before any data arrives. The adapter is
        // cleared to null here and replaced in refreshDetailUi once the details load.
        listView.addHeaderView(headView);
        setReplenishIcon(R.drawable.booklist_replenish_close);
        listView.setAdapter(null);
    }

    private void setReplenishIcon(int drawableId) {
        // The bitmap is fetched from VolleyLoader by resource id and sized to a 20dp square; at
        // density 3, for example, the bounds become 0,0,60,60. setCompoundDrawables draws using
        // the bounds set here, and the top slot puts the icon above the three-space text.
        Bitmap bitmap = VolleyLoader.getInstance().get(APP.getAppContext(),
                drawableId);
        BitmapDrawable topDrawable = new BitmapDrawable(bitmap);
        int size = Util.dipToPixelRounded(getApplicationContext(), 20);
        topDrawable.setBounds(0, 0, size, size);
        rightContentTv.setGravity(Gravity.CENTER_VERTICAL);
        rightContentTv.setText("   ");
        rightContentTv.setCompoundDrawables(null, topDrawable, null, null); // 设置上面的图片
    }

    /**
     * 解析书单详情
     */
    private void parseDetailData(String data) {
        // bean is cleared first, so a non-empty msg or a JSON error before the body is parsed
        // leaves it null, and refreshDetailUi then shows noNetView. An error after bean is
        // assigned leaves whatever parts were already filled.
        bean = null;
        try {
            JSONObject jsonObject = new JSONObject(data);
            String msg = jsonObject.getString("msg");
            // An empty msg marks success. Any other text skips parsing entirely.
            if ("".equalsIgnoreCase(msg)) {
                jsonObject = jsonObject.getJSONObject("body");
                bean = BookListDetailParser.parseBookListDetail(jsonObject);
                if (bean != null) {
                    // totalCount comes from the list's own total, not from the number of books in
                    // this response.
                    totalCount = bean.mBeanUpdate.mTotalBookCount;
                    JSONArray jsonArrayBooks = jsonObject.getJSONArray("books");
                    bean.mDetailBookList = BookListDetailParser
                            .parseBookList(jsonArrayBooks);
                    // The nested addition_books object supplies both the replenish total (0 when
                    // missing, through optInt) and its own addition_books array of added books.
                    jsonObject = jsonObject.getJSONObject("addition_books");
                    bean.mBeanUpdate.mTotalRepNum = jsonObject.optInt("total");
                    JSONArray jsonArrayAddBooks = jsonObject.getJSONArray("addition_books");
                    bean.mReplenishBookList = BookListDetailParser
                            .parseReplenishBooks(jsonArrayAddBooks);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 刷新书单详情界面
     */
    private void refreshDetailUi() {
        // All view work is posted with runOnUiThread, so this method can be called directly from
        // the HTTP callback.
        runOnUiThread(new Runnable() {

            @SuppressLint("")
            @Override
            public void run() {
                if (bean == null) {
                    noNetView.setVisibility(View.VISIBLE);
                } else {
                    noNetView.setVisibility(View.GONE);
                    // Type 2 shows the typeTv label and type 1 hides it. Any other type leaves the
                    // label's visibility as it was.
                    if (2 == bean.mType) {
                        typeTv.setVisibility(View.VISIBLE);
                    } else if (1 == bean.mType) {
                        typeTv.setVisibility(View.GONE);
                    }
                    // pageIndex advances once for each refresh that has a bean, counting this
                    // first page.
                    pageIndex += 1;
                    // A new adapter is built from the parsed books on every such refresh. An empty
                    // or missing book list only reports a loaded count of 0 and keeps whatever
                    // adapter was set before.
                    if (bean.mDetailBookList != null
                            && bean.mDetailBookList.size() > 0) {
                        onLoadedCount(bean.mDetailBookList.size());
                        listView.setVisibility(View.VISIBLE);
                        bookListAdapter = new BookListDetailAdapter(null,
                                bean.mDetailBookList, ActivityDetailEdit.this, true,
                                bookListId);
                        bookListAdapter.setListType(bean.mType);
                        listView.setILoadMoreListener(loadMoreListener);
                        listView.setAdapter(bookListAdapter);

                        bookListAdapter.notifyDataSetChanged();
                    } else {
                        onLoadedCount(0);
                    }

                    // mCreateTime is turned into a string before BookListUtils formats it.
                    String date = BookListUtils.formatDate(bean.mCreateTime + "");
                    createTimeTv.setText(date);
                    tagTv.setText(APP.getString(
                            R.string.booklist_detail_tag) + bean.mTag);
                    // The counts are concatenated into strings because setText with an int would
                    // be read as a resource id.
                    collectNumView.setText(bean.mFavNum + "");
                    commentCountTv.setText(bean.mCommentNum + "");
                    likeCountTv.setText(bean.mLikeNum + "");
                    bookNameTv.setText(bean.mBeanUpdate.mName);
                    String des = bean.mBeanUpdate.mDescription;
                    setDescriptionText(des);
                    // The add-permission icon follows mCanAdd: only "yes", ignoring case, counts
                    // as open.
                    if ("yes".equalsIgnoreCase(bean.mBeanUpdate.mCanAdd)) {
                        setReplenishIcon(R.drawable.booklist_replenish_open);
                    } else {
                        setReplenishIcon(R.drawable.booklist_replenish_close);
                    }
                    // Only "public", ignoring case, shows the visibility menu item and the visible
                    // switch icon. Any other value, including null, hides the menu item and shows
                    // the invisible icon.
                    if ("public".equalsIgnoreCase(bean.mBeanUpdate.mIsPublic)) {
                        if (visibilityMenu != null
                                && visibilityMenu.getMenuView() != null) {
                            visibilityMenu.getMenuView().setVisibility(View.VISIBLE);
                        }
                        switchIcon.setImageResource(R.drawable.booklist_switch_icon_visible);
                    } else {
                        if (visibilityMenu != null
                                && visibilityMenu.getMenuView() != null) {
                            visibilityMenu.getMenuView().setVisibility(View.GONE);
                        }
                        switchIcon.setImageResource(R.drawable.booklist_switch_icon_invisible);
                    }

                }
            }
        });
    }

    private void setDescriptionText(String desc) {
        // An empty or null description shows the add-description prompt in the accent color
        // instead of blank text.
        if (TextUtils.isEmpty(desc)) {
            descriptionTv.setText(APP.getString(
                    R.string.booklist_detail_add_description));
            descriptionTv.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_accent));
        } else {
            descriptionTv.setText(desc);
            descriptionTv.setTextColor(APP.getResources().getColor(
                    R.color.color_common_text_primary));
        }
        // The line count is known only after layout, so a one-shot global layout listener trims
        // the text. It removes itself first. Then, if there are more than three lines, it keeps
        // the text up to one character before the end of the third line and appends "...". For
        // example, if the third line ends at index 120, characters 0 to 118 are kept.
        ViewTreeObserver vto = descriptionTv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = descriptionTv.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
                if (descriptionTv.getLineCount() > 3) {
                    int lineEndIndex = descriptionTv.getLayout().getLineEnd(2);
                    String text = descriptionTv.getText().subSequence(0, lineEndIndex - 1)
                            + "...";
                    descriptionTv.setText(text);
                }
            }
        });
    }

    /**
     * Repeats the menu part of the public check in refreshDetailUi. Before bean is loaded it does
     * nothing.
     */
    private void refreshPublicMenuVisibility() {
        if (bean != null) {
            if ("public".equalsIgnoreCase(bean.mBeanUpdate.mIsPublic)) {
                if (visibilityMenu != null && visibilityMenu.getMenuView() != null) {
                    visibilityMenu.getMenuView().setVisibility(View.VISIBLE);
                }
            } else {
                if (visibilityMenu != null && visibilityMenu.getMenuView() != null) {
                    visibilityMenu.getMenuView().setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here, either closing the edit window or finishing. Other keys go
        // to the base class.
        boolean result = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            handleBackPress();
            break;
        default:
            result = super.onKeyDown(keyCode, event);
            break;
        }
        return result;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    protected void initData() {
        setContentView(R.layout.booklist_detail_edit);
    }

    @Override
    protected void loadDetail() {
        // The requester is created once and reused by later reloads such as the no-network retry.
        // The second argument is the same "true" string that getBookListId returns.
        if (bookListRequester == null)
            bookListRequester = new BookListRequester();
        bookListRequester.getBookListDetail(bookListId, "true", requestCallback);
    }

    @Override
    protected void onViewClick(View v) {
        // Opening the replenish-more screen needs the loaded bean and both intent extras. If any
        // of them is missing, a network-error toast is shown instead.
        if (v == loadMoreLayout) {
            if (bean != null && !TextUtils.isEmpty(bookListId)
                    && !TextUtils.isEmpty(bookListName)) {
                BookListNavigator.openBookListReplenishMore(APP.getCurrActivity(),
                        bean.mBeanUpdate.mTotalRepNum, bookListId, bookListName,
                        bean.mBeanUpdate.mCanAdd);
            } else {
                APP.showToast(R.string.tip_net_error);
            }
        } else if (v == bookNameTv || v == descriptionTv) {
            // Tapping either the name or the description opens the same combined
            // name-and-description editor.
            showNameEditWindow();
        } else if (v == commentLayout) {
            if (bean != null && !TextUtils.isEmpty(bookListId)) {
                BookListCommentNavigator.openBookListComments(this, bookListId,
                        bean.mBeanUpdate.mName, bean.mBeanUpdate.mCanAdd);
            } else {
                APP.showToast(R.string.tip_net_error);
            }
        } else if (v == noNetView) {
            // The detail is reloaded only when DeviceInfor reports a network type other than -1.
            // Otherwise a no-network toast is shown.
            if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
            } else {
                loadDetail();
            }
        } else if (v == switchIcon) {
            // The switch icon's popup offers the self-only and for-all choices; the replenish
            // view's popup offers close and open. Inside the popup, the anchor view it was given
            // decides which field changes.
            showSwitchPopup(switchIcon, APP.getString(
                    R.string.booklist_detail_for_self), APP.getString(
                    R.string.booklist_detail_for_all));
        } else if (v == rightContentTv) {
            showSwitchPopup(rightContentTv, APP.getString(
                    R.string.booklist_detail_close), APP.getString(
                    R.string.booklist_detail_open));
        } else if (v == addBookView) {
            // 4358 is the request code that onActivityResult checks before reloading the list; 2
            // is passed through to openAddBook.
            openAddBook(2, 4358);
        }
    }

    private void showNameEditWindow() {
        // Nothing opens until bean is loaded. The window is prefilled with the name as displayed
        // and with the stored description, a null description becoming an empty string.
        if (bean != null) {
            setGuestureEnable(false);
            final WindowBookListEdit windowBookListEdit = new WindowBookListEdit(this);
            windowBookListEdit.setCurrentType(1);
            if (bookNameTv.getText() != null) {
                String text = bookNameTv.getText().toString();
                windowBookListEdit.setBookListName(text);
            }
            String content = bean.mBeanUpdate.mDescription;
            if (TextUtils.isEmpty(content)) {
                windowBookListEdit.setIntruduce("");
            } else {
                windowBookListEdit.setIntruduce(content);
            }

            windowBookListEdit.setIBookListClickListener(new WindowBookListEdit.IBookListClickListener() {

                @Override
                public void onClickComplete(WindowBookListEdit.Content content) {
                    if (windowBookListEdit.getCurrentType() == 1) {
                        WindowBookListEdit.BookListContent c = (WindowBookListEdit.BookListContent) content;
                        // A name that is empty after trimming is rejected with a toast and the
                        // window stays open. The description may be empty.
                        if (TextUtils.isEmpty(c.name.trim())) {
                            APP.showToast(APP.getString(
                                    R.string.booklist_detail_name_is_empty));
                        } else {
                            submitBookListInfo(c.name, c.description);
                        }
                    }
                }

                @Override
                public void onClickCancel() {
                    closeEditWindow();
                }
            });

            mControl.show(WindowUtil.ID_WINDOW_BOOKLIST_NAME_EDIT, windowBookListEdit);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return with request code 4358 counts as a change, whatever the result code. Both
        // flags are set, the detail is reloaded and the toolbar is rebuilt.
        if (requestCode == 4358) {
            dataChanged = true;
            resultChanged = true;
            reload();
            initToolbar();
        }
    }

    private void submitBookListInfo(final String bookListName, final String description) {
        // Three guards run before anything is sent: an update already in flight, no network, and
        // no loaded bean. Only the last one shows a toast.
        if (updating) {
            return;
        }
        if (BookListUtils.isNetworkUnavailable()) {
            return;
        }
        if (bean == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        updating = true;

        BookListRequester Request = new BookListRequester();
        String bName = null;
        String bDesc = null;
        // Only fields that differ from bean are sent; an unchanged field goes as null. For
        // example, renaming while keeping the description sends the new name and a null
        // description.
        if (!bean.mBeanUpdate.mName.equals(bookListName))
            bName = bookListName;
        if (!bean.mBeanUpdate.mDescription.equals(description))
            bDesc = description;

        Request.updateBookList(bName, bDesc, bean, new HttpCallback() {
            @Override
            public void onHttpEvent(int event, Object data) {
                switch (event) {
                case 5:
                    try {
                        if (data != null) {
                            final String str = (String) data;
                            JSONObject jsonObject = new JSONObject(str);
                            final int code = jsonObject.getInt("code");
                            // A non-zero code means the update was rejected. updating is cleared
                            // at once, and the message goes to the edit window's prompt fields for
                            // the filter codes or to a toast for any other code.
                            if (code != 0) {
                                final String msg = jsonObject.getString("msg");
                                updating = false;
                                final WindowBookListEdit window = (WindowBookListEdit) mControl
                                        .getWindow(WindowUtil.ID_WINDOW_BOOKLIST_NAME_EDIT);
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // MESSAGE_31213 fills the title prompt, MESSAGE_31214 and
                                        // MESSAGE_31216 fill the content prompt, and MESSAGE_31215
                                        // fills both with the same message.
                                        if (code == BookListUtils.MESSAGE_31213) {
                                            window.getTitlefilterPromptTv().setVisibility(
                                                    View.VISIBLE);
                                            window.getTitlefilterPromptTv().setText(msg);
                                        } else if (code == BookListUtils.MESSAGE_31214) {
                                            window.getContentfilterPromptTv()
                                                    .setVisibility(View.VISIBLE);
                                            window.getContentfilterPromptTv().setText(msg);
                                        } else if (code == BookListUtils.MESSAGE_31215) {
                                            window.getContentfilterPromptTv()
                                                    .setVisibility(View.VISIBLE);
                                            window.getTitlefilterPromptTv().setVisibility(
                                                    View.VISIBLE);
                                            window.getContentfilterPromptTv().setText(msg);
                                            window.getTitlefilterPromptTv().setText(msg);
                                        } else if (code == BookListUtils.MESSAGE_31216) {
                                            window.getContentfilterPromptTv()
                                                    .setVisibility(View.VISIBLE);
                                            window.getContentfilterPromptTv().setText(msg);
                                        } else {
                                            APP.showToast(msg);
                                        }
                                    }
                                });
                                // 保留编辑窗口以显示过滤提示
                                return;
                            } else {
                                // On code 0 the local copy and the views are updated on the UI
                                // thread, and updating is cleared there afterward.
                                runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        saveBookListInfo(bookListName, description);
                                        updating = false;
                                    }
                                });
                            }
                        } else {
                            updating = false;
                            APP.showToast(APP.getString(
                                    R.string.booklist_detail_update_fail));
                        }
                    } catch (Exception e) {
                        // A parse or cast failure closes the window, clears updating and shows the
                        // update-failed toast.
                        hideEditWindowOnUi();
                        updating = false;
                        APP.showToast(APP.getString(
                                R.string.booklist_detail_update_fail));
                    }
                    break;
                // Event 0 is handled as a failed update.
                case 0:
                    updating = false;
                    APP.showToast(APP.getString(
                            R.string.booklist_detail_update_fail));
                    break;
                }
                // Reached for every event except the rejection path, which returns early. Success,
                // failure and unhandled events all close the editor here.
                hideEditWindowOnUi();
            }
        });

    }

    /**
     * The adapter is put into update mode while switchToNormalStatus redraws the list. A runnable
     * posted to getHandler() turns the mode off later, so it covers only this redraw.
     */
    private void saveBookListInfo(final String bookListName, final String description) {
        dataChanged = true;
        setAdapterUpdateState(true);
        switchToNormalStatus();
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                setAdapterUpdateState(false);
            }
        });
        // bean takes both submitted values, including a field that was sent as null because it had
        // not changed.
        bean.mBeanUpdate.mName = bookListName;
        bean.mBeanUpdate.mDescription = description;
        bookNameTv.setText(bookListName);
        setDescriptionText(description);
        APP.showToast(APP.getString(
                R.string.booklist_detail_update_sucess));
    }

    private void handleBackPress() {
        // Both the back key and the toolbar navigation button land here. An open editor is closed
        // first, so only the next press leaves the screen.
        if (mControl != null && mControl.isShowing(WindowUtil.ID_WINDOW_BOOKLIST_NAME_EDIT)) {
            hideEditWindowOnUi();
        } else {
            finish();
        }
    }

    private void hideEditWindowOnUi() {
        // Dismissal is posted with runOnUiThread so HTTP callbacks can call this directly. It also
        // turns gestures back on.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                setGuestureEnable(true);
                mControl.dissmiss(WindowUtil.ID_WINDOW_BOOKLIST_NAME_EDIT);
            }
        });
    }

    /**
     * Does nothing before an adapter exists.
     */
    private void setAdapterUpdateState(boolean isUpdate) {
        if (bookListAdapter != null) {
            bookListAdapter.setUpdateData(isUpdate);
        }
    }

    private void showSwitchPopup(final View view, final String closeText,
            final String openText) {
        // The popup width is the wider label at 12sp plus 15dp padding on each side, but never
        // less than 100dp. At density 3, labels of 40px and 60px give max(60+90, 300) = 300px; a
        // 250px label gives 340px.
        Paint paint = new Paint();
        paint.setTextSize(Util.sp2px(APP.getAppContext(), 12.0F));
        float closeWidth = paint.measureText(closeText);
        float openWidth = paint.measureText(openText);
        float width = Math.max(closeWidth, openWidth);
        width = Math.max(Util.dipToPixel(APP.getAppContext(), 15.0F) * 2 + width,
                Util.dipToPixel(APP.getAppContext(), 100.0F));
        // A negative offset equal to the anchor's measured height pulls the popup up, so its top
        // lines up with the anchor's top instead of its bottom.
        int offsetY = -view.getMeasuredHeight();
        int layoutId = R.layout.booklist_detail_pop_switch;
        // The night layout is chosen from the reader's general config at the moment the popup
        // opens.
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            layoutId = R.layout.booklist_detail_pop_switch_night;
        }
        final BookListSwitchPopup pop = new BookListSwitchPopup(ViewInflater.inflate(
                IreaderApplication.getInstance(), layoutId), (int) width,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        pop.setCloseText(closeText);
        pop.setOpenText(openText);
        pop.setOnItemClickListener(new BookListSwitchPopup.OnViewClickListener() {
            @Override
            public void onViewClick(View v) {
                // The popup is dismissed before any action. With no network, the tap does nothing
                // further.
                pop.dismiss();
                if (v == pop.getOpenTextView()) {
                    // 开启
                    boolean b = BookListUtils.isNetworkUnavailable();
                    if (b == true) {
                        return;
                    }
                    if (view == rightContentTv) {
                        if (bean == null) {
                            APP.showToast(R.string.tip_net_error);
                        } else {
                            // Open on the replenish view is skipped when mCanAdd is already "yes".
                            // The new value is written into bean before the request, so the
                            // request receives a bean that already holds it, and the old value is
                            // kept in canAdd for rollback.
                            if (!"yes".equalsIgnoreCase(bean.mBeanUpdate.mCanAdd)) {
                                final String canAdd = bean.mBeanUpdate.mCanAdd;
                                bean.mBeanUpdate.mCanAdd = "yes";
                                BookListRequester request = new BookListRequester();
                                request.updateBookListInfo(bean, new HttpCallback() {
                                    @Override
                                    public void onHttpEvent(int event, Object data) {
                                        switch (event) {
                                        case 5:
                                            try {
                                                if (data != null) {
                                                    final String str = (String) data;
                                                    JSONObject jsonObject = new JSONObject(
                                                            str);
                                                    String msg = jsonObject
                                                            .getString("msg");
                                                    // Success is an empty msg, and only then does the
                                                    // icon change. A non-empty msg rolls back without a
                                                    // toast, while null data, a JSON error or event 0
                                                    // roll back with the update-failed toast.
                                                    if ("".equalsIgnoreCase(msg)) {
                                                        dataChanged = true;
                                                        APP.showToast(APP.getString(
                                                                R.string.booklist_detail_name_can_add));
                                                        runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                setReplenishIcon(R.drawable.booklist_replenish_open);
                                                            }
                                                        });
                                                    } else {
                                                        bean.mBeanUpdate.mCanAdd = canAdd;
                                                    }
                                                } else {
                                                    bean.mBeanUpdate.mCanAdd = canAdd;
                                                    APP.showToast(APP.getString(
                                                            R.string.booklist_detail_update_fail));
                                                }
                                            } catch (Exception e) {
                                                bean.mBeanUpdate.mCanAdd = canAdd;
                                                APP.showToast(APP.getString(
                                                        R.string.booklist_detail_update_fail));
                                            }
                                            break;
                                        case 0:
                                            bean.mBeanUpdate.mCanAdd = canAdd;
                                            APP.showToast(APP.getString(
                                                    R.string.booklist_detail_update_fail));
                                            break;
                                        }
                                    }
                                });
                            }
                        }
                    } else if (view == switchIcon) {
                        if (bean == null) {
                            APP.showToast(R.string.tip_net_error);
                        } else {
                            // Open on the switch icon makes the list "public", using the same
                            // write-first, roll-back-on-failure pattern as the mCanAdd change.
                            if (!"public".equalsIgnoreCase(bean.mBeanUpdate.mIsPublic)) {
                                final String isPublic = bean.mBeanUpdate.mIsPublic;
                                bean.mBeanUpdate.mIsPublic = "public";
                                BookListRequester request = new BookListRequester();
                                request.updateBookListInfo(bean, new HttpCallback() {
                                    @Override
                                    public void onHttpEvent(int event, Object data) {
                                        switch (event) {
                                        case 5:
                                            try {
                                                if (data != null) {
                                                    final String str = (String) data;
                                                    JSONObject jsonObject = new JSONObject(
                                                            str);
                                                    String msg = jsonObject
                                                            .getString("msg");
                                                    if ("".equalsIgnoreCase(msg)) {
                                                        dataChanged = true;
                                                        // Only a confirmed visibility change counts toward
                                                        // visibilityToggleCount, which finish reads.
                                                        visibilityToggleCount++;
                                                        APP.showToast(APP.getString(
                                                                R.string.booklist_detail_name_all_see));
                                                        runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                if (visibilityMenu != null
                                                                        && visibilityMenu
                                                                                .getMenuView() != null) {
                                                                    visibilityMenu
                                                                            .getMenuView()
                                                                            .setVisibility(
                                                                                    View.VISIBLE);
                                                                }
                                                                switchIcon.setImageResource(R.drawable.booklist_switch_icon_visible);
                                                            }
                                                        });
                                                    } else {
                                                        bean.mBeanUpdate.mIsPublic = isPublic;
                                                    }
                                                } else {
                                                    bean.mBeanUpdate.mIsPublic = isPublic;
                                                    APP.showToast(APP.getString(
                                                            R.string.booklist_detail_update_fail));
                                                }
                                            } catch (Exception e) {
                                                bean.mBeanUpdate.mIsPublic = isPublic;
                                                APP.showToast(APP.getString(
                                                        R.string.booklist_detail_update_fail));
                                            }
                                            break;
                                        case 0:
                                            bean.mBeanUpdate.mIsPublic = isPublic;
                                            APP.showToast(APP.getString(
                                                    R.string.booklist_detail_update_fail));
                                            break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                } else if (v == pop.getCloseTextView()) {
                    // 关闭
                    boolean b = BookListUtils.isNetworkUnavailable();
                    if (b == true) {
                        return;
                    }
                    if (view == rightContentTv) {
                        if (bean == null) {
                            APP.showToast(R.string.tip_net_error);
                        } else {
                            // Close on the replenish view stores an empty mCanAdd. Any value other
                            // than "yes" shows the closed icon on the next refresh.
                            if (!"".equalsIgnoreCase(bean.mBeanUpdate.mCanAdd)) {
                                final String canAdd = bean.mBeanUpdate.mCanAdd;
                                bean.mBeanUpdate.mCanAdd = "";
                                BookListRequester request = new BookListRequester();
                                request.updateBookListInfo(bean, new HttpCallback() {
                                    @Override
                                    public void onHttpEvent(int event, Object data) {
                                        switch (event) {
                                        case 5:
                                            try {
                                                if (data != null) {
                                                    final String str = (String) data;
                                                    JSONObject jsonObject = new JSONObject(
                                                            str);
                                                    String msg = jsonObject
                                                            .getString("msg");
                                                    if ("".equalsIgnoreCase(msg)) {
                                                        dataChanged = true;
                                                        APP.showToast(APP.getString(
                                                                R.string.booklist_detail_name_can_not_add));
                                                        runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                setReplenishIcon(R.drawable.booklist_replenish_close);
                                                            }
                                                        });
                                                    } else {
                                                        bean.mBeanUpdate.mCanAdd = canAdd;
                                                    }
                                                } else {
                                                    bean.mBeanUpdate.mCanAdd = canAdd;
                                                    APP.showToast(APP.getString(
                                                            R.string.booklist_detail_update_fail));
                                                }
                                            } catch (Exception e) {
                                                bean.mBeanUpdate.mCanAdd = canAdd;
                                                APP.showToast(APP.getString(
                                                        R.string.booklist_detail_update_fail));
                                            }
                                            break;
                                        case 0:
                                            bean.mBeanUpdate.mCanAdd = canAdd;
                                            APP.showToast(APP.getString(
                                                    R.string.booklist_detail_update_fail));
                                            break;
                                        }
                                    }
                                });
                            }
                        }
                    } else if (view == switchIcon) {
                        if (bean == null) {
                            APP.showToast(R.string.tip_net_error);
                        } else {
                            // Close on the switch icon stores "private". refreshDetailUi treats
                            // every value other than "public" as hidden.
                            if (!"private".equalsIgnoreCase(bean.mBeanUpdate.mIsPublic)) {
                                final String isPublic = bean.mBeanUpdate.mIsPublic;
                                bean.mBeanUpdate.mIsPublic = "private";
                                BookListRequester request = new BookListRequester();
                                request.updateBookListInfo(bean, new HttpCallback() {
                                    @Override
                                    public void onHttpEvent(int event, Object data) {
                                        switch (event) {
                                        case 5:
                                            try {
                                                if (data != null) {
                                                    final String str = (String) data;
                                                    JSONObject jsonObject = new JSONObject(
                                                            str);
                                                    String msg = jsonObject
                                                            .getString("msg");
                                                    if ("".equalsIgnoreCase(msg)) {
                                                        dataChanged = true;
                                                        // With the increment in the public branch, two
                                                        // confirmed changes bring the count back to an even
                                                        // number, so going public and back to private
                                                        // produces no share result.
                                                        visibilityToggleCount++;
                                                        APP.showToast(APP.getString(
                                                                R.string.booklist_detail_name_self_see));
                                                        runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                if (visibilityMenu != null
                                                                        && visibilityMenu
                                                                                .getMenuView() != null) {
                                                                    visibilityMenu
                                                                            .getMenuView()
                                                                            .setVisibility(
                                                                                    View.GONE);
                                                                }
                                                                switchIcon.setImageResource(R.drawable.booklist_switch_icon_invisible);
                                                            }
                                                        });
                                                    } else {
                                                        bean.mBeanUpdate.mIsPublic = isPublic;
                                                    }
                                                } else {
                                                    bean.mBeanUpdate.mIsPublic = isPublic;
                                                    APP.showToast(APP.getString(
                                                            R.string.booklist_detail_update_fail));
                                                }
                                            } catch (Exception e) {
                                                bean.mBeanUpdate.mIsPublic = isPublic;
                                                APP.showToast(APP.getString(
                                                        R.string.booklist_detail_update_fail));
                                            }
                                            break;
                                        case 0:
                                            bean.mBeanUpdate.mIsPublic = isPublic;
                                            APP.showToast(APP.getString(
                                                    R.string.booklist_detail_update_fail));
                                            break;
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
        // Any exception thrown while showing the popup is caught and ignored.
        try {
            pop.showAsDropDown(view, 0, offsetY);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean r;
        // While a guide is showing, back closes all guides and is consumed. Without a guideView,
        // or while no guide is shown, keys go to the base class.
        if (guideView != null && guideView.isGuideShowing()) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                guideView.dismissAll();
                r = true;
                break;
            default:
                r = super.dispatchKeyEvent(event);
                break;
            }
        } else {
            r = super.dispatchKeyEvent(event);
        }
        return r;
    }

    @Override
    protected String getBookListId() {
        // Returns the literal string "true" rather than bookListId, the same value loadDetail
        // passes as its second argument.
        return "true";
    }

    @Override
    public void finish() {
        // resultChanged takes precedence and gives result 4359 with no data. Otherwise an odd
        // visibilityToggleCount with a loaded bean gives 4361 with the current mIsPublic string as
        // canShare; one switch to public, for example, gives count 1 and canShare "public". An
        // even count leaves the result unset.
        if (resultChanged) {
            setResult(4359);
        } else {
            if (visibilityToggleCount % 2 == 1) {
                // 设置修改过了可见性，奇数次修改认为要分享
                if (bean != null) {
                    Intent itent = new Intent();
                    itent.putExtra("canShare", bean.mBeanUpdate.mIsPublic);
                    setResult(4361, itent);
                }
            }
        }
        super.finish();
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.booklist_detail_edit);
        // The menu comes from menu_booklistdetail_edit. A PlayTrendsView is sized from dimens,
        // tinted with the theme's title color, padded and added to the toolbar, then registered
        // with AudioPlayEntryUtils.
        mToolbar.inflateMenu(R.menu.menu_booklistdetail_edit);
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        playTrendsView.setAnimColor(getResources().getColor(R.color.color_dark_text_secondary));
        playTrendsView.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_big_title_color));
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);
        mToolbar.addTrendsView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // A tap within the quick-click window is consumed with no action. Otherwise any menu item
        // triggers share before the base handler runs.
        if (Util.inQuickClick()) {
            return true;
        }

        share();
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onNavigationClick(View view) {
        // The navigation button follows the same path as the back key.
        handleBackPress();
    }

}
