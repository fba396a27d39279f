/*
 * Shows a bookshelf overlay that offers up to three recommended books, driven by schedules cached
 * in TaskFileStore. requestSendBookByDefault or showOldUserWindow checks the current time against
 * a schedule entry and calls showWindow, which stores the old-user flag and id and requests the
 * book list over HTTP. The reply becomes a WindowGroup. On the UI thread, showBookList uses it to
 * consume the schedule entry, inflate the view, attach it hidden to the activity decor view and
 * call onRefresh. The close and add buttons call dismiss; release fades the view out, removes it
 * and runs onWindowRemoved and finish().
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.DB.TmpBookPrefs;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.msg.channel.TaskFileStore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.AnimImageView;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import window.BaseWindow;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookShelfRecommendWindow extends BaseWindow<BaseFragment> {
    /**
     * Written under OLD_USER_FIRST_SHOW_KEY when an old-user list is shown; this class only writes
     * that key and does not read it back.
     */
    public static final int OLD_USER_SHOW_LIMIT = 3;
    public final static String OLD_USER_FIRST_SHOW_KEY ="oldUsrAndFirstShow";
    /**
     * Appended to the task id "10" to form the separate TaskFileStore key that holds the old-user
     * schedule, which is read in showOldUserWindow and deleted after a show or on expiry.
     */
    public static final String OLD_USER_DATA_KEY = "oduf";
    public static final int STATE_SHOWN = 1;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_OLD_USER = 1;
    private View windowView;
    private ViewGroup rootView;
    /**
     * Set once a list view has been built so that showCachedWindow can refresh again; nothing in
     * this class sets it back to false.
     */
    private boolean needsRefresh;
    private RecycleListener recycleListener;
    /**
     * The key embeds Device.APP_UPDATE_VERSION, so each update version gets its own key.
     */
    public static final String RUN_TIMES_KEY = "RunTimes" + Device.APP_UPDATE_VERSION;
    public static final int SHOW_DAYS = 30;
    /**
     * Set by showWindow and read later by showBookList when the HTTP reply arrives; a second
     * showWindow call before that reply overwrites both this flag and windowId.
     */
    private boolean isOldUser;
    private int windowId; //弹窗ID

    public BookShelfRecommendWindow(BaseFragment fragment) {
        super(fragment);
    }

    /**
     * Reads the schedule list stored under "10", takes the entry with the smallest id and acts on
     * its time range, with both bounds exclusive. With startTime 1000 and endTime 2000, a time of
     * 1500 shows the window. A time of 2500 removes the entry, so a later call tries the next
     * smallest id. A time of exactly 1000 or 2000 matches no branch and leaves the entry in place.
     */
    public void requestSendBookByDefault() {
        String object = TaskFileStore.getInstance().getData("10");

        JSONObject toShowjObj = BookCityWindowUtil.findMinIdItem(object);
        if (toShowjObj == null) {
            return;
        }
        WindowSchedule bean = new WindowSchedule();
        bean.parse(toShowjObj);
        long currentTime = System.currentTimeMillis();
        if (currentTime > bean.startTime && currentTime < bean.endTime) {
            showWindow(toShowjObj, false);
        } else if (currentTime > bean.endTime) {
            BookCityWindowUtil.removeItemById(bean.id);
        } else if (currentTime < bean.startTime) {
        }
    }

    /**
     * Uses the same time check as the default path, but on the first element of the old-user
     * array, and expiry deletes the whole old-user file. A null or unparsable string, or an empty
     * array, throws inside the try and is only printed, so nothing shows.
     */
    public void showOldUserWindow() {
        String object = TaskFileStore.getInstance().getData("10" + OLD_USER_DATA_KEY);
        try {
            JSONArray array = new JSONArray(object);
            JSONObject obj = array.getJSONObject(0);
            WindowSchedule bean = new WindowSchedule();
            bean.parse(obj);
            long currentTime = System.currentTimeMillis();
            if (currentTime > bean.startTime && currentTime < bean.endTime) {
                showWindow(obj, true);
            } else if (currentTime > bean.endTime) {
                BookCityWindowUtil.deleteTaskFile("10" + OLD_USER_DATA_KEY);
            } else if (currentTime < bean.startTime) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showCachedWindow() {
        if (needsRefresh) {
            onRefresh();
        }
    }

    /**
     * Needs a current activity, because the overlay attaches to its decor view. Stores the
     * old-user flag and schedule id for showBookList, then starts the request; nothing is drawn
     * until the reply arrives.
     */
    private void showWindow(JSONObject json, boolean isOldUser) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        rootView = (ViewGroup) APP.getCurrActivity().getWindow().getDecorView();
        WindowSchedule bkBean = new WindowSchedule();
        bkBean.parse(json);
        this.isOldUser = isOldUser;
        windowId = bkBean.id;
        requestSendBook(String.valueOf(bkBean.id));
    }

    public boolean isWindowShown() {
        return (windowView != null && windowView.isShown());
    }

    /**
     * Returns true whenever the view is showing, even when Util.inQuickClick() suppresses the
     * dismiss, so callers treat the event as handled either way.
     */
    public boolean dismissIfShowing() {
        if (windowView != null && windowView.isShown()) {
            if (!Util.inQuickClick()) {
                dismiss();
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isShowing() {
        return windowView != null && windowView.isShown();
    }

    public void setRecycleListener(RecycleListener iRecyleBkWDCListener) {
        recycleListener = iRecyleBkWDCListener;
    }

    /**
     * Clearing windowView makes isShowing and isWindowShown report false afterwards. The recycle
     * listener is detached after its call, so it fires at most once per setRecycleListener. The
     * manager's primary JSON callback is cleared too.
     */
    private void onWindowRemoved() {
        windowView = null;
        if (null != recycleListener) {
            recycleListener.onRecycle();
            setRecycleListener(null);
        }
        BookCityWindowManager.getInstance().setPrimaryJsonCallback(null);
    }

    @Override
    public void show() {
        // Does nothing until showBookList has inflated windowView. Fades the view in over 200 ms
        // and records an exposure event with the same page, block type and block name keys that
        // the click events use.
        if (windowView != null) {
            AlphaAnimation alphaAnim = new AlphaAnimation(0, 1f);
            alphaAnim.setDuration(200);
            windowView.startAnimation(alphaAnim);
            windowView.setVisibility(View.VISIBLE);
            Map<String, String> eventMap = new ArrayMap<>();
            eventMap.put("page_type", "bookshelf");
            eventMap.put("cli_res_type", "expose");
            eventMap.put("block_type", "window");
            eventMap.put("block_name", "书架推荐书籍弹窗");
            BEvent.showEvent(eventMap, true, null);
        }
    }

    @Override
    public void release() {
        // Returns without removing anything or calling finish() when the view was never built or
        // is already detached, so a second call after removal does nothing.
        if (rootView == null || windowView == null || windowView.getParent() == null) {
            return;
        }
        AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
        // Keeps the view at alpha 0 once the fade ends, so it does not flash back to full opacity
        // before the posted removal runs.
        hideAnimation.setFillAfter(true);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // Posting defers removeView until this animation callback has returned, rather
                // than detaching the view while its animation is still being dispatched; removal,
                // cleanup and finish() then run in that order.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    public void run() {
                        rootView.removeView(windowView);
                        onWindowRemoved();
                        finish();
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        hideAnimation.setDuration(200);

        windowView.startAnimation(hideAnimation);
    }

    @Override
    public int getPriority() {
        return 5;
    }

    @Override
    public void onRefresh() {
        // The refresh is skipped when Util.inQuickClick() returns true; needsRefresh lets
        // showCachedWindow try again later.
        if (!Util.inQuickClick()) {
            super.onRefresh();
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public boolean isDismissible() {
        return true;
    }

    /**
     * Consumes the schedule entry and records the show date before checking the book count, so a
     * reply with an empty books list still uses up the entry and draws nothing.
     */
    private void showBookList(final WindowGroup bookShelfSendBookBean) {
        if (bookShelfSendBookBean == null || bookShelfSendBookBean.items == null) {
            return;
        }

        SPHelperTemp.getInstance().setString("window_showed_time", "" + Util.getCurrDate());
        int id;
        // Old-user ids get bit 30 set so that id >> 30 equals TYPE_OLD_USER. For example, windowId
        // 5 becomes 0x40000005 and shifts to 1, while a plain windowId 5 shifts to 0 and takes the
        // other branch. The plain path therefore relies on ids below 0x40000000.
        if (isOldUser) {
            id = 0x40000000 | windowId;
        } else {
            id = windowId;
        }
        if (id >> 30 == TYPE_OLD_USER) {
            // Stores the show limit, deletes the old-user schedule so that showOldUserWindow finds
            // nothing next time, and logs pop04.
            SPHelperTemp.getInstance().setInt(OLD_USER_FIRST_SHOW_KEY, OLD_USER_SHOW_LIMIT);
            BookCityWindowUtil.deleteTaskFile("10" + OLD_USER_DATA_KEY);
            BEvent.event("pop04", "1");
        } else {
            // Logs pop05 with the id and removes that schedule item, so the next
            // requestSendBookByDefault call picks the next smallest id.
            BookCityWindowUtil.logPopEvent("pop05", id);
            BookCityWindowUtil.removeItemById(id);
        }

        if (bookShelfSendBookBean.items.size() <= 0) {
            return;
        }

        windowView = View.inflate(APP.getAppContext(), R.layout.bookshelf_add_book, null);
        // An empty click listener makes the overlay clickable, so taps on its background are
        // consumed and do not reach the screen underneath.
        windowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        TextView titleView = windowView.findViewById(R.id.add_book_title);
        TextView desView = windowView.findViewById(R.id.add_book_se_text);

        // An empty title or description leaves the layout's own text in place; the group's url
        // field carries the reply's desc text.
        if (!TextUtils.isEmpty(bookShelfSendBookBean.title)) {
            titleView.setText(bookShelfSendBookBean.title);
        }

        if (!TextUtils.isEmpty(bookShelfSendBookBean.url)) {
            desView.setText(bookShelfSendBookBean.url);
        }

        TextView leftTextView = windowView.findViewById(R.id.left_book_name);
        TextView middleTextView = windowView.findViewById(R.id.middle_book_name);
        TextView rightTextView = windowView.findViewById(R.id.right_book_name);

        final AnimImageView leftIv = windowView.findViewById(R.id.left_image_view);
        final AnimImageView middleIv = windowView.findViewById(R.id.middle_image_view);
        final AnimImageView rightIv = windowView.findViewById(R.id.right_image_view);

        leftIv.setIsDrawCoverShadow(true);
        leftIv.setIsDrawAroundShadow(true);
        // All three covers use the same 1.3333334f ratio, which is 4/3.
        leftIv.setHWRatio(1.3333334f);

        middleIv.setIsDrawCoverShadow(true);
        middleIv.setIsDrawAroundShadow(true);
        middleIv.setHWRatio(1.3333334f);

        rightIv.setIsDrawCoverShadow(true);
        rightIv.setIsDrawAroundShadow(true);
        rightIv.setHWRatio(1.3333334f);

        final View addBookBtn = windowView.findViewById(R.id.cloud_btn_know);

        View leftBookContainer = windowView.findViewById(R.id.left_book_container);
        View middleBookContainer = windowView.findViewById(R.id.middle_book_container);
        View rightBookContainer = windowView.findViewById(R.id.right_book_container);

        final ImageView leftCheckImage = windowView.findViewById(R.id.left_check_image);
        final ImageView middleCheckImage = windowView.findViewById(R.id.middle_check_image);
        final ImageView rightCheckImage = windowView.findViewById(R.id.right_check_image);

        // Each slot's chosen state is a Boolean kept in its check ImageView's tag, where true
        // counts the book as chosen. A click flips the tag and swaps the icon, and a null tag
        // becomes true. The add button's background then shows whether any of the three tags is
        // true. The switch falls back to the left image for other ids.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageView imageView = leftCheckImage;
                switch (v.getId()) {
                    case R.id.left_book_container:
                        imageView = leftCheckImage;
                        break;
                    case R.id.middle_book_container:
                        imageView = middleCheckImage;
                        break;
                    case R.id.right_book_container:
                        imageView = rightCheckImage;
                        break;
                }
                if (imageView.getTag() != null) {
                    if ((boolean) imageView.getTag()) {
                        imageView.setImageResource(R.drawable.bookshelf_edit_selected);
                        imageView.setTag(false);
                    } else {
                        imageView.setImageResource(R.drawable.bookshelf_edit_unselected);
                        imageView.setTag(true);
                    }
                } else {
                    imageView.setImageResource(R.drawable.bookshelf_edit_unselected);
                    imageView.setTag(true);
                }
                // These casts need non-null tags; all three tags are set below before any listener
                // is attached.
                boolean leftCheck = (boolean) leftCheckImage.getTag();
                boolean middleCheck = (boolean) middleCheckImage.getTag();
                boolean rightCheck = (boolean) rightCheckImage.getTag();
                if (leftCheck || middleCheck || rightCheck) {
                    addBookBtn.setBackgroundResource(R.drawable.bg_shape_ring_blue_selector);
                } else {
                    addBookBtn.setBackgroundResource(R.drawable.bg_shape_ring_cannot_click);
                }
            }
        };

        // Only the left book starts chosen. Middle and right start false and become true only when
        // their book exists, and missing slots get no listener, so they cannot count toward the
        // add button.
        leftCheckImage.setTag(true);
        middleCheckImage.setTag(false);
        rightCheckImage.setTag(false);

        leftBookContainer.setOnClickListener(onClickListener);
        leftTextView.setText(bookShelfSendBookBean.items.get(0).name);
        String leftUrl = bookShelfSendBookBean.items.get(0).url;
        // A cover with an empty url keeps the view's default image. Downloaded covers are cached
        // at the icon path from FileDownloadConfig, and errors or invalid bitmaps are ignored.
        if (!TextUtils.isEmpty(leftUrl)) {
            String fullPath = FileDownloadConfig.getDownloadFullIconPath(leftUrl);
            VolleyLoader.getInstance().get(leftUrl, fullPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (BitmapUtil.isInvalid(response.mBitmap)) {
                        return;
                    }
                    leftIv.setImageBitmap(response.mBitmap, true);
                }
            });
        }

        // A second item shows and preselects the middle slot; with only one item, that slot gets
        // no listener and stays false.
        if (bookShelfSendBookBean.items.size() > 1) {
            middleCheckImage.setTag(true);
            middleBookContainer.setOnClickListener(onClickListener);
            middleBookContainer.setVisibility(View.VISIBLE);
            middleTextView.setText(bookShelfSendBookBean.items.get(1).name);
            String midUrl = bookShelfSendBookBean.items.get(1).url;
            if (!TextUtils.isEmpty(midUrl)) {
                String fullPath = FileDownloadConfig.getDownloadFullIconPath(midUrl);
                VolleyLoader.getInstance().get(midUrl, fullPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (BitmapUtil.isInvalid(response.mBitmap)) {
                            return;
                        }
                        middleIv.setImageBitmap(response.mBitmap, true);
                    }
                });
            }
        }

        // A third item does the same for the right slot; items past the third are never shown or
        // opened.
        if (bookShelfSendBookBean.items.size() > 2) {
            rightCheckImage.setTag(true);
            rightBookContainer.setOnClickListener(onClickListener);
            rightBookContainer.setVisibility(View.VISIBLE);
            rightTextView.setText(bookShelfSendBookBean.items.get(2).name);
            String rightUrl = bookShelfSendBookBean.items.get(2).url;
            if (!TextUtils.isEmpty(rightUrl)) {
                String fullPath = FileDownloadConfig.getDownloadFullIconPath(rightUrl);
                VolleyLoader.getInstance().get(rightUrl, fullPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {

                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean isImmediate) {
                        if (BitmapUtil.isInvalid(response.mBitmap)) {
                            return;
                        }
                        rightIv.setImageBitmap(response.mBitmap, true);
                    }
                });
            }
        }

        // Acts only when at least one book is chosen and Util.inQuickClick() is false. When
        // Device.getNetType() returns -1, it shows the online_net_error_tip toast and keeps the
        // window open. Otherwise it opens each chosen book in left, middle, right order, dismisses
        // the window and logs a join_bookshelf click.
        addBookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.inQuickClick()) {
                    boolean leftCheck = (boolean) leftCheckImage.getTag();
                    boolean middleCheck = (boolean) middleCheckImage.getTag();
                    boolean rightCheck = (boolean) rightCheckImage.getTag();
                    if (leftCheck || middleCheck || rightCheck) {
                        if(Device.getNetType() == -1){
                            APP.showToast(R.string.online_net_error_tip);
                            return;
                        }
                        JavascriptAction javascriptAction = new JavascriptAction();
                        // The size checks repeat the slot guards, so a true tag never indexes past
                        // the list.
                        if (bookShelfSendBookBean.items.size() > 0 && leftCheck) {
                            openBookItem(javascriptAction, bookShelfSendBookBean.items.get(0));
                        }
                        if (bookShelfSendBookBean.items.size() > 1 && middleCheck) {
                            openBookItem(javascriptAction, bookShelfSendBookBean.items.get(1));
                        }
                        if (bookShelfSendBookBean.items.size() > 2 && rightCheck) {
                            openBookItem(javascriptAction, bookShelfSendBookBean.items.get(2));
                        }
                        dismiss();
                        ArrayMap<String, String> eventMap = new ArrayMap<>();
                        eventMap.put("page_type", "bookshelf");
                        eventMap.put("cli_res_type", "join_bookshelf");
                        eventMap.put("block_type", "window");
                        eventMap.put("block_name", "书架推荐书籍弹窗");
                        BEvent.clickEvent(eventMap, true, null);
                    }

                }
            }
        });

        View closeBtn = windowView.findViewById(R.id.close_btn);
        // Dismisses without opening any book and logs a close click event.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Util.inQuickClick()) {
                    dismiss();
                    ArrayMap<String, String> eventMap = new ArrayMap<>();
                    eventMap.put("page_type", "bookshelf");
                    eventMap.put("cli_res_type", "close");
                    eventMap.put("block_type", "window");
                    eventMap.put("block_name", "书架推荐书籍弹窗");
                    BEvent.clickEvent(eventMap, true, null);
                }
            }
        });

        // The view is added hidden. It only becomes visible through show, which runs
        // when the base class refreshes.
        windowView.setVisibility(View.GONE);
        // With no decor view the view is built but never attached, so isShowing stays false even
        // after a refresh.
        if (null != rootView) {
            rootView.addView(windowView);
        }
        needsRefresh = true;
        onRefresh();

    }

    /**
     * Marks the book by its id, held in description, under a per-book TmpBookPrefs key, then runs
     * its action string, held in icon, through the shared JavascriptAction passed in by the add
     * button.
     */
    private void openBookItem(JavascriptAction jsAction, WindowGroup.WindowItem bookItem) {
        TmpBookPrefs.getInstance().putBoolean("sp_key_bk_wd_origin_" + bookItem.description, true);
        jsAction.do_command(bookItem.icon);
    }

    /**
     * Starts from the send-book endpoint, adds the schedule id and the account user name, signs
     * them with BaseAccountLogin.signParams, and appends every entry of the signed map as
     * &key=value.
     */
    private void requestSendBook(String id) {
        String url = URL.appendURLParamNoSign(URL.URL_BOOKSHELF_SEND_BOOK);
        ArrayMap<String, String> postData = new ArrayMap<>();
        postData.put("id", id);
        postData.put("usr", Account.getInstance().getUserName());
        BaseAccountLogin.signParams(postData);
        for (String key : postData.keySet()) {
            url += "&" + key + "=" + postData.get(key);
        }
        HttpChannel httpChannel = new HttpChannel();
        httpChannel.setEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpClientBase cmd, int event, Object data) {
                // Only event 5 is handled, with data read as the response text; other events are
                // ignored.
                switch (event) {
                    case 5:
                        if (data != null) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) data);
                                int code = jsonObject.optInt("code", -1);
                                // Only code 0 proceeds, and a missing code reads as -1. A missing
                                // body or a null book entry throws inside the try and is
                                // swallowed, so nothing is shown.
                                if (code == 0) {
                                    final WindowGroup bookShelfSendBookBean = new WindowGroup();
                                    JSONObject bodyJson = jsonObject.optJSONObject("body");
                                    bookShelfSendBookBean.name = bodyJson.optString("id");
                                    bookShelfSendBookBean.title = bodyJson.optString("title");
                                    bookShelfSendBookBean.url = bodyJson.optString("desc");

                                    JSONArray booksArray = bodyJson.optJSONArray("books");
                                    if (booksArray != null) {
                                        bookShelfSendBookBean.items = new ArrayList<WindowGroup.WindowItem>();
                                        for (int i = 0; i < booksArray.length(); ++i) {
                                            // Reply fields map onto WindowItem as follows: id goes
                                            // into description, name into name, cover into url and
                                            // action into icon. openBookItem and the cover loader
                                            // depend on this mapping.
                                            WindowGroup.WindowItem bookItem = new WindowGroup.WindowItem();
                                            JSONObject json = booksArray.optJSONObject(i);
                                            bookItem.description = json.optString("id", "");
                                            bookItem.name = json.optString("name");
                                            bookItem.url = json.optString("cover");
                                            bookItem.icon = json.optString("action");
                                            bookShelfSendBookBean.items.add(bookItem);
                                        }
                                    }
                                    // showBookList inflates and updates views, so it is posted to
                                    // the UI thread.
                                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showBookList(bookShelfSendBookBean);
                                        }
                                    });
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        break;
                }

            }
        });
        httpChannel.get2(url);
    }
}
