/*
 * Builds a bottom dialog that draws a book excerpt, reader note or comment as card templates and
 * passes the chosen card to a share dialog. The constructor reads the Bundle from createArguments
 * once. getPages then builds four template pages, or one for comments, and fills each through
 * bindPage, while loadCover downloads or reuses a cached cover file and applyCover sets it into
 * the pages on the UI thread. A note with idea type 2 stays hidden until a server check passes:
 * show() posts the text, shows a progress dialog and returns, and the check callback rebinds the
 * pages and calls show() again. Comment content never displays this dialog; show() opens UIShare
 * directly with the first page.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vellelor.xincao.kuaidiankanshu.R;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.SharePageBackground;
import com.torbedor.iReader.Platform.SharePageView;
import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.QrCodeUtil;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.DashTextView;
import com.torbedor.iReader.ui.view.MultiShapeView;
import com.torbedor.iReader.ui.view.StarView;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpClientBase;
import com.torbedor.net.HttpEventListener;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Also the tab listener for ShareTabView, so tab taps and pager swipes stay in step through
 * onTabSelected and onPageSelected.
 */
public class UIShareCard extends Dialog implements ShareTabView.TabClickListener {

    private static final int ONE = 1;
    public static final String KEY_TITLE = "Title";
    public static final String KEY_BOOK_NAME = "BookName";
    public static final String KEY_BOOK_ID = "BookId";
    public static final String KEY_DIGEST = "Digest";
    public static final String KEY_IDEA = "Idea";
    public static final String KEY_IDEA_TYPE = "IdeaType";
    public static final String KEY_AUTHOR = "Author";
    public static final String KEY_BOOK_URL = "BookUrl";
    public static final String KEY_IMAGE_URL = "ImageUrl";
    public static final String KEY_IMAGE_PATH = "ImagePath";
    public static final String KEY_VOTE_NUM = "VoteNum";
    public static final String KEY_CHAPTER_ID = "ChapterId";
    /**
     * Chooses between the multi-template card flow (idea) and the single-page flow that goes
     * straight to the share dialog (comment); a null value passed to the constructor is treated as
     * idea.
     */
    public enum ShareContentType{
        SHARE_TYPE_IDEA, //想法
        SHARE_TYPE_COMMENT,
    };
    private ShareCardListener shareEditListener;
    private FrameLayout rootLayout;
    private LinearLayout shareBtnLayout;
    private ShareTabView tabView;
    private TextView cancelButton;
    private TextView shareButton;
    private ViewPager pager;
    private List<View> pages;
    private Activity activity;
    private ShareAdapter adapter;

    /**
     * Note text kept aside for idea type 2; it is only copied into idea after the server check
     * returns a pass.
     */
    private String noteText;
    /**
     * Parsed rich-text form of idea; when non-null, showIdea prefers it over the plain idea
     * string.
     */
    private CharSequence ideaText;

    /**
     * True only when the arguments carried an idea-type-2 note; it decides whether show() starts
     * the text check and whether the one-time privacy toast is skipped.
     */
    private boolean hasNote = false;
    private int animationStyle, gravity, arrayId;
    private SharePageView sharePage;
    private String bookName;
    private String bookId;
    private String idea;
    private String imagePath;
    private String digest;
    private String imageUrl;
    private String author;
    private int ideaType;
    private Bundle arguments;
    /**
     * First QR bitmap that was generated, shared by every page because the encoded URL does not
     * depend on the page index.
     */
    private Bitmap qrBitmap;
    private boolean isNight;
    private ShareContentType contentType = ShareContentType.SHARE_TYPE_IDEA;

    /**
     * contentType is assigned before initView because initView, readArguments and getPages all
     * branch on it; bd must be non-null since readArguments reads from it without a check.
     */
    public UIShareCard(Activity act, int id,ShareCardListener shareEdit,Bundle bd,ShareContentType type) {
        super(act, R.style.DialogYesDimEnabled);
        this.activity = act;
        animationStyle = R.style.Animation_menuAnim;
        gravity = Gravity.BOTTOM;
        arrayId = id;
        shareEditListener = shareEdit;
        arguments = bd;
        contentType = type;
        initView(act);
    }

