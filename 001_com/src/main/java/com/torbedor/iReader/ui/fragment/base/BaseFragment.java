/*
 * Base fragment that passes each Android lifecycle callback on to an optional presenter and, when
 * a plugin is loaded, to an ILifeCycle object created by reflection. A HandlerMessageHelper
 * follows resume, pause, stop, destroy and activity results. Messages reach the presenter first
 * and then a weakly held parent callback. When a CoverFragmentManager is set, activity launches,
 * finishing and the helper's context go through it instead of the host activity. The helper is
 * built in onAttach and rebuilt in onActivityCreated, so the later callbacks that use it without a
 * null check depend on attach having run.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbedor.iReader.Plug.ILifeCycle;
import com.torbedor.iReader.View.box.NightShadowFrameLayout;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.globalDialog.GlobalDialogMgr;
import com.torbedor.iReader.globalDialog.PhoneTimeTipDialog;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.theme.base.ThemeFragment;
import com.torbedor.iReader.toolbar.IToolbar;
import com.torbedor.iReader.toolbar.ToolbarManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.FloatViewGroup;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.window.WindowControl;

import java.lang.ref.WeakReference;

import app.trends.AudioPlayEntryUtils;

public class BaseFragment<P extends FragmentPresenter> extends ThemeFragment
        implements Handler.Callback, GlobalObserver.NightChangeObserver, IToolbar, BaseView<P> {
    /**
     * Same value, 0, as Activity.RESULT_CANCELED.
     */
    public static final int RESULT_CANCELED = 0;

    /**
     * Starts as cancelled and stays so until setResult or setResultCode changes it; callers read
     * it back through getResultCode.
     */
    int resultCode = Activity.RESULT_CANCELED;
    int requestCode = Activity.RESULT_CANCELED;

    /**
     * Stays null unless the two-argument setResult supplies data; the one-argument form resets it
     * to null.
     */
    Intent resultData = null;
    /**
     * ========================================================
     * PRESENTER
     * ========================================================
     */
    protected P mPresenter;

    /**
     * ========================================================
     * TOOLBAR
     * ========================================================
     */
    protected ZYToolbar mToolbar;

    /**
     * ========================================================
     * DIALOG
     * ========================================================
     */
    protected ListDialogHelper mListDialogHelper;

    /**
     * ========================================================
     * HANDLERMESSAGE
     * ========================================================
     */
    protected HandlerMessageHelper mHelper = null;

    /**
     * ========================================================
     * WINDOWCONTROL  封装了弹出提示框相应事件
     * ========================================================
     */
    protected WindowControl mControl;

    /**
     * ========================================================
     * GLOBALDIALOG
     * ========================================================
     */
    public FloatViewGroup mFloatView;

    /**
     * ========================================================
     * ZyEditorView
     * ========================================================
     */
    public ZyEditorView mEditorView;

    /**
     * When non-null, startActivityForResult, finish and the handler helper's context use this
     * manager instead of the host activity.
     */
    private CoverFragmentManager coverManager;//取出当前框架管理器

    /**
     * Set only in onViewCreated when the common plugin is loaded. It then receives onCreate,
     * onStart, onResume, onPause, onStop and onDestory.
     */
    private ILifeCycle lifeCycle;

    /**
     * Held weakly so this fragment does not keep the activity reachable; it handles messages the
     * presenter declines.
     */
    private WeakReference<Handler.Callback> parentCallback;

    /**
     * Defaults to true and is overwritten in onAttach from the host's transparent status bar
     * setting; the toolbar reads it in initToolbar.
     */
    private boolean immersive = true;

    /**
     * fragment 是否正在进行销毁动作
     */
    private boolean finishing = false;
    /**
     * Changed only through setIsAnimating, which also notifies onAnimation.
     */
    private boolean animating = false;

    @VersionCode(730)
    public int mFloatOffset = 0;

    /**
     * The presenter gets first refusal. If it is absent or returns false, the parent callback
     * handles the message if it has not been collected. For example, a message the presenter
     * ignores in an activity that implements Handler.Callback returns that activity's answer; with
     * neither, the result is false.
     */
    public boolean handleMessage(Message msg) {
        if (mPresenter != null && mPresenter.handleMessage(msg)) {
            return true;
        } else {
            if (parentCallback != null && parentCallback.get() != null) {
                return parentCallback.get().handleMessage(msg);
            }
            return false;
        }
    }

    /**
     * Null until onAttach builds the helper; finish checks this before doing anything.
     */
    public Handler getHandler() {
        if (mHelper != null)
            return mHelper.getHandler();
        return null;
    }

    public boolean onBackPress() {
        return false;
    }

    /**
     * The lock makes code and data change together, so a reader that also locks never sees a new
     * code with stale data.
     */
    public final void setResult(int resultCode) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = null;
        }
    }

    public final void setResult(int resultCode, Intent resultData) {
        synchronized (this) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }

    public Intent getResultData() {
        return resultData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public void setRequestCode(int requestCode) {
        this.requestCode = requestCode;
    }

    public void setCoverFragmentManager(CoverFragmentManager cover) {
        this.coverManager = cover;
    }

    /**
     * Takes the cover manager's context, cast to Activity, when a manager is set, otherwise the
     * host activity; this fragment fills both remaining arguments.
     */
    protected HandlerMessageHelper onCreateHandlerMessager() {
        return new HandlerMessageHelper(coverManager == null ? getActivity() : (Activity) coverManager.getContext(),
                BaseFragment.this, this);
    }

    public CoverFragmentManager getCoverFragmentManager() {
        return coverManager;
    }

    /**
     * With a cover manager, the launch is handed to it together with this fragment. Any exception
     * from either path is printed and swallowed, so a failed launch only logs.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        try {
            if (coverManager != null) {
                coverManager.startActivityForResult(this, intent, requestCode);
            } else {
                super.startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Like the progress and dialog helpers below, this casts the host to ActivityBase and fails
     * with ClassCastException under any other activity.
     */
    public boolean isStoped() {
        return ((ActivityBase) getActivity()).isStoped();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses mHelper without a null check, so it relies on onAttach having created it.
        mHelper.onActivityResult(requestCode, resultCode, data);
    }

    public void showProgressDialog(String message) {
        ((ActivityBase) getActivity()).showProgressDialog(message);
    }

    public void showProgressDialog(String message, APP.ProgressCancelListener listener, Object object) {
        ((ActivityBase) getActivity()).showProgressDialog(message, listener, object);
    }

    public void hideProgressDialog() {
        ((ActivityBase) getActivity()).hideProgressDialog();
    }

    public boolean canRecyle() {
        return true;
    }

    public boolean isShowDialog() {
        return ((ActivityBase) getActivity()).isShowDialog();
    }


    @Override
    public void setPresenter(P presenter) {
        this.mPresenter = presenter;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mPresenter != null) {
            mPresenter.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The parent callback is set only when the host itself implements Handler.Callback;
        // setParentCallbak can replace it later.
        if (activity instanceof Handler.Callback) {
            parentCallback = new WeakReference<Handler.Callback>((Handler.Callback) activity);
        }
        if (mPresenter != null) {
            mPresenter.onAttach(activity);
        }
        // Created here only if absent; onActivityCreated replaces it anyway.
        if (mHelper == null) {
            mHelper = onCreateHandlerMessager();
        }
        immersive = ((ActivityBase) activity).isTransparentStatusBarAble();
    }

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPresenter != null) {
            mPresenter.onCreate(savedInstanceState);
        }
    }

    /**
     * Order matters: the toolbar is built before the presenter sees the view, then the plugin
     * lifecycle starts, and the global float check runs last.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isUseToolbar())
            initToolbar(getView());
        // Night-mode changes are observed only when the root view is a NightShadowFrameLayout.
        if (getView() != null && getView() instanceof NightShadowFrameLayout) {
            GlobalObserver.getInstance().registerNightChangeObserver(this);
        }
        if (mPresenter != null) {
            mPresenter.onViewCreated(view, savedInstanceState);
        }

        // The plugin class is cached in FragmentClient's static map, so later fragments skip
        // loadClass. Any Throwable from loading or instantiating is logged and leaves lifeCycle
        // null.
        if (lifeCycle == null && PluginManager.isLoaded("pluginwebdiff_common")) {
            try {
                Class tempclass = FragmentClient.getCachedClass("com.torbedor.common.plugin.CommonPlugin");
                if (tempclass == null) {
                    tempclass = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.common.plugin.CommonPlugin");
                    FragmentClient.putCachedClass("com.torbedor.common.plugin.CommonPlugin", tempclass);
                }
                lifeCycle = (ILifeCycle) tempclass.newInstance();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        if (lifeCycle != null) {
            lifeCycle.onCreate(this);
        }
        // Passes true here and false in onResume, so the float check can tell the view-created
        // call from a resume.
        GlobalDialogMgr.getInstance().checkToShowFloat(this, getClass().getSimpleName(), getKey(), true);
    }

    protected boolean isUseToolbar() {
        return true;
    }

    @Override
    public void onActivityCreated(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Always replaces the helper built in onAttach.
        mHelper = onCreateHandlerMessager();
        if (mPresenter != null) {
            mPresenter.onActivityCreated(savedInstanceState);
        }
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(@android.support.annotation.NonNull LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mPresenter != null) {
            mPresenter.onStart();
        }
        if (lifeCycle != null) {
            lifeCycle.onStart(this);
        }
    }

    /**
     * Order: account check, helper, phone time tip, presenter, window control, animation flag,
     * float check, editor, plugin, and the global dialog check last.
     */
    @Override
    public void onResume() {
        super.onResume();
        BaseAccountLogin.checkAccountState();
        mHelper.onResume();
        PhoneTimeTipDialog.checkAndShow(this);
        if (mPresenter != null) {
            mPresenter.onResume();
        }
        // Created once on the first resume and reused on later ones.
        setWindowControl();
        BaseAccountLogin.checkAccountState();
        // Clears the same animating flag that onAnimation sets, so a resumed fragment is not
        // reported as animating.
        AudioPlayEntryUtils.setFragmentAnimating(false);
        GlobalDialogMgr.getInstance().checkToShowFloat(this, getClass().getSimpleName(), getKey(), false);
        if (mEditorView != null)
            mEditorView.onResume();
        if (lifeCycle != null) {
            lifeCycle.onResume(this);
        }
        GlobalDialogMgr.getInstance().checkToShowDialog(getClass().getSimpleName(), getKey());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any scroll in the float view before the fragment pauses.
        if (mFloatView != null) {
            mFloatView.setScrolling(false);
        }
        // onPause, onStop and onDestroy also use mHelper without a null check.
        mHelper.onPause();
        if (mPresenter != null) {
            mPresenter.onPause();
        }
        if (mEditorView != null) {
            mEditorView.onPause();
        }
        if (lifeCycle != null) {
            lifeCycle.onPause(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mHelper.onStop();
        if (mPresenter != null) {
            mPresenter.onStop();
        }
        if (lifeCycle != null) {
            lifeCycle.onStop(this);
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPresenter != null) {
            mPresenter.onDestroyView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters even when onViewCreated did not register this fragment.
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        mHelper.onDestroy();
        if (mPresenter != null) {
            mPresenter.onDestroy();
            // The presenter is destroyed and then its UI is torn down, before the plugin is told.
            mPresenter.destroyUI();
        }
        if (lifeCycle != null) {
            lifeCycle.onDestory(this);
        }
        APP.watch(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mPresenter != null) {
            mPresenter.onDetach();
        }
    }

    /**
     * Does nothing without a cover manager or a handler. Otherwise it posts the animated removal
     * through the application's runOnUiThread.
     */
    public void finish() {
        if (getCoverFragmentManager() != null && getHandler() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCoverFragmentManager().finishFragmentWithAnimation(BaseFragment.this);
                }
            });
        }
    }

    /**
     * Unlike finish, this needs only a cover manager, not a handler.
     */
    public void finishWithoutAnimation() {
        if (getCoverFragmentManager() != null) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCoverFragmentManager().finishFragment(BaseFragment.this);
                }
            });
        }
    }

    public View findViewById(int resid) {
        // Returns null before the view exists or after it has been destroyed.
        return getView() != null ? getView().findViewById(resid) : null;
    }

    public void setParentCallbak(Handler.Callback callbak) {
        this.parentCallback = new WeakReference<Handler.Callback>(callbak);
    }

    protected void setWindowControl() {
        // Built lazily and kept, so the same WindowControl serves every later key event.
        if (mControl == null)
            mControl = new WindowControl(this);
    }

    public WindowControl getWindowControl() {
        return mControl;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Keys go to the WindowControl only while it shows a menu. The method returns false either
        // way, so the event is reported as not consumed.
        if (mControl != null && mControl.hasShowMenu()) {
            mControl.dispathKey(event);
        }
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean isTranslucentStatus() {
        return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Releasing the menu key opens the fragment menu only when no WindowControl menu is
        // showing and the control exists.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (mControl != null && !mControl.hasShowMenu()) {
                return onMenuOpened();
            }
        }
        return false;
    }

    public boolean onMenuOpened() {
        return false;
    }

    public boolean hasWebView() {
        return false;
    }

    public boolean needsetFitsSystemWindows() {
        return false;
    }

    protected boolean enableGesture() {
        // Gestures are on only when neither the enter nor the exit animation is set. The default
        // returns 0 for both, so this is true. A subclass that returns a nonzero enter animation
        // makes it false.
        return onCreateAnimation(true) == 0 && onCreateAnimation(false) == 0;
    }

    @VersionCode(770)
    public boolean enableScrollRight() {
        return true;
    }

    protected void setIsFinishing(boolean mIsFinishing) {
        this.finishing = mIsFinishing;
    }

    public boolean isFinishing() {
        // True if the host is finishing or, on API 17 and above where isDestroyed exists,
        // destroyed. Any throwable is ignored and the local flag decides.
        try {
            if (getActivity() != null) {
                if (getActivity().isFinishing())
                    return true;
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && getActivity().isDestroyed())
                    return true;
            }
        } catch (Throwable e) {
        }
        return finishing;
    }

    /**
     * Final so subclasses react by overriding onAnimation rather than bypassing the stored flag.
     */
    protected final void setIsAnimating(boolean animating) {
        this.animating = animating;
        onAnimation(animating);
    }

    protected void onAnimation(boolean animating) {
        AudioPlayEntryUtils.setFragmentAnimating(animating);
    }

    public boolean isAnimating() {
        return animating;
    }

    protected int onCreateAnimation(boolean enter) {
        return 0;
    }

    @Override
    public void onNightChanged() {
        if (getView() != null && getView() instanceof NightShadowFrameLayout) {
        }

    }

    public boolean isShowing() {
        boolean isShowing = false;
        try {
            // View.isShown is true only when the view and all its ancestors are visible and
            // attached, so a fragment hidden behind another container reports false.
            if (getView() != null && getView().isShown())
                isShowing = true;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return isShowing;
    }

    @Override
    public void onThemeChanged(boolean needCheckLauncher) {
        super.onThemeChanged(needCheckLauncher);
        // Keeps the cover manager's status bar mode in step with the new theme.
        if (coverManager != null) {
            coverManager.setStatusBarMode(ThemeUtil.needAddStatusCover());
        }
    }

    public void replaceFragment(BaseFragment srcFragment, BaseFragment desFragment) {

    }

    public void onSmoothScrollToTop() {

    }

    public boolean getIsImmersive() {
        return immersive;
    }

    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }

    public boolean isFullScreen() {
        return true;
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        if (mEditorView != null)
            mEditorView.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    /**
     * 子类需要使用toolbar时，可以复写{@link BaseFragment#isUseToolbar()}
     */
    protected void initToolbar(View rootView) {

        // The toolbar is assembled, made immersive and added to theme updates only if
        // ToolbarManager found one in the root view.
        final ToolbarManager tm = new ToolbarManager();
        mToolbar = tm.attachToolbar(this, rootView);

        if (mToolbar != null) {
            assembleToolbar();
            tm.setImmersive(getIsImmersive());
            addThemeView(mToolbar);
        }

    }

    @Override
    public void assembleToolbar() {

    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {

        return false;
    }

    @Override
    public void onNavigationClick(View navigation) {
        // Goes through finish, so the navigation button closes only fragments hosted by a cover
        // manager.
        finish();
    }

    protected String getKey() {
        // Null by default; the global dialog checks pair it with the simple class name to choose
        // what to show.
        return null;
    }

    @VersionCode(720)
    public String getFragmentKey() {
        return getKey();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In multi-window mode, any open list dialog is dismissed on configuration change.
        if (APP.isInMultiWindowMode) {
            tryDismissDialog();
        }
        if (mEditorView != null)
            mEditorView.onConfigurationChanged(newConfig);
    }

    protected void tryDismissDialog() {
        if (mListDialogHelper != null)
            mListDialogHelper.tryDimissAlertDialog();
    }

    public int getInputMode() {
        // Default soft input mode is adjust-pan; subclasses override it for another mode.
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
    }
}
