/*
 * Runs an input bar with an emoticon panel beneath it. The panel is sized to the soft keyboard
 * height that was last measured, so switching between the keyboard and the panel keeps the layout
 * in place. One of the initControlBar methods must run first. It sets the mode, binds the edit
 * text and control-bar views, and wires the click, key and text listeners through bindListeners;
 * until then setVisibility forces GONE. A global-layout listener calls checkKeyboardChange, which
 * compares visible-frame heights, stores any new keyboard height through ZyEditorHelper and
 * resizes the panel with applyKeyboardHeight. The host forwards pause, resume, multi-window and
 * configuration changes so that state, saved height and listener registration stay in step.
 */
package com.torbedor.iReader.ui.view.widget.editor;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.AppFlags;
import com.torbedor.iReader.ui.view.widget.editor.PublisherEventHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotLayoutMetrics;
import com.torbedor.iReader.ui.view.widget.editor.emot.ZyEditorEmotView;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑器 整体 view<p/>
 * 外界隐藏后 可通过 {@link #onPause()} / {@link #onResume()} 保存与恢复编辑器状态
 */
public class ZyEditorView extends FrameLayout implements View.OnClickListener {

    /**
     * 状态  输入框  or 表情界面
     */
    private static final int STATE_KEYBOARD   = 1;
    /**
     * applyState treats these two values differently: STATE_KEYBOARD hides the soft keyboard and
     * refreshes the emoticon panel content, while STATE_EMOT asks for the soft keyboard and puts
     * the panel into its loading view.
     */
    private static final int STATE_EMOT       = 2;
    /**
     * 模式  全屏 or 与 评论/回复 共用
     */
    private static final int MODE_FULL_SCREEN = 1;
    /**
     * MODE_FULL_SCREEN is set by the initControlBar overload that receives an external ZyEditText.
     * MODE_WITH_EDIT is set by the other two initializers, which use the edit text inside this
     * layout.
     */
    private static final int MODE_WITH_EDIT   = 2;
    /**
     * 首次打开键盘失败时 延迟再次打开
     */
    private static final int KEYBOARD_HIDE_DELAY = 400;

    /**
     * 键盘/表情布局高度
     */
    private int       keyboardHeight;
    /**
     * keyboardHeight holds the height last applied to the emoticon panel, without bottom padding.
     * bottomInset is the bottom offset read by updateBottomInset; it stays 0 when the offset
     * cannot be read or exceeds navigationHeight.
     */
    private int       bottomInset;      // 底部导航兼容处理
    /**
     * Includes one extra dp for the divider and acts as the upper bound when bottomInset is
     * checked.
     */
    private int       navigationHeight; // 底部导航条高度

    /**
     * 表情 保存恢复状态
     */
    private int lastDisplayHeight;     // 当前显示高度
    /**
     * lastDisplayHeight is zeroed by every applyKeyboardHeight call. heightBeforeMultiWindow keeps
     * a copy taken on entering multi-window, which onMultiWindowModeChanged writes back on
     * leaving.
     */
    private int heightBeforeMultiWindow;

    private Context                   context;
    /**
     * Remembers the observer the layout listener was added to. registerLayoutListener compares it
     * with getViewTreeObserver and moves the listener when the observer has changed.
     */
    private ViewTreeObserver          treeObserver;
    // 重要：注册/反注册
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Fetched lazily from the application context by showKeyboard or hideKeyboard, whichever runs
     * first.
     */
    private InputMethodManager        inputMethodManager;
    /**
     * Holds STATE_KEYBOARD or STATE_EMOT once the editor has been shown; it is 0 before that.
     */
    private int state;
    /**
     * -1 until an initControlBar method runs; setVisibility checks this value and keeps the view
     * GONE.
     */
    private int mode; // set in init
    /**
     * Set by onPause only while visible and cleared by onResume. While it is true,
     * onAttachedToWindow leaves listener registration to onResume.
     */
    private boolean needResume;
    /**
     * Updated by onMultiWindowModeChanged; refreshMultiWindowFlag can only switch it from false to
     * true.
     */
    private boolean multiWindowMode;
    // 输入内容最大限制
    private int     maxLength;
    /**
     * 超出最大字数时的提示
     */
    @VersionCode(750)
    private String countPrompt;

    /**
     * Full-screen mode uses countColorOver once the formatted length exceeds maxLength; the other
     * mode uses it once the remaining count goes negative.
     */
    private int    countColorNormal; // 字数统计颜色 黑
    private int    countColorOver;   // 字数统计颜色 红
    /**
     * updateEditTextHint compares against this key and clears the text only when the key changes.
     */
    private String cacheKey;         // 缓存的关键字

    /** 编辑器入口类型 */
    private int    entrance;
    // 是否已通知 UI 显示
    private boolean shownNotified;

    /**
     * Stays false until initAuthInsertImg(true) or an auth response grants image insertion. A
     * non-empty insertImgToast marks a known refusal, which checkInsertImg shows without asking
     * the server again.
     */
    private boolean     insertImgAuthorized;
    private String      insertImgToast;
    /**
     * Created on the first auth request and reused afterwards. authRequesting stops a second
     * request from starting while one is pending.
     */
    private HttpChannel authChannel;
    private boolean     authRequesting;

    /**
     * 全屏 view member
     */
    private ZyEditText     editText;
    /**
     * Found in initView; the other view members are looked up by the initControlBar variant that
     * runs.
     */
    private ZyEditorEmotView emotView;
    private ImageView      switchIcon;          // 标志 点击进入 键盘表情
    private TextView       submitButton;        // 提交按钮
    private TextView       countView;           // 字数统计
    /**
     * Bound only in the non-full-screen modes; a tap on it hides the editor through
     * setVisibility(INVISIBLE).
     */
    private View           adjustStub;

    /**
     * Bound only for entrance 1 (image) and entrances 1 and 98 (book). Each icon's tag caches the
     * last overflow flag, and the check methods read that tag.
     */
    private ImageView      insertImgIcon;
    private ImageView      insertBookIcon;

    /**
     * Bound only for entrance 1. The tags of the bold and red icons hold their current selected
     * state, and the toggle methods read them.
     */
    private View       styleButton;
    private ImageView  boldIcon;
    private ImageView  redIcon;
    /**
     * Applied as a colour filter to the insert icons while image insertion is unauthorised or a
     * count overflows.
     */
    private int        iconTintColor;
    /**
     * The control bar visible in the current mode; its height joins the panel height in
     * full-screen mode.
     */
    private View       controlBar;

    /**
     * Set by initBEvent and passed to ZyEditorHelper.checkItemClick when an emoticon is tapped.
     */
    private String bookId;
    private String bookName;

    /**
     * uiListener gets show(top, height) once per showing and hide() whenever the view is hidden.
     */
    private ZyEditorHelper.IUIListener       uiListener;
    private ZyEditorHelper.IInteractListener interactListener;

    /**
     * All three constructors delegate to initView, so the emoticon panel and the saved heights are
     * ready whichever one is used.
     */
    public ZyEditorView(Context context) {
        super(context);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ZyEditorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Loads the saved keyboard height, colours and navigation height, then inflates the shared
     * layout. The mode-specific views are left for the initControlBar methods.
     */
    private void initView(Context context) {
        this.context = context;
        keyboardHeight = ZyEditorHelper.getKeyboardHeight();
        countColorNormal = getResources().getColor(R.color.color_59222222);
        countColorOver = getResources().getColor(R.color.color_FFE8554D);
        iconTintColor = getResources().getColor(R.color.color_80FFFFFF);
        navigationHeight = ZyEditorHelper.getNavigationHeight(this.context);
        // 分割线1 像素
        navigationHeight += Util.dipToPixelRounded(1);

        // Inflated without a parent and added with WRAP_CONTENT height, so the root follows
        // whatever height is later set on the emoticon panel.
        View rootView = LayoutInflater.from(this.context).inflate(R.layout.zyeditor_layout, null);
        addView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        emotView = (ZyEditorEmotView) findViewById(R.id.zyeditor_emot_layout);

        needResume = false;
        multiWindowMode = false;
        // Leaving mode at -1 makes setVisibility force GONE until one of the initControlBar
        // methods has bound the views it dereferences.
        mode = -1;
    }

    /**
     * Sets the state, swaps the switch icon for the current mode and shows or hides the soft
     * keyboard. The panel height is recomputed only when the current height would be wrong for the
     * new state.
     */
    private void applyState(int status) {
        state = status;
        // In STATE_KEYBOARD the panel content is refreshed and the soft keyboard is hidden.
        if (STATE_KEYBOARD == state) {
            switchIcon.setImageResource(MODE_FULL_SCREEN == mode ?
                    R.drawable.zyeditor_switch_keyboard_fullscreen : R.drawable.zyeditor_switch_keyboard);
            emotView.refreshContent();
            hideKeyboard();
        } else if (STATE_EMOT == state) {
            // In STATE_EMOT the soft keyboard is requested first and the panel switches to its
            // loading view.
            showKeyboard();
            switchIcon.setImageResource(MODE_FULL_SCREEN == mode ?
                    R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
            emotView.showLoading();
        }

        // 多窗口 或 表情面板尚无高度时 重新应用高度
        if (isInMultiWindowMode() || (STATE_KEYBOARD == state && emotView.getLayoutParams().height == 0)) {
            // For example, in multi-window mode computeKeyboardHeight returns 0 in STATE_EMOT,
            // collapsing the panel. In STATE_KEYBOARD it returns DEFAULT_KEYBOARD_HEIGHT, and that
            // default also fills a panel that still has height 0.
            applyKeyboardHeight(computeKeyboardHeight());
        }
    }

    /**
     * Flips between the two states; the expression-click event is tracked only on the switch into
     * STATE_KEYBOARD.
     */
    private void toggleState() {
        if (STATE_KEYBOARD == state) {
            applyState(STATE_EMOT);
        } else {
            applyState(STATE_KEYBOARD);
            PublisherEventHelper.trackExpressionClick(entrance, isIdeaInBook());
        }
    }

    /**
     * 是否是 想法 编辑器
     */
    public boolean isIdeaInBook() {
        // True whenever a submit button was bound and is visible. checkSubmit uses this to skip
        // its network check.
        return submitButton != null && submitButton.getVisibility() == View.VISIBLE;
    }

    // ---------------------------- outside invked ----------------------------

    @Override
    public void onClick(View v) {
        // Dispatches by view identity; views never bound for the current mode stay null and take
        // no branch. The switch icon uses a 200 ms debounce, and the other actions use the default
        // Util.inQuickClick window.
        if (v == switchIcon) {
            if (!Util.inQuickClick(200)) {
                toggleState();
            }
        } else if (v == submitButton) {
            // checkSubmit runs before the listener null check, so its tracking and toasts happen
            // even when no listener is set.
            if (!Util.inQuickClick() && checkSubmit()) {
                if (interactListener != null)
                    interactListener.submit(this, editText.getTextFormated());
            }
        } else if (v == adjustStub) {
            // Goes through the overridden setVisibility, so focus is cleared, the keyboard hidden
            // and uiListener.hide called.
            setVisibility(View.INVISIBLE);
        } else if (v == insertImgIcon) {
            if (!Util.inQuickClick() && checkInsertImg()) {
                if (interactListener != null)
                    interactListener.insertImg(this);
            }
        } else if (v == insertBookIcon) {
            if (!Util.inQuickClick() && checkInsertBook()) {
                if (interactListener != null)
                    interactListener.insertBook(this, editText.getBookIds());
            }
        } else if (v == styleButton) {
            if (!Util.inQuickClick()) {
                showStyleButtons();
            }
        } else if (v == boldIcon) {
            if (!Util.inQuickClick()) {
                toggleBold();
            }
        } else if (v == redIcon) {
            if (!Util.inQuickClick()) {
                toggleRed();
            }
        } else if (v == editText) {
            // A tap on the text re-opens the panel only when it is collapsed in STATE_EMOT; see
            // showKeyboardFromEmot.
            showKeyboardFromEmot();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Before initialization the requested visibility is ignored and the view stays GONE.
        if (mode == -1) {
            super.setVisibility(GONE);
        } else {
            super.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                // Reset on each show so checkKeyboardChange reports show to uiListener once for
                // this showing.
                shownNotified = false;
                EmotPackManager.refreshPacks();
                refreshMultiWindowFlag();
                updateBottomInset();
                // The state is set before computeKeyboardHeight, so in multi-window or full-screen
                // landscape the panel starts at 0 while the keyboard opens. Otherwise it starts at
                // the saved keyboard height.
                state = STATE_EMOT;
                applyKeyboardHeight(computeKeyboardHeight());
                // Focus is requested before applyState asks the input method to show the keyboard
                // for editText.
                editText.requestFocus();
                applyState(STATE_EMOT);
                PublisherEventHelper.trackShow(entrance, isIdeaInBook());
            } else {
                // Clears focus and hides the keyboard before telling uiListener the editor is
                // gone.
                editText.clearFocus();
                hideKeyboard();
                if (uiListener != null) {
                    uiListener.hide();
                }
            }
        }
    }

    /**
     * Does nothing unless onPause ran while the editor was visible.
     */
    public void onResume() {
        if (needResume) {
            updateBottomInset();
            // 还原键盘/表情状态
            needResume = false;
            // With STATE_EMOT the listener is registered after 500 ms, which is after the 200 ms
            // restore below. Otherwise it is registered on the next loop pass.
            int delayTime = 0;
            // State is restored only when the editor is visible and the panel has a height; a
            // collapsed panel is left collapsed.
            if (getVisibility() == View.VISIBLE && emotView.getLayoutParams().height > 0) {
                if (STATE_EMOT == state) {
                    delayTime = 500;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            editText.requestFocus();
                            applyState(state);
                        }
                    }, 200);
                } else {
                    editText.requestFocus();
                }
            }

            // 延迟注册布局监听器
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    registerLayoutListener();
                }
            }, delayTime);
        }
    }

    /**
     * Only acts while visible, so onResume restores nothing for a hidden editor. The listener is
     * removed so layout passes during the pause are not taken as keyboard changes.
     */
    public void onPause() {
        if (getVisibility() == View.VISIBLE) {
            needResume = true; // resume 将执行
            // 保存输入框内容
            editText.saveCache(entrance);
            // 反注册布局监听器
            unregisterLayoutListener();
            // The keyboard is hidden only when it was requested in STATE_EMOT with the panel open.
            if (STATE_EMOT == state && emotView.getLayoutParams().height > 0) {
                hideKeyboard();
            }
        }
    }

    /**
     * 多窗口模式切换
     */
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Entering multi-window keeps lastDisplayHeight aside because applyKeyboardHeight below
        // resets it to 0.
        multiWindowMode = isInMultiWindowMode;
        if (multiWindowMode) {
            heightBeforeMultiWindow = lastDisplayHeight;
        }
        if (getVisibility() == View.VISIBLE) {
            int keyboardHeight = computeKeyboardHeight();
            applyKeyboardHeight(keyboardHeight);
            // State is re-applied when the keyboard was showing over an open panel, or when the
            // computed height is the -1 value that applyKeyboardHeight treats apart.
            if ((STATE_EMOT == state && emotView.getLayoutParams().height > 0) || -1 == keyboardHeight) {
                editText.requestFocus();
                applyState(state);
            }
        }
        // 退出多窗口时 恢复 lastDisplayHeight
        if (!multiWindowMode) {
            // Leaving multi-window restores the value saved on entry instead of the 0 left by
            // applyKeyboardHeight.
            lastDisplayHeight = heightBeforeMultiWindow;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape re-requests the keyboard for an open STATE_EMOT panel. Portrait replaces
        // DEFAULT_KEYBOARD_HEIGHT, used in landscape full screen, with the height
        // computeKeyboardHeight now gives.
        if (getVisibility() == View.VISIBLE) {
            // 横竖屏UI状态切换
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (STATE_EMOT == state && emotView.getLayoutParams().height > 0) {
                    showKeyboard();
                }
            } else if (STATE_KEYBOARD == state
                    && !isInMultiWindowMode()
                    && EmotLayoutMetrics.DEFAULT_KEYBOARD_HEIGHT == emotView.getLayoutParams().height) {
                applyKeyboardHeight(computeKeyboardHeight());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // The listener is removed before super.onDetachedFromWindow runs, and the keyboard is
        // hidden after it.
        unregisterLayoutListener();
        super.onDetachedFromWindow();
        hideKeyboard();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When a resume is pending, onResume registers the listener after its restore delay
        // instead.
        if (!needResume) {
            registerLayoutListener();
        }
    }

    // ---------------------------- kb char emot switch ----------------------------

    /**
     * 打开键盘
     */
    private void showKeyboard() {
        // If the first showSoftInput call returns false, one more attempt is posted after
        // KEYBOARD_HIDE_DELAY ms. RuntimeExceptions from the input method manager are swallowed.
        if (context != null) {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            try {
                boolean show = inputMethodManager.showSoftInput(editText, 0);
                if (!show) {
                    editText.postDelayed(new Runnable() {
                        public void run() {
                            inputMethodManager.showSoftInput(editText, 0);
                        }
                    }, KEYBOARD_HIDE_DELAY);
                }
            } catch (RuntimeException ignored) {}
        }
    }

    /**
     * 关闭键盘
     */
    private void hideKeyboard() {
        if (context != null) {
            if (inputMethodManager == null) {
                inputMethodManager = (InputMethodManager) APP.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            }
            // Hides only when the input method manager reports itself active, using the edit
            // text's window token.
            if (inputMethodManager.isActive()) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        }
    }

    /**
     * 根据可见区域高度变化 判断键盘弹出/隐藏 并更新键盘高度
     */
    private void checkKeyboardChange() {
        // Works only while visible and outside multi-window. Each layout pass compares the new
        // visible frame height with lastDisplayHeight, which is also updated here.
        if (getVisibility() == View.VISIBLE && !isInMultiWindowMode()) {
            final Rect rect = new Rect();
            getRootView().getWindowVisibleDisplayFrame(rect);

            int windowVisibleDisplayHeight = rect.bottom - rect.top;
            final int screenHeight = getRootView().getHeight();

            int diffWindowDisplay; // 键盘弹出/隐藏时 高之差
            // When lastDisplayHeight is 0, as after applyKeyboardHeight, the whole visible height
            // counts as the difference and becomes the new baseline.
            if (lastDisplayHeight == 0) {
                lastDisplayHeight = windowVisibleDisplayHeight;
                diffWindowDisplay = lastDisplayHeight;
            } else {
                diffWindowDisplay = lastDisplayHeight - windowVisibleDisplayHeight;
                lastDisplayHeight = windowVisibleDisplayHeight;
            }
            // 高度变化不足屏高的1/4 或 超过屏高的0.8 不视为键盘弹出/隐藏
            if (Math.abs(diffWindowDisplay) * 4 < screenHeight
                    || diffWindowDisplay > screenHeight * 0.8) {
                return;
            }

            // A positive difference means the visible frame shrank. For example, on a 1920 px root
            // a drop from 1800 to 1000 gives 800: 800 * 4 is at least 1920 and 800 is at most
            // 1536, so it counts as the keyboard opening.
            if (diffWindowDisplay > 0) {
                // 键盘高 = 屏幕高 - 可见区域高 - 状态栏 - 底部导航
                int mEmotHeight = screenHeight - lastDisplayHeight;
                int statusBarHeight = 0;
                // In landscape the status bar height is subtracted only when the read config
                // enables the system bar.
                if (ZyEditorHelper.isLandscape()) {
                    // 横屏
                    if (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
                        statusBarHeight = PluginRely.getStatusBarHeight();
                    }
                } else {
                    // In portrait the height comes from PluginRely for a transparent-status-bar
                    // ActivityBase. Otherwise it is the top of the Rect read from the root view's
                    // mFrameOffsets field, and it stays 0 if that read fails.
                    if (context instanceof ActivityBase && ((ActivityBase) context).isTransparentStatusBarAble()) {
                        // 状态栏透明
                        statusBarHeight = PluginRely.getStatusBarHeight();
                    } else {
                        try {
                            Object obj = Util.getField(this.getRootView(), "mFrameOffsets");
                            if (obj != null && obj instanceof Rect) {
                                statusBarHeight = ((Rect) obj).top;
                            }
                        } catch (Exception ignored) {}
                    }
                }
                // The inset is read lazily here when show left it at 0.
                if (bottomInset == 0) {
                    updateBottomInset();
                }
                mEmotHeight = mEmotHeight - statusBarHeight - bottomInset;
                // A new height is saved through ZyEditorHelper and applied at once; an unchanged
                // height skips the relayout.
                if (mEmotHeight != keyboardHeight) {
                    keyboardHeight = mEmotHeight;
                    ZyEditorHelper.setKeyboardHeight(keyboardHeight);
                    applyKeyboardHeight(computeKeyboardHeight());
                }

                // A keyboard seen opening while the state says otherwise switches the state to
                // STATE_EMOT.
                if (STATE_EMOT != state) {
                    applyState(STATE_EMOT);
                }

                if (!shownNotified && uiListener != null) {
                    // top is the visible frame height minus the control bar height plus the status
                    // bar offset, reported once per showing together with keyboardHeight.
                    int top = windowVisibleDisplayHeight - controlBar.getHeight() + statusBarHeight;
                    uiListener.show(top, keyboardHeight);
                    shownNotified = true;
                }
            } else if (emotView.isLoadingVisible()) {
                // 键盘收起
                if (MODE_FULL_SCREEN == mode) {
                    // The frame grew while the panel showed its loading view. In full-screen mode
                    // the panel collapses to 0; otherwise the whole editor is hidden.
                    applyKeyboardHeight(0);
                } else {
                    setVisibility(INVISIBLE);
                }
            }
        }
    }

    /**
     * Keeps at most one listener: a changed or missing observer is replaced after any old
     * registration is removed, and a listener is added only when none is held.
     */
    private void registerLayoutListener() {
        if (treeObserver == null || getViewTreeObserver() != treeObserver) {
            // 切换  treeObserver
            unregisterLayoutListener();
            treeObserver = getViewTreeObserver();
        }
        if (layoutListener == null) {
            // 注册布局监听器
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    checkKeyboardChange();
                }
            };
            treeObserver.addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * The listener is removed only from a live observer using the API-level-appropriate method. It
     * is then dropped either way, so the next register adds a fresh one.
     */
    private void unregisterLayoutListener() {
        if (layoutListener != null) {
            if (treeObserver != null && treeObserver.isAlive()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    treeObserver.removeOnGlobalLayoutListener(layoutListener);
                } else {
                    treeObserver.removeGlobalOnLayoutListener(layoutListener);
                }
            }
            layoutListener = null;
        }
    }

    /**
     * Only turns the flag on, copying APP.isInMultiWindowMode when the current activity is an
     * ActivityBase; a true flag is left for onMultiWindowModeChanged to clear.
     */
    private void refreshMultiWindowFlag() {
        // 界面再次弹出时 重新读取多窗口标记位
        if (!multiWindowMode && APP.getCurrActivity() != null && APP.getCurrActivity() instanceof ActivityBase) {
            multiWindowMode = APP.isInMultiWindowMode;
        }
    }

    // ---------------------------- private invked ----------------------------

    public boolean isInMultiWindowMode() {
        return multiWindowMode;   // 多窗口状态
    }

    /**
     * 多窗口 或 全屏模式横屏时 使用默认高度/0，否则使用保存的键盘高度
     */
    private int computeKeyboardHeight() {
        // In multi-window, or in full-screen mode in landscape, this gives 0 for STATE_EMOT and
        // DEFAULT_KEYBOARD_HEIGHT for STATE_KEYBOARD. In every other case it gives the height
        // saved by ZyEditorHelper.
        return (isInMultiWindowMode() || (MODE_FULL_SCREEN == mode && ZyEditorHelper.isLandscape()))
                ? (STATE_EMOT == state ?
                0 : EmotLayoutMetrics.DEFAULT_KEYBOARD_HEIGHT)
                : ZyEditorHelper.getKeyboardHeight();
    }

    /**
     * Starts from 0 and reads the bottom of the root view's mFrameOffsets Rect only in portrait,
     * outside multi-window and with an Activity context.
     */
    private void updateBottomInset() {
        bottomInset = 0;
        // 竖屏 非多窗口 读取底部偏移
        if (!ZyEditorHelper.isLandscape() && !isInMultiWindowMode() && context instanceof Activity) {
            try {
                Object obj = Util.getField(this.getRootView(), "mFrameOffsets");
                if (obj != null && obj instanceof Rect) {
                    bottomInset = ((Rect) obj).bottom;
                    // A value larger than navigationHeight is discarded. With navigationHeight
                    // 129, a bottom of 126 is kept and 860 resets to 0.
                    if (bottomInset > navigationHeight) {
                        bottomInset = 0;
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    /**
     * 应用键盘/表情布局弹出高
     */
    private void applyKeyboardHeight(int keyboardHeight) {
        // Zeroing lastDisplayHeight makes the next checkKeyboardChange treat the following layout
        // as its new baseline.
        lastDisplayHeight = 0;
        // -1 leaves the panel height untouched; in MODE_WITH_EDIT the control bar gets a 400 dp
        // bottom margin instead.
        if (-1 == keyboardHeight) {
            //点评回复页面
            if (MODE_WITH_EDIT == mode) {
                ((LinearLayout.LayoutParams) controlBar.getLayoutParams()).bottomMargin = Util.dipToPixelRounded(APP.getAppContext(), 400);
            }
        } else {
            // The unpadded height is stored; the argument is then reused for the padded total.
            this.keyboardHeight = keyboardHeight;
            int padding = 0;
            // 需要为底部导航空出空间的页面
            if (bottomInset > 0
                    && APP.getCurrActivity() != null
                    && APP.getCurrActivity() instanceof ActivityCartoon
                    && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
                // Bottom padding equal to bottomInset is added only inside an ActivityCartoon with
                // immersive reading enabled. Otherwise any old padding is cleared.
                padding = bottomInset;
                emotView.setPadding(0, 0, 0, padding);
            } else if (emotView.getPaddingBottom() > 0) {
                emotView.setPadding(0, 0, 0, 0);
            }
            // 应用布局大小 = 键盘高 + 底部导航元素
            keyboardHeight = this.keyboardHeight + padding;
            // For example, height 860 with padding 96 gives 956. Layout params change only when
            // this total differs from the current panel height.
            if (emotView.getLayoutParams().height != keyboardHeight) {
                emotView.getLayoutParams().height = keyboardHeight;
                if (MODE_FULL_SCREEN == mode) {
                    // In full-screen mode the whole view is sized to control bar plus panel. The
                    // other mode clears the margin left by the -1 case.
                    getLayoutParams().height = controlBar.getLayoutParams().height + keyboardHeight;
                } else {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) controlBar.getLayoutParams();
                    if (lp.bottomMargin > 0) {
                        lp.bottomMargin = 0;
                    }
                }
                // A positive height sets up the panel adapters; a height of 0 only requests a
                // layout.
                if (keyboardHeight > 0) {
                    emotView.setupAdapters();
                } else {
                    requestLayout();
                }
            }
        }
    }

    // ---------------------------- handler/update invked ----------------------------

    /**
     * 1 插入表情
     */
    public void clickEmot(EmotPackInfo packInfo, EmotInfo emotInfo) {
        // The tap is tracked before ZyEditorHelper.checkItemClick decides, using the book and
        // entrance from initBEvent, whether the emoticon is inserted.
        PublisherEventHelper.trackStickerClick(entrance, isIdeaInBook(), emotInfo);
        if (ZyEditorHelper.checkItemClick(packInfo, emotInfo, bookId, bookName, entrance)) {
            ZyEditorHelper.EmotSaveFormat info = new ZyEditorHelper.EmotSaveFormat();
            info.emotId = emotInfo.id;
            info.packId = packInfo.id;
            info.name = emotInfo.name;
            info.width = packInfo.show_width;
            info.height = packInfo.show_height;
            info.type = packInfo.type;
            info.strChar = emotInfo.sticker_str;
            // Pack size and type fields are copied into the saved format. The flag passed tells
            // inputEmot whether entrance is 3.
            editText.inputEmot(info, 3 == entrance);
        }
    }

    /**
     * 2 删除表情(一个)
     */
    public void delEmot() {
        // Delegates to editText.delEmot.
        editText.delEmot();
    }

    /**
     * 3 插入书籍
     */
    public void inputBookItem(int bookId, String bookName, String author, String coverUrl) {
        // Copies the book fields into a BookInsertInfo, with the cover URL stored as pic, and
        // hands it to editText.inputBookItem.
        BookInsertInfo info = new BookInsertInfo();
        info.bookId = bookId;
        info.bookName = bookName;
        info.author = author;
        info.pic = coverUrl;
        editText.inputBookItem(info);
    }

    /**
     * 4 插入图片
     */
    public void inputImg(String localPath, String circleId) {
        // Passes the local path and circle id on to editText.inputImg unchanged.
        editText.inputImg(localPath, circleId);
    }

    /**
     * 阅读器内表情推广初始化
     */
    public void initBEvent(String bookId, String bookName, int entrace) {
        // Stores the book and entrance and passes them on to the emoticon panel.
        this.bookId = bookId;
        this.bookName = bookName;
        this.entrance = entrace;
        emotView.setBookInfo(bookId, bookName, entrace);
    }

    // ---------------------------- public interfaces ----------------------------

    /**
     * 初始化全屏模式
     */
    public void initControlBar(int entrace, ZyEditText editText, int maxLength, TextView countView, ZyEditorHelper.IInteractListener interactListener, boolean hasSubmitButton) {
        // Full-screen setup: the edit text and count view come from the caller, and the
        // control-bar views come from the full-screen bar in this layout.
        this.mode = MODE_FULL_SCREEN;
        this.entrance = entrace;
        this.maxLength = maxLength;
        this.interactListener = interactListener;
        this.editText = editText;

        controlBar = findViewById(R.id.zyeditor_controlbar_fullscreen);
        controlBar.setVisibility(VISIBLE);
        switchIcon = (ImageView) findViewById(R.id.zyeditor_iv_switch_fullscreen);
        // The submit button is bound only on request; otherwise it stays null and isIdeaInBook
        // returns false.
        if (hasSubmitButton) {
            submitButton = (TextView) findViewById(R.id.zyeditor_tv_submit_fullscreen);
            findViewById(R.id.zyeditor_stub_submit).setVisibility(VISIBLE);
            submitButton.setVisibility(VISIBLE);
        }
        this.countView = countView;
        // The count starts from the editor_count_default string formatted with maxLength.
        this.countView.setText(String.format(getResources().getString(R.string.editor_count_default), String.valueOf(maxLength)));

        // Entrance 1 binds image, book and style controls. The image icon starts tinted and
        // unauthorised until initAuthInsertImg or an auth response changes that.
        if (1 == entrace) {
            // init insert img
            insertImgIcon = (ImageView) findViewById(R.id.zyeditor_iv_insert_img);
            insertImgIcon.setVisibility(VISIBLE);
            insertImgIcon.setColorFilter(iconTintColor);
            insertImgAuthorized = false;
            // init insert book
            insertBookIcon = (ImageView) findViewById(R.id.zyeditor_iv_insert_book);
            insertBookIcon.setVisibility(VISIBLE);
            // init style
            styleButton = findViewById(R.id.zyeditor_iv_style);
            styleButton.setVisibility(VISIBLE);
            boldIcon = (ImageView) findViewById(R.id.zyeditor_iv_style_bold);
            redIcon = (ImageView) findViewById(R.id.zyeditor_iv_style_red);

            // Bold and red changes from the text update the style icons, and count overflows tint
            // the insert icons.
            editText.setZyUIUpdateListener(new ZyEditText.UiUpdateListener() {
                @Override
                public void onBoldChanged(boolean bold) {
                    updateBoldState(bold);
                }

                @Override
                public void onRedChanged(boolean red) {
                    updateRedState(red);
                }

                @Override
                public void onBookCountChanged(boolean isOverflow) {
                    updateInsertBookOverflow(isOverflow);
                }

                @Override
                public void onImgCountChanged(boolean isOverflow) {
                    updateInsertImgOverflow(isOverflow);
                }
            });
            // Passes false to editText.updateCursor once the listener is set.
            editText.updateCursor(false);
        } else if (98 == entrace) {
            // Entrance 98 binds only the book icon and reacts only to book overflow.
            insertBookIcon = (ImageView) findViewById(R.id.zyeditor_iv_insert_book);
            insertBookIcon.setVisibility(VISIBLE);

            editText.setZyUIUpdateListener(new ZyEditText.UiUpdateListener() {
                @Override
                public void onBoldChanged(boolean bold) {
                }

                @Override
                public void onRedChanged(boolean red) {
                }

                @Override
                public void onBookCountChanged(boolean isOverflow) {
                    updateInsertBookOverflow(isOverflow);
                }

                @Override
                public void onImgCountChanged(boolean isOverflow) {
                }
            });
        }

        // Called last so that every view bound above gets its listener.
        bindListeners();
    }

    /**
     * 初始化插图权限 无权限且无提示时 通过网络校验
     */
    public void initAuthInsertImg(boolean authed, String toast) {
        // Applies only when the image icon exists. Granted clears the tint; refused with a toast
        // records the toast; refused without a toast asks the server.
        if (null != insertImgIcon) {
            insertImgAuthorized = authed;
            if (authed) {
                insertImgIcon.clearColorFilter();
            } else {
                if (StringUtil.isEmpty(toast)) {
                    requestAuthInsertImg();
                } else {
                    insertImgAuthorized = false;
                    insertImgToast = toast;
                }
            }
        }
    }

    /**
     * The response is handled on the UI thread. For event 0 only the in-flight flag is cleared;
     * for event 5 the body is parsed.
     */
    private void requestAuthInsertImg() {
        if (authChannel == null) {
            authChannel = new HttpChannel();
            authChannel.setEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(com.torbedor.net.HttpClientBase absHttpChannel, int event, final Object obj) {
                    switch (event) {
                        case 0:
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    authRequesting = false;
                                }
                            });
                            break;
                        case 5: {
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // Reads caUpImg and upImgToast from the body object; a
                                        // missing body is handled like a parse failure.
                                        JSONObject jobj = new JSONObject(String.valueOf(obj)).optJSONObject("body");
                                        if (jobj == null) {
                                            throw new JSONException("body is null");
                                        }
                                        insertImgAuthorized = jobj.optBoolean("caUpImg");
                                        insertImgToast = jobj.optString("upImgToast");
                                        // A refusal without its own message uses the default
                                        // refusal string, so checkInsertImg shows a toast instead
                                        // of asking again.
                                        if (!insertImgAuthorized && StringUtil.isEmpty(insertImgToast)) {
                                            insertImgToast = APP.getString(R.string.editor_insertimg_auth_default);
                                        }
                                    } catch (JSONException e) {
                                        // After a parse failure the toast is empty, so the next
                                        // click goes back to the server when the network check
                                        // passes.
                                        insertImgAuthorized = false;
                                        insertImgToast = "";
                                    }
                                    // Only a grant clears the tint; a refusal leaves the icon
                                    // tinted.
                                    if (insertImgAuthorized) {
                                        insertImgIcon.clearColorFilter();
                                    }
                                    authRequesting = false;
                                }
                            });
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
        }
        // A request starts only when none is pending; cancel is called on the channel first.
        if (!authRequesting) {
            authChannel.cancel();
            authRequesting = true;
            authChannel.get2(URL.appendURLParam(URL.URL_EDITOR_TOPIC_AUTH));
        }
    }

    /**
     * 初始化小view
     */
    public void initControlBar(int entrace, int maxLength, final ZyEditorHelper.IInteractListener interactListener) {
        // Inline-bar setup: the edit text, switch icon, submit button and count view are taken
        // from the with-edit bar, and Enter key events are disabled.
        this.mode = MODE_WITH_EDIT;
        this.entrance = entrace;
        this.maxLength = maxLength;
        this.interactListener = interactListener;

        controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
        adjustStub = findViewById(R.id.zyeditor_stubview_adjust);
        controlBar.setVisibility(VISIBLE);
        adjustStub.setVisibility(VISIBLE);
        this.editText = (ZyEditText) findViewById(R.id.zyeditor_et_input);
        editText.disableKeyEventEnter();
        switchIcon = (ImageView) findViewById(R.id.zyeditor_iv_switch_withedit);
        submitButton = (TextView) findViewById(R.id.zyeditor_tv_submit_withedit);
        // 【弹幕】点评回复
        if (3 != entrance) {
            // 弹幕无字数统计 故 countView 需加非空验证
            countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
            // Every entrance except 3 gets the count view and the standard submit label; entrance
            // 3 gets its own label and no count view.
            submitButton.setText(getResources().getString(R.string.editor_submit));
        } else {
            submitButton.setText(getResources().getString(R.string.editor_danmu_submit));
        }
        bindListeners();
    }

    /**
     * 非全屏模式初始化
     *
     * @param maxCountPrompt 超出最大字数时的提示 为空时显示字数统计
     */
    @VersionCode(750)
    public void initControlBarNotFullScreen(int entrace, int maxLength,
                                            boolean needEmotSwitch, String submitText,
                                            String maxCountPrompt,
                                            ZyEditorHelper.IInteractListener interactListener) {
        // Every entrance other than 99 uses the plain inline setup, and submitText, maxCountPrompt
        // and needEmotSwitch are not used.
        if (99 != entrace) {
            initControlBar(entrace, maxLength, interactListener);
        } else {
            this.mode = MODE_WITH_EDIT;
            this.entrance = entrace;
            this.maxLength = maxLength;
            this.interactListener = interactListener;

            controlBar = findViewById(R.id.zyeditor_controlbar_withedit);
            adjustStub = findViewById(R.id.zyeditor_stubview_adjust);
            controlBar.setVisibility(VISIBLE);
            adjustStub.setVisibility(VISIBLE);
            this.editText = (ZyEditText) findViewById(R.id.zyeditor_et_input);
            editText.disableKeyEventEnter();
            switchIcon = (ImageView) findViewById(R.id.zyeditor_iv_switch_withedit);
            // With the switch hidden, the right padding is set equal to the left padding.
            if (!needEmotSwitch) {
                switchIcon.setVisibility(GONE);
                editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), editText.getPaddingLeft(), editText.getPaddingBottom());
            }
            submitButton = (TextView) findViewById(R.id.zyeditor_tv_submit_withedit);
            if (!StringUtil.isEmpty(submitText)) {
                submitButton.setText(submitText);
            } else {
                submitButton.setText(getResources().getString(R.string.editor_submit));
            }
            // A non-empty prompt is stored, and bindListeners applies it as the max-length
            // message. An empty prompt binds the count view instead.
            if (!StringUtil.isEmpty(maxCountPrompt)) {
                countPrompt = maxCountPrompt;
            } else {
                countView = (TextView) findViewById(R.id.zyeditor_tv_count_withedit);
            }
            bindListeners();
        }
    }

    @VersionCode(790)
    public int getControlBarHeight() {
        // Returns 0 before initialization or when the bar has not been measured.
        return controlBar != null ? controlBar.getHeight() : 0;
    }

    @VersionCode(750)
    public ZyEditText getViewEditText() {
        // Returns the bound edit text, which is null before any initialization.
        return editText;
    }

    public boolean isModeFullScreen() {
        // True only after the full-screen initControlBar has run.
        return MODE_FULL_SCREEN == mode;
    }

    /**
     * 缓存关键字变化时 清空输入内容并更新提示
     */
    public void updateEditTextHint(String key, String textHint) {
        if (editText != null) {
            // A null key on either side always counts as a change, so the text is cleared and the
            // hint reset.
            if (!(cacheKey != null && key != null && key.equals(cacheKey))) {
                cacheKey = key;
                editText.setText("");
                editText.setHint(textHint);
            }
        }
    }

    /**
     * Listeners are held as given; set them before showing so callbacks are not missed.
     */
    public void setUIListener(ZyEditorHelper.IUIListener uiListener) {
        this.uiListener = uiListener;
    }

    @VersionCode(742)
    public void setInteractListener(ZyEditorHelper.IInteractListener interactListener) {
        this.interactListener = interactListener;
    }

    private void bindListeners() {
        // Needs switchIcon and editText to be bound, so it must run after an initControlBar body.
        // The submit button starts disabled until non-blank text arrives.
        switchIcon.setOnClickListener(this);
        if (submitButton != null) {
            submitButton.setOnClickListener(this);
            submitButton.setEnabled(false);
        }
        if (adjustStub != null) {
            adjustStub.setOnClickListener(this);
        }
        if (insertImgIcon != null) {
            insertImgIcon.setOnClickListener(this);
        }
        if (insertBookIcon != null) {
            insertBookIcon.setOnClickListener(this);
        }
        if (styleButton != null) {
            styleButton.setOnClickListener(this);
        }
        if (boldIcon != null) {
            boldIcon.setOnClickListener(this);
        }
        if (redIcon != null) {
            redIcon.setOnClickListener(this);
        }
        // The input limit with a message is set only for entrance 3, and for entrance 99 when a
        // prompt was given.
        emotView.setEntrance(entrance);
        // 限制输入
        if (3 == entrance) {
            editText.setMaxLength(maxLength, getResources().getString(R.string.editor_danmu_input_limits));
        } else if (99 == entrance) {
            if (!StringUtil.isEmpty(countPrompt)) {
                editText.setMaxLength(maxLength, countPrompt);
            }
        }

        // A tap or a long press on the text re-opens a collapsed panel. The long-click callback
        // returns false.
        editText.setOnClickListener(this);
        editText.setZyOnLongClickListener(new ZyEditText.LongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showKeyboardFromEmot();
                return false;
            }
        });

        // Only an ACTION_DOWN back key with the panel open is consumed; every other key goes on to
        // the edit text.
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean result = false;
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // In full-screen mode the panel collapses to 0 and the state, icon and
                        // loading view are set directly, without asking for the keyboard.
                        // Otherwise the whole editor is hidden.
                        if (STATE_KEYBOARD == state && emotView.getLayoutParams().height > 0) {
                            // 返回键 收起表情面板
                            if (isModeFullScreen()) {
                                applyKeyboardHeight(0);
                                state = STATE_EMOT;
                                switchIcon.setImageResource(MODE_FULL_SCREEN == mode ?
                                        R.drawable.zyeditor_switch_emot_fullscreen : R.drawable.zyeditor_switch_emot);
                                emotView.showLoading();
                            } else {
                                setVisibility(INVISIBLE);
                            }
                            result = true;
                        }
                    }
                }
                return result;
            }
        });

        editText.setZyTextWatcher(new ZyEditText.TextChangeListener() {
            @Override
            public void onBeforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onAfterTextChanged(Editable s) {
                // set submitButton enabled
                if (submitButton != null) {
                    // Whitespace-only text keeps submit disabled.
                    if (s.toString().trim().length() == 0) {
                        submitButton.setEnabled(false);
                    } else {
                        submitButton.setEnabled(true);
                    }
                }

                if (countView != null) {
                    // set text & countView visibility
                    int lenInput = editText.getLengthFormated();
                    if (MODE_FULL_SCREEN == mode) {
                        // Shown as used/max, for example "123/500", and coloured over-limit once
                        // the length passes maxLength.
                        String strCount = lenInput + "/" + maxLength;
                        countView.setText(strCount);
                        if (lenInput > maxLength) {
                            countView.setTextColor(countColorOver);
                        } else {
                            countView.setTextColor(countColorNormal);
                        }
                    } else {
                        // 点评 回复一体
                        int leftInput = maxLength - lenInput;
                        // With maxLength 500: length 495 shows "5" in the normal colour; 520 shows
                        // "-20" in the over colour; 700 shows "-99+"; 100 hides the count.
                        if (leftInput < 11 && leftInput >= 0) {
                            countView.setVisibility(VISIBLE);
                            countView.setText(String.valueOf(leftInput));
                            countView.setTextColor(countColorNormal);
                        } else if (leftInput < 0) {
                            countView.setVisibility(VISIBLE);
                            countView.setText(leftInput >= -99 ? String.valueOf(leftInput) : "-99+");
                            countView.setTextColor(countColorOver);
                        } else {
                            // 剩余字数较多时 不提示
                            countView.setVisibility(GONE);
                        }

                        // When the count is visible but unmeasured, or taller than the edit text
                        // allows beside the switch icon, the minimum height is raised after the
                        // next layout pass.
                        if (countView.getVisibility() == VISIBLE && (countView.getHeight() == 0 || editText.getHeight() < countView.getHeight() + switchIcon.getHeight())) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    int miniHeight = countView.getHeight() + switchIcon.getHeight();
                                    if (editText.getHeight() < miniHeight) {
                                        editText.setMinHeight(miniHeight);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    // 彻底重置
    public void disapear() {
        // Hides through the overridden setVisibility, then drops focus and empties the text.
        setVisibility(INVISIBLE);
        this.editText.clearFocus();
        this.editText.setText("");
    }

    /**
     * 发表成功后 清除草稿内容
     */
    public void submitSuccess() {
        // Calls editText.deleteCache with the current entrance; the submit click path here never
        // calls it, so the host must.
        editText.deleteCache(entrance);
    }

    /**
     * Replaces the style button with the bold and red icons, syncs them to the style at the cursor
     * and fades them in while they slide from 7 and 14 dp to the left.
     */
    private void showStyleButtons() {
        PublisherEventHelper.trackFontClick();
        styleButton.setVisibility(GONE);
        boldIcon.setVisibility(VISIBLE);
        redIcon.setVisibility(VISIBLE);
        updateBoldState(editText.isCurCursorBold());
        updateRedState(editText.isCurCursorRed());
        int margin1 = Util.dipToPixelRounded(7);
        int margin2 = Util.dipToPixelRounded(14);

        ObjectAnimator animAlpha1 = ObjectAnimator.ofFloat(boldIcon, "alpha", 0f, 1f);
        ObjectAnimator animTrans1 = ObjectAnimator.ofFloat(boldIcon, "translationX", -margin1, 0);
        ObjectAnimator animAlpha2 = ObjectAnimator.ofFloat(redIcon, "alpha", 0f, 1f);
        ObjectAnimator animTrans2 = ObjectAnimator.ofFloat(redIcon, "translationX", -margin2, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        // All four animations run together over 400 ms with deceleration.
        animatorSet.play(animAlpha1).with(animTrans1).with(animAlpha2).with(animTrans2);
        animatorSet.start();
    }

    private void updateInsertBookOverflow(boolean isOverflow) {
        if (insertBookIcon.getVisibility() == VISIBLE) {
            // The tag caches the last overflow flag, so the filter changes only on a flip, and
            // checkInsertBook reads the same tag. An unset tag counts as false.
            boolean cached = insertBookIcon.getTag() != null && (boolean) insertBookIcon.getTag();
            if (cached != isOverflow) {
                if (isOverflow) {
                    insertBookIcon.setColorFilter(iconTintColor);
                } else {
                    insertBookIcon.clearColorFilter();
                }
                insertBookIcon.setTag(isOverflow);
            }
        }
    }

    private void updateInsertImgOverflow(boolean isOverflow) {
        // Updates only while authorised, so an unauthorised icon keeps its tint whatever the count
        // says.
        if (insertImgIcon.getVisibility() == VISIBLE && insertImgAuthorized) {
            boolean cached = insertImgIcon.getTag() != null && (boolean) insertImgIcon.getTag();
            if (cached != isOverflow) {
                if (isOverflow) {
                    insertImgIcon.setColorFilter(iconTintColor);
                } else {
                    insertImgIcon.clearColorFilter();
                }
                insertImgIcon.setTag(isOverflow);
            }
        }
    }

    /**
     * Changes the icon and background only when visible and the tag differs, then stores the new
     * flag, which toggleBold reads back.
     */
    private void updateBoldState(boolean isBold) {
        if (boldIcon.getVisibility() == VISIBLE
                && (boldIcon.getTag() == null || (boolean) boldIcon.getTag() != isBold)) {
            boldIcon.setImageResource(isBold ? R.drawable.zyeditor_style_bold_selected : R.drawable.zyeditor_style_bold);
            boldIcon.setBackgroundResource(isBold ? R.drawable.shape_zyeditor_controlbar_btn_selected : R.drawable.select_zyeditor_controlbar_btn);
            boldIcon.setTag(isBold);
        }
    }

    /**
     * Same pattern as updateBoldState, applied to the red-colour icon and its tag.
     */
    private void updateRedState(boolean isRed) {
        if (redIcon.getVisibility() == VISIBLE
                && (redIcon.getTag() == null || (boolean) redIcon.getTag() != isRed)) {
            redIcon.setImageResource(isRed ? R.drawable.zyeditor_style_red_selected : R.drawable.zyeditor_style_red);
            redIcon.setBackgroundResource(isRed ? R.drawable.shape_zyeditor_controlbar_btn_selected : R.drawable.select_zyeditor_controlbar_btn);
            redIcon.setTag(isRed);
        }
    }

    /**
     * The stored tag decides which way to toggle: a selected icon clears bold on the text,
     * anything else sets it.
     */
    private void toggleBold() {
        PublisherEventHelper.trackBoldClick();
        if (boldIcon.getTag() != null &&
                (boolean) boldIcon.getTag()) {
            editText.clearStyleBold();
            updateBoldState(false);
        } else {
            editText.setStyleBold();
            updateBoldState(true);
        }
    }

    /**
     * Same tag-driven toggle as toggleBold, for the red text colour.
     */
    private void toggleRed() {
        PublisherEventHelper.trackColorClick();
        if (redIcon.getTag() != null &&
                (boolean) redIcon.getTag()) {
            editText.clearStyleColorRed();
            updateRedState(false);
        } else {
            editText.setStyleColorRed();
            updateRedState(true);
        }
    }

    /**
     * Tracks the click, then refuses with a toast, formatted with 3, while the book icon's
     * overflow tag is set.
     */
    private boolean checkInsertBook() {
        PublisherEventHelper.trackAddBookClick();
        boolean result = true;
        if (insertBookIcon.getTag() != null && (boolean) insertBookIcon.getTag()) {
            result = false;
            APP.showToast(String.format(getResources().getString(R.string.editor_insert_book_limits), String.valueOf(3)));
        }
        return result;
    }

    /**
     * A known refusal shows its toast. Unknown authorisation asks the server only when the network
     * check passes. An authorised click is refused only at image overflow, with a toast formatted
     * with 9.
     */
    private boolean checkInsertImg() {
        PublisherEventHelper.trackAddPicClick();
        boolean result = false;
        if (!insertImgAuthorized && !StringUtil.isEmpty(insertImgToast)) {
            APP.showToast(insertImgToast);
        } else if (!insertImgAuthorized) {
            if (ZyEditorHelper.checkNet()) {
                APP.showToast(R.string.editor_insertimg_auth_request);
                requestAuthInsertImg();
            }
        } else {
            if (insertImgIcon.getTag() != null && (boolean) insertImgIcon.getTag()) {
                APP.showToast(String.format(getResources().getString(R.string.editor_insert_img_limits), String.valueOf(9)));
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Tracks the click before validating. Rejects text whose formatted length exceeds maxLength,
     * and entrance 1 text whose image spans fail checkImgSpanValid.
     */
    public boolean checkSubmit() {
        boolean valid = false;
        PublisherEventHelper.trackPublishClick(entrance, isIdeaInBook());
        // The network check is skipped whenever a submit button is visible, as isIdeaInBook
        // reports.
        if (isIdeaInBook() || ZyEditorHelper.checkNet()) {
            if (editText.getLengthFormated() > maxLength) {
                String mess = String.format(getResources().getString(R.string.editor_input_limits), String.valueOf(maxLength));
                APP.showToast(mess);
            } else if (1 == entrance && !editText.checkImgSpanValid()) {
                APP.showToast(R.string.editor_submit_imgfail);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    private void showKeyboardFromEmot() {
        // Acts only while in STATE_EMOT with the panel collapsed to 0: the computed height is
        // restored and the keyboard requested.
        if (STATE_EMOT == state && emotView.getLayoutParams() != null && emotView.getLayoutParams().height == 0) {
            applyKeyboardHeight(computeKeyboardHeight());
            showKeyboard();
        }
    }
}