    /**
     * Packs the share data under the KEY_ constants that readArguments and
     * ShareUtil.getReqFromBundle read. Each string except the chapter id is replaced by "" when
     * StringUtil.isEmpty reports it empty, so the readers get non-null values; the chapter id is
     * stored exactly as passed.
     */
    public static Bundle createArguments(String title, String bookName, String bookId, String chapterID, String comment, String digest, String auther, String bookUrl,
                                         String imgUrl, String imgPath, int voteNum, int IdeaType) {
        Bundle bd = new Bundle();
        bd.putString(KEY_TITLE, StringUtil.isEmpty(title) ? "" : title);
        bd.putString(KEY_BOOK_NAME, StringUtil.isEmpty(bookName) ? "" : bookName);
        bd.putString(KEY_BOOK_ID, StringUtil.isEmpty(bookId) ? "" : bookId);
        bd.putString(KEY_CHAPTER_ID,chapterID);
        bd.putString(KEY_IDEA, StringUtil.isEmpty(comment) ? "" : comment);
        bd.putString(KEY_DIGEST, StringUtil.isEmpty(digest) ? "" : digest);
        bd.putString(KEY_AUTHOR, StringUtil.isEmpty(auther) ? "" : auther);
        bd.putString(KEY_BOOK_URL, StringUtil.isEmpty(bookUrl) ? "" : bookUrl);
        bd.putString(KEY_IMAGE_URL, StringUtil.isEmpty(imgUrl) ? "" : imgUrl);
        bd.putString(KEY_IMAGE_PATH, StringUtil.isEmpty(imgPath) ? "" : imgPath);
        bd.putInt(KEY_VOTE_NUM,voteNum);
        bd.putInt(KEY_IDEA_TYPE, IdeaType);
       return bd;
    }

    /**
     * Inflates the layout and wires views. The order matters: readArguments must fill the fields
     * before getPages binds them, and the adapter is created last from the finished page list.
     */
    private void initView(Context context) {
        FrameLayout viewGroup = (FrameLayout) LayoutInflater.from(activity).inflate(R.layout.share_card, null);
        setContentView(viewGroup);
        rootLayout = viewGroup;
        shareBtnLayout = (LinearLayout) viewGroup.findViewById(R.id.share_btn_layout);
        tabView = (ShareTabView) viewGroup.findViewById(R.id.share_book_tabhost);
        cancelButton = (TextView) viewGroup.findViewById(R.id.tv_cancel);
        shareButton = (TextView) viewGroup.findViewById(R.id.tv_share);
        pager = (ViewPager) viewGroup.findViewById(R.id.share_book_viewpager);
        // Keeps up to four pages on each side alive, which covers all four idea templates, so
        // every bound page survives swiping.
        pager.setOffscreenPageLimit(4);
        isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
        viewGroup.findViewById(R.id.view_shadow).setVisibility(isNight ? View.GONE : View.VISIBLE);

        if(contentType == null){
            contentType = ShareContentType.SHARE_TYPE_IDEA;
        }else if(contentType == ShareContentType.SHARE_TYPE_COMMENT){
            // Comment content never shows this dialog's own window; show() hands pages.get(0) to
            // UIShare instead, so the root stays hidden.
            rootLayout.setVisibility(View.GONE);
        }
        readArguments();
        setListeners();
        adapter = new ShareAdapter(getPages());
        pager.setAdapter(adapter);
    }

    private void setListeners() {
        tabView.setOnTabClickListener(this);

        // Cancel records an analytics click, closes the card and calls
        // Share.getInstance().recycle().
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventMapData d = new EventMapData();
                d.page_type = "reading";
                d.page_name = bookName;
                d.page_key = bookId;
                d.cli_res_type = "cancel_share";
                d.block_type = "window";
                d.block_name = "划线主题弹窗";
                Util.clickEvent(d);
                dismiss();
                Share.getInstance().recycle();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventMapData d = new EventMapData();
                d.page_type = "reading";
                d.page_name = bookName;
                d.page_key = bookId;
                d.cli_res_type = "card_share";
                d.block_type = "window";
                d.block_name = "划线主题弹窗";
                Util.clickEvent(d);

                // While checkShareNote is waiting for the server, sharing is blocked and a toast
                // explains why.
                if (isNoteChecking) {
                    // 笔记审核中 禁用分享按钮
                    APP.showToast(R.string.share_note_is_checking);
                    return;
                }
                // prepareShare builds a fresh off-screen copy of the selected template and returns
                // the request UIShare sends.
                UIShare shareDialog = new UIShare(activity);
                shareDialog.setShareData(null, prepareShare());
                shareDialog.show();
                shareDialog.setOnShareListener(new UIShare.ShareListener() {

                    @Override
                    public void onShare(int style) {
                        EventMapData d = new EventMapData();
                        d.page_type = "reading";
                        d.page_name = bookName;
                        d.page_key = bookId;
                        d.cli_res_type = "share";
                        d.block_type = "window";
                        d.block_name = "分享弹窗";
                        ArrayMap<String, String> ext = new ArrayMap<>();
                        ext.put("share_type", ShareUtil.getShareType(style));
                        d.ext = ext;
                        Util.clickEvent(d);
                        // A completed share also closes this card; cancelling only the share
                        // dialog leaves the card open.
                        dismiss();
                    }

                    @Override
                    public void onCancel() {
                        EventMapData d = new EventMapData();
                        d.page_type = "reading";
                        d.page_name = bookName;
                        d.page_key = bookId;
                        d.cli_res_type = "cancel_share";
                        d.block_type = "window";
                        d.block_name = "分享弹窗";
                        Util.clickEvent(d);
                    }
                });
                ArrayMap<String, String> ext = new ArrayMap<>();
                String cid = arguments.getString(KEY_CHAPTER_ID);
                ext.put("bid", TextUtils.isEmpty(bookId) ? "" : bookId);
                ext.put("cid", TextUtils.isEmpty(cid) ? "" : cid);
                // The type label is "pic" for comments; otherwise it is "xiangfa" when idea is
                // non-empty, which for idea content only happens after a passed note check, and
                // "shuzhai" when it is empty.
                if(contentType != null && contentType == ShareContentType.SHARE_TYPE_COMMENT){
                    ext.put("type", "pic");
                }else{
                    ext.put("type", TextUtils.isEmpty(idea) ? "shuzhai" : "xiangfa");
                }
                // tpl_id is the pager position, which is also the template index passed to
                // updateStyle for idea cards.
                ext.put("tpl_id", String.valueOf(pager.getCurrentItem()));
                BEvent.event("cpl_share", ext);

            }
        });
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg) {
                EventMapData d = new EventMapData();
                d.page_type = "reading";
                d.page_name = bookName;
                d.page_key = bookId;
                d.cli_res_type = "line_theme";
                d.cli_res_id = String.valueOf(arg);
                d.cli_res_name = "style-" + arg;
                Util.clickEvent(d);
                // Mirrors a swiped page into the tab strip; the opposite direction goes through
                // onTabSelected.
                tabView.selectTab(arg);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int arg) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Copies the Bundle values into fields. For idea content, idea is always cleared here: a
     * type-2 note moves into noteText and sets hasNote, and any other idea text is dropped, so
     * cards start without the note section. For comment content the text is kept and parsed as
     * HTML into ideaText.
     */
    private void readArguments() {
        bookId = arguments.getString(KEY_BOOK_ID);
        idea = arguments.getString(KEY_IDEA);
        imagePath = arguments.getString(KEY_IMAGE_PATH);
        digest = arguments.getString(KEY_DIGEST);
        bookName = arguments.getString(KEY_BOOK_NAME);
        imageUrl = arguments.getString(KEY_IMAGE_URL);
        author = arguments.getString(KEY_AUTHOR);
        ideaType = arguments.getInt(KEY_IDEA_TYPE);
        if(ShareContentType.SHARE_TYPE_IDEA == contentType) {
            if (2 == ideaType) {
                noteText = idea;
                hasNote = true;
            }
            idea = "";
        }else if(ShareContentType.SHARE_TYPE_COMMENT == contentType){
            if(!StringUtil.isEmpty(idea)) {
                ideaText = ZyEditorHelper.fromHtml(idea);
            }
        }
    }

    /**
     * Creates a new SharePageView rather than reusing a pager page, styled with its first
     * updateStyle argument set to true, with the night flag false in bindPage. It uses the current
     * pager page as template, or template 2 for comments. applyCover(false, true) updates only
     * this view. The request's image URL is saved in noteImageUrl so that a cover arriving later
     * from the network can re-render this view into that file.
     */
    public MessageReqNote prepareShare() {
        sharePage = new SharePageView(getContext());
        int pageIndex = 0;
        if(contentType == ShareContentType.SHARE_TYPE_COMMENT){
            pageIndex = 2;
        }else{
            pageIndex = pager.getCurrentItem();
        }
        sharePage.updateStyle(true, contentType == ShareContentType.SHARE_TYPE_COMMENT ? true : false, false, pageIndex);
        bindPage(sharePage, false, pageIndex);
        applyCover(false, true);

        MessageReqNote req = ShareUtil.getReqFromBundle(sharePage, arguments);
        noteImageUrl = req.mImageURL;
        return req;
    }

    /**
     * Used for idea cards in place of the rating row; it hides contentView, but bindPage calls
     * showDigest afterwards, which shows it again when a digest exists.
     */
    private void showUserInfo(SharePageView pageView, String cover, String userName, String date) {
        if (pageView != null) {
            pageView.contentView.setVisibility(View.GONE);
            pageView.userLayout.setVisibility(View.VISIBLE);
            Util.setCover((MultiShapeView) pageView.findViewById(R.id.id_user_cover), cover);
            ((TextView) pageView.findViewById(R.id.id_user_name)).setText(userName);
            ((TextView) pageView.findViewById(R.id.id_share_time)).setText(date);
        }
    }

    @Override
    public void show() {
        // Comment flow: when no page exists nothing opens; otherwise the first page is handed to
        // UIShare and this dialog itself never becomes visible.
        if(contentType == ShareContentType.SHARE_TYPE_COMMENT){
            if(pages == null || pages.size() < 1){
                return;
            }
            UIShare shareDialog = new UIShare(activity);
            shareDialog.setShareData(pages.get(0), prepareShare());
            shareDialog.show();
            return;
        }

        // Window settings and the delayed guide run only when the dialog is not yet visible. The
        // later listener setup and note check run on every call, including the second call from
        // onNoteChecked.
        if (!isShowing()) {
            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.height = WindowManager.LayoutParams.FILL_PARENT;
            localLayoutParams.width = WindowManager.LayoutParams.FILL_PARENT;
            localLayoutParams.gravity = gravity;
            this.getWindow().setAttributes(localLayoutParams);
            if (animationStyle != 0) {
                this.getWindow().setWindowAnimations(animationStyle);
            }

            if(contentType == ShareContentType.SHARE_TYPE_IDEA) {
                // The 250 ms delay runs the guide code after the dialog has been laid out, so the
                // getTop and getBottom values read below are measured positions rather than zero.
                pager.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The "guideNew13" flag makes the overlay appear only once; it is set
                        // right after the overlay is added.
                        if (isShowing() && !SPHelperTemp.getInstance().getBoolean("guideNew13", false)) {

                            final FrameLayout guideRoot = new FrameLayout(activity);
                            NightShadowImageView guideView = new NightShadowImageView(activity);
                            guideView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            guideView.setImageResource(R.drawable.guide_idea_share_center);
                            // Any touch removes the overlay, and returning false leaves the touch
                            // unconsumed.
                            guideRoot.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {

                                    if (guideRoot.getParent() != null) {
                                        BookSHUtil.removeFromParent(guideRoot);
                                    }
                                    return false;
                                }
                            });

                            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, Util.dipToPixelRounded(APP.getAppContext(), 64));

                            final View currentShareLayout = pages.get(pager.getCurrentItem()).findViewById(R.id.share_book_scroll_layout);
                            // If less than 10 dp separates the bottom of the current card's scroll
                            // layout from the top of the button row, the guide is centred in the
                            // dialog. Otherwise it is centred on the scroll layout: with pager top
                            // 100, layout top 20, layout height 400 and a 64 px guide, topMargin =
                            // 100 + 20 + 200 - 32 = 288.
                            if(shareBtnLayout.getTop() - pager.getTop() - currentShareLayout.getBottom() < Util.dipToPixelRounded(APP.getAppContext(), 10)){
                                fl.gravity = Gravity.CENTER;
                            }else{
                                fl.topMargin = pager.getTop() + currentShareLayout.getTop() + (currentShareLayout.getHeight() / 2) - (fl.height / 2);
                                fl.gravity = Gravity.CENTER_HORIZONTAL;
                            }
                            guideRoot.addView(guideView, fl);
                            rootLayout.addView(guideRoot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                            SPHelperTemp.getInstance().setBoolean("guideNew13", true);
                        }

                        if (isShowing()) {
                            // The "privateNoe" flag limits this toast to one showing, and only
                            // when no note was passed in.
                            if (!hasNote && !SPHelperTemp.getInstance().getBoolean("privateNoe", false)) {
                                APP.showToast(R.string.share_note_private);
                                SPHelperTemp.getInstance().setBoolean("privateNoe", true);
                            }
                        }
                    }
                }, 250);
            }
        }
        // Both listeners are set again on each call, each replacing the previous one; in the
        // reader activity they close the navigation bar when the card goes away.
        setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (activity != null && (activity instanceof Activity_BookBrowser_TXT)) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity != null && (activity instanceof Activity_BookBrowser_TXT)) {
                    SystemBarUtil.closeNavigationBar(activity);
                }
            }
        });
        // 检查文字是否合规
        if (hasNote && !TextUtils.isEmpty(noteText)) {
            // The first pass starts the server check and returns with a progress dialog up.
            // onNoteChecked calls show() again once noteCheckRequested is true, so that pass skips
            // the request and falls through to super.show().
            if (!noteCheckRequested) {
                checkShareNote();
                APP.showProgressDialog("");
                return;
            }
            APP.hideProgressDialog();
        }
        APP.hideProgressDialog();
        super.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Input to a dialog window does not pass through the activity's own dispatch methods, so
        // these overrides call the host's onUserInteraction themselves.
        notifyUserInteraction();
        return super.dispatchKeyEvent(event);

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
        notifyUserInteraction();
        return super.dispatchTrackballEvent(ev);
    }

    private void notifyUserInteraction() {
        activity.onUserInteraction();
    }

    @Override
    public void onTabSelected(int index) {
        // Computes how many pages to move and steps one page at a time. For example, tapping tab 3
        // while on page 1 gives direct = 2, so two calls move the pager through page 2 to page 3;
        // tapping tab 0 from page 2 gives -2 and steps back twice.
        int direct = index - pager.getCurrentItem() % 4;
        for (int i = 0; i < (direct > 0 ? direct : -direct); i++) {
            pager.setCurrentItem(direct > 0 ? 1 + pager.getCurrentItem() : pager.getCurrentItem() - 1);
        }
    }

    /**
     * Set back to true at the start of each applyCover run and to false when the cached cover
     * could not be loaded and the default cover is used.
     */
    private boolean isCoverLoaded = true;
    /**
     * Builds the page list on the first call only. Idea content gets four pages whose index is
     * also their template style; comment content gets one page, always styled as template 2 with
     * the scroll layout's padding removed. loadCover starts after every page exists, because
     * applyCover loops over the full list.
     */
    public List<View> getPages() {
        if (pages == null) {
            pages = new ArrayList<View>();
            SharePageView rootView;

            int pageCount = 4;
            if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                pageCount = 1;
            }
            for (int i = 0; i < pageCount; i++) {
                rootView = new SharePageView(activity);
                int pageIndex = 0;
                if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                    pageIndex = 2;
                } else {
                    pageIndex = i;
                }
                rootView.updateStyle(false, contentType == ShareContentType.SHARE_TYPE_COMMENT ? true : false, isNight, pageIndex);
                if(contentType == ShareContentType.SHARE_TYPE_COMMENT){
                    View v = rootView.findViewById(R.id.share_book_scroll_layout);
                    v.setPadding(0, 0, 0, 0);
                }
                bindPage(rootView, isNight, pageIndex);
                pages.add(rootView);
            }
            loadCover();
        }
        return pages;
    }

    /**
     * Rebinds every page with its own index after the note check changes idea. It first derives
     * imagePath from imageUrl's hash when it is still empty, the same way loadCover does when
     * imageUrl is set.
     */
    private void refreshPages(boolean isCoverLoaded) {
        if (TextUtils.isEmpty(imagePath)) {
            imagePath = PATH.getCacheDir() + imageUrl.hashCode();
        }
        for (int i = 0; i < pages.size(); i++) {
            bindPage((SharePageView) pages.get(i), isNight, i);
        }
    }

    /**
     * Fills one page. Comments get a star row built from the vote count. Idea cards get a header
     * whose name is the nickname, then the user name, then a fixed default, with a suffix that
     * depends on whether idea is empty. The idea, digest, book and QR sections follow in that
     * order, and the digest step decides the final visibility of contentView.
     */
    private void bindPage(SharePageView rootView, boolean isNight, int pageIndex) {
        if (rootView != null) {
            if (contentType == ShareContentType.SHARE_TYPE_COMMENT) {
                showRating(rootView, arguments.getInt(KEY_VOTE_NUM));
            } else {
                String userName = (TextUtils.isEmpty(Account.getInstance().getNickName()) ? (TextUtils.isEmpty(Account.getInstance()
                        .getUserName()) ? "我" : Account.getInstance().getUserName()) : Account.getInstance().getNickName())
                        + (TextUtils.isEmpty(idea) ? "的摘录" : "的读书手札");
                showUserInfo(rootView, Account.getInstance().getUserCover(), userName, Util.getDateStr(new Date(Util.getServerTimeOrPhoneTime())));
            }
            showIdea(rootView,pageIndex);
            showDigest(rootView, digest);
            showBookInfo(rootView, bookName, author);
            showQrCode(rootView, pageIndex);
        }
    }

    /**
     * The QR code is 50 dp square, drawn in two resource colours with error-correction level L.
     * The first successful bitmap is cached in qrBitmap and returned for every page. If creation
     * throws, the stack trace is printed and the still-null field is returned.
     */
    private Bitmap createQrCode(String bookURL, String logoPath, int pageIndex) {
        if (qrBitmap == null) {
            try {
                int side = Util.dipToPixel(getContext(), 50);
                int backColor = getContext().getResources().getColor(R.color.fcfcfc);
                int foreColor = getContext().getResources().getColor(R.color.item_h1_text_color);
                qrBitmap = QrCodeUtil.createQrCodeBitmap(bookURL, side, side, backColor, foreColor, null, logoPath, ErrorCorrectionLevel.L);
                return qrBitmap;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return qrBitmap;
    }

    private String noteImageUrl;
    private boolean isNoteChecking;
    private boolean noteCheckRequested = false;

    /**
     * The cover cache file is named by the hash of imageUrl, or, when imageUrl is empty and bookId
     * is set, of the cover download URL plus bookId before appendURLParam adds its parameters. An
     * existing file is applied at once; otherwise it is downloaded to that path.
     */
    private void loadCover() {
        if (pages != null && pages.size() >= 1) {
            if (TextUtils.isEmpty(imagePath)) {
                imagePath = PATH.getCacheDir() + (StringUtil.isEmpty(imageUrl) && !StringUtil.isEmpty(bookId) ? URL.URL_COVER_DOWNLOAD + bookId : imageUrl).hashCode();
            }
            if (!FILE.isExist(imagePath)) {
                String url = imageUrl;
                if (StringUtil.isEmpty(imageUrl) && !StringUtil.isEmpty(bookId)) {
                    url = URL.URL_COVER_DOWNLOAD + bookId;
                    url = URL.appendURLParam(url);
                }
                HttpChannel c = new HttpChannel();
                c.setEventListener(new HttpEventListener() {

                    @Override
                    public void onHttpEvent(HttpClientBase mgr, int statuCode, Object obj) {

                        switch (statuCode) {
                            // Status codes 0 and 7 both lead to applyCover marked as coming from
                            // the network, so a missing file still falls back to the default
                            // cover; other statuses are ignored.
                            case 0:
                                applyCover(true, false);
                                break;
                            case 7:
                                applyCover(true, false);
                                break;
                        }
                    }
                });
                c.downloadFile(url, imagePath);
            } else {
                applyCover(false, false);
            }
        }
    }

    /**
     * Runs on the UI thread because it is called from download callbacks. The cached file is read
     * through VolleyLoader, with the default cover drawable used when that fails. isFromShareView
     * limits the update to the off-screen sharePage built by prepareShare and leaves the pager
     * pages alone.
     */
    private void applyCover(final boolean isFromNet, final boolean isFromShareView) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                isCoverLoaded = true;
                Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
                if (bitmap == null) {
                    // just for default book image can not download
                    isCoverLoaded = false;
                    bitmap = VolleyLoader.getInstance().get(getContext(), R.drawable.img_book_cover_default);
                }
                if (!isFromShareView) {
                    int size = pages.size();
                    for (int i = 0; i < size; i++) {
                        ((MultiShapeView) pages.get(i).findViewById(R.id.id_book)).setImageBitmap(bitmap);
                        setBlurredCover(((SharePageView)pages.get(i)).getBackgroundDrawable(), imagePath,i);
                    }
                }
                if (sharePage != null) {
                    ((MultiShapeView) sharePage.findViewById(R.id.id_book)).setImageBitmap(bitmap);
                    setBlurredCover(sharePage.getBackgroundDrawable(), imagePath, pager.getCurrentItem());
                    // A cover that arrives after prepareShare has already produced the share image
                    // causes sharePage to be drawn again and saved over noteImageUrl, so the
                    // shared picture includes the real cover.
                    if (isFromNet && !TextUtils.isEmpty(noteImageUrl)) {
                        // 封面下载完成后重新生成分享图片缓存
                        Bitmap cacheBitmap = BitmapUtil.getViewBitmap(sharePage);
                        BitmapUtil.saveBitmap(cacheBitmap, noteImageUrl);
                    }

                }

            }
        });
    }

    /**
     * The first setScore argument is always 5.0F, and the second is the vote count from the
     * arguments.
     */
    private void showRating(SharePageView pageView, int voteNum) {
        if(pageView != null) {
            pageView.userLayout.setVisibility(View.GONE);
            pageView.contentView.setVisibility(View.VISIBLE);
            ((StarView) pageView.findViewById(R.id.id_share_comment)).setScore(5.0F, voteNum);
        }
    }

    /**
     * Hides the note section when idea is empty, which for idea cards is the case until a note
     * check passes. Template 3 adds 6.6 dp of bottom padding under the text.
     */
    private void showIdea(SharePageView pageView, int pageIndex) {
        if(pageView != null) {
            DashTextView textIdeaView = (DashTextView) pageView.findViewById(R.id.id_book_idea);
            if (StringUtil.isEmpty(idea)) {
                pageView.ideaLayout.setVisibility(View.GONE);
            } else {
                if(ideaText == null){
                    textIdeaView.setText(idea);
                }else{
                    SpannableStringBuilder textSpan = SpannableStringBuilder.valueOf(ideaText);
                    textIdeaView.setText(textSpan);
                }
                if (pageIndex == 3) {
                    textIdeaView.setPadding(0, 0, 0, Util.dipToPixel(getContext(), 6.6f));
                }
                pageView.ideaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showDigest(SharePageView pageView, String digestText) {
        if(pageView != null) {
            if (!TextUtils.isEmpty(digestText)) {
                pageView.contentView.setVisibility(View.VISIBLE);
                pageView.contentView.setText(digestText);
            } else {
                pageView.contentView.setVisibility(View.GONE);
            }
        }
    }

    private void showBookInfo(SharePageView pageView, String bookName, String authorName) {
        if(pageView != null) {
            ((TextView) pageView.findViewById(R.id.id_book_name)).setText(bookName);
            ((TextView) pageView.findViewById(R.id.id_book_author)).setText(authorName);
        }
    }

    /**
     * The flag is true only on template 3 while night mode is off.
     */
    private void showQrCode(SharePageView pageView, int pageIndex) {
        if(pageView != null) {
            boolean isNightedStyle = ConfigMgr.getInstance().getGeneralConfig().mEnableNight == false && pageIndex == 3;
            ImageView imageView = (ImageView) pageView.findViewById(R.id.id_iv_qr_code);
            drawQrCode(imageView, pageIndex, isNightedStyle);
        }
    }

    private void drawQrCode(ImageView imageView, int pageIndex, boolean isNightedStyle) {
        // The QR target is the share base URL alone when bookId is empty or "0"; otherwise it adds
        // the book path, the account user name and fixed tracking parameters. The local imageUrl
        // and imagePath here are distinct from the cover fields of the same names.
        StringBuilder urlBuilder = new StringBuilder(URL.URL_SHARE_BASE);
        if(!TextUtils.isEmpty(bookId) && !bookId.equals("0")){
            urlBuilder.append("/share/").append(bookId).append("?shareUsr=").append(Account.getInstance().getUserName())
                    .append("&isCode=1&logCa=share_show").append("&p2=").append(Device.P2);
        }
        String imageUrl = urlBuilder.toString();
        String imagePath = PATH.getCacheDir() + imageUrl.hashCode() + "_dr";
        int padding = Util.dipToPixel(getContext(), 1);
        imageView.setPadding(padding, padding, padding - 1, padding);
        imageView.setBackgroundColor(getContext().getResources().getColor(R.color.fcfcfc));
        imageView.setImageBitmap(createQrCode(imageUrl, imagePath, pageIndex));
    }


    /**
     * Only template 2 and comment cards get a blurred cover background; other pages keep their own
     * background. The bitmap is loaded and blurred on the calling thread, and only the
     * setCoverBitmap call is posted to the UI thread, where a null drawable or failed blur leaves
     * the background unchanged.
     */
    private void setBlurredCover(final SharePageBackground drawable, String imagePath, final int pageIndex) {
        if(pageIndex == 2 || contentType == ShareContentType.SHARE_TYPE_COMMENT) {

            Bitmap bitmap = VolleyLoader.getInstance().get(imagePath, 0, 0);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.share_book_default_cover_icon);
            }
            final Bitmap blurBitmap = ImageBlur.blurScaledBitmapWithShade(bitmap, 30, 40, 5);
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (drawable == null) {
                        return;
                    }
                    if(blurBitmap != null) {
                        drawable.setCoverBitmap(blurBitmap);
                    }
                }
            });
        }
    }

    /**
     * Both flags are set before posting. isNoteChecking blocks the share button until any callback
     * arrives, and noteCheckRequested stops show() from sending a second request. The note text is
     * sent as a signed, form-encoded body built by buildQuery.
     */
    private void checkShareNote() {
        isNoteChecking = true;
        noteCheckRequested = true;
        String baseUrl = URL.appendURLParam(URL.URL_SHARE_NOTE_CHECK);
        ArrayMap<String, String> bodyData = new ArrayMap<>();
        bodyData.put("content", noteText);
        BaseAccountLogin.signParams(bodyData);
        PluginRely.IPluginHttpListener listener = new PluginRely.IPluginHttpListener() {

            @Override
            public <T> void onHttpEvent(int eventType, Object object, Object... vals) {
                // Any reply clears the checking flag. Event type 5 with a String object is parsed
                // as JSON: code 0 passes the int "body" to onNoteChecked, and any other code
                // counts as a failure. Event type 0 is also a failure, and other event types
                // change nothing else.
                isNoteChecking = false;
                switch (eventType) {
                    case 5:
                        if (object != null && object instanceof String) {
                            JSONObject obj = JSON.parseObject((String) object);
                            if (obj != null) {
                                int rspCode = obj.getIntValue("code");
                                if (rspCode == 0) {
                                    int checkResult = obj.getIntValue("body");
                                    onNoteChecked(checkResult);
                                } else {
                                    onNoteCheckFailed();
                                }
                            }
                        } else {
                            onNoteCheckFailed();
                        }
                        break;
                    case 0:
                        onNoteCheckFailed();
                        break;
                }
            }
        };
        try {
            PluginRely.postUrlString(false, baseUrl, listener, null, buildQuery(bodyData));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            onNoteCheckFailed();
        }
    }

    /**
     * Skips null entries and entries whose key or value is empty, URL-encodes only the values,
     * joins pairs with "&" and trims the trailing one. For example {content: "a b"} gives
     * "content=a+b", and an empty or fully skipped map gives "".
     */
    private static String buildQuery(Map<String, String> kvParams) {
        StringBuilder buff = new StringBuilder(10);
        buff.setLength(0);
        for (Map.Entry<String, String> entry : kvParams.entrySet()) {
            if (entry == null) {
                continue;
            }
            String key = entry.getKey();
            String value = entry.getValue();
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                continue;
            }
            buff.append(entry.getKey()).append("=").append(URLEncoder.encode(entry.getValue())).append("&");
        }
        String params = buff.toString();
        if (params.length() < 1) {
            return "";
        }
        return params.substring(0, params.length() - 1);
    }

    /**
     * A result of 1 counts as passing and moves noteText into idea; any other value leaves idea
     * empty and shows a toast. In both cases the pages are rebound and show() is called again,
     * which now reaches super.show() because noteCheckRequested is already true.
     */
    private void onNoteChecked(final int result) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isOK = result == 1;
                idea = isOK ? noteText : "";
                if (!StringUtil.isEmpty(idea)) {
                    ideaText = ZyEditorHelper.fromHtml(idea);
                }
                refreshPages(false);
                adapter.notifyDataSetChanged();
                if (!isOK) {
                    APP.showToast(R.string.share_note_check_not_pass);
                }
                show();
            }
        });

    }

    /**
     * Resetting noteCheckRequested lets a later show() call send the check again. The progress
     * dialog is hidden on the UI thread, a failure toast is shown, and the card is closed if it is
     * visible.
     */
    private void onNoteCheckFailed() {
        noteCheckRequested = false;
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                APP.hideProgressDialog();
            }
        });
        PluginRely.showToast(R.string.share_note_check_fail);
        if (isShowing()) {
            dismiss();
        }
    }
}
