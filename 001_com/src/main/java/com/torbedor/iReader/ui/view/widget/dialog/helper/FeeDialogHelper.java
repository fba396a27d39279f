/*
 * Shows a fee page inside a dialog: it builds a WebFragment by hand, drives its lifecycle
 * directly, and places its view in an inflated layout that has a title bar and a close button. The
 * caller uses getRootView as the dialog content and attaches the four listener getters to a
 * ZYDialog. Just before the dialog shows, the page is loaded either from the key, HTML and URL
 * given to the factory or from FeeManager's current download task. Close, back with no web history
 * left, and the no-content case all report onCancel with feeKey and dismiss. Dismissal destroys
 * the fragment.
 */
package com.torbedor.iReader.ui.view.widget.dialog.helper;

import android.os.Looper;
import android.os.Handler;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentHostCallback;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.FeeUrlHelper;
import com.torbedor.iReader.core.fee.FeeDownloader;
import com.torbedor.iReader.core.fee.FeeManager;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.online.ui.OnWebViewEventListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYKeyListener;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYShowListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.lang.ref.WeakReference;

public class FeeDialogHelper {

    /**
     * Held weakly. If the activity has already been collected, setupView builds nothing, and
     * rootView, webView and titleView stay null.
     */
    private WeakReference<Activity> activityRef;
    private ViewGroup rootView;
    private OnFeeCancelListener cancelListener;

    private WebFragment webFragment;
    private CustomWebView webView;
    private TextView titleView;

    /**
     * A non-empty feeKey makes onBeforeShow load feeInfo as HTML under feeUrl instead of the
     * current download task.
     */
    private String feeInfo;
    private String feeKey;
    private String feeUrl;

    /**
     * The short form leaves key, info and URL empty, so onBeforeShow always takes the FeeManager
     * task path and onCancel receives an empty key.
     */
    private FeeDialogHelper(Activity activity, OnFeeCancelListener listener) {
        activityRef = new WeakReference<Activity>(activity);
        cancelListener = listener;
        feeInfo = "";
        feeKey = "";
        feeUrl = "";
        setupView();
    }

    private FeeDialogHelper(Activity activity, String feeKey, String feeInfo, String feeUrl, OnFeeCancelListener listener) {
        activityRef = new WeakReference<Activity>(activity);
        cancelListener = listener;
        this.feeInfo = feeInfo;
        this.feeKey = feeKey;
        this.feeUrl = feeUrl;
        setupView();
    }

    public static FeeDialogHelper newInstance(Activity activity,
                                              OnFeeCancelListener listener) {
        FeeDialogHelper fee = new FeeDialogHelper(activity, listener);
        return fee;
    }

    public static FeeDialogHelper newInstance(Activity activity, String feeKey,
                                              String feeInfo, String feeUrl, OnFeeCancelListener listener) {
        FeeDialogHelper fee = new FeeDialogHelper(activity, feeKey, feeInfo, feeUrl, listener);
        return fee;
    }


    @SuppressLint("InflateParams")
    private void setupView() {
        if (activityRef != null && activityRef.get() != null) {
            LayoutInflater inflater = LayoutInflater.from(activityRef.get());
            rootView = (ViewGroup) inflater.inflate(R.layout.online, null);
            rootView.findViewById(R.id.online_title).setVisibility(View.VISIBLE);
            webFragment = new WebFragment();
            // The fragment is never added through a fragment manager. It gets a host callback
            // built on the activity and a main-looper handler, passed to Util.setField under the
            // field name mHost. Its lifecycle methods are then called directly in the usual
            // attach, create and view order.
            FragmentHostCallback mFragmentHostCallback = new FragmentHostCallback(activityRef.get(), new Handler(Looper.getMainLooper()), 0) {
                @Override
                public Object onGetHost() {
                    return null;
                }
            };
            Util.setField(webFragment, "mHost", mFragmentHostCallback);
            webFragment.onAttach(activityRef.get());
            webFragment.onCreate(null);
            View view = webFragment.onCreateView(inflater, rootView, null);
            // The created view is wrapped and stored under mView before onViewCreated and
            // onActivityCreated run. The web view, toolbar and controller are read only after
            // these calls.
            view = WrapNoSaveStateFrameLayout.wrap(view);
            Util.setField(webFragment, "mView", view);
            webFragment.onViewCreated(view, null);
            webFragment.onActivityCreated(null);
            titleView = (TextView) rootView.findViewById(R.id.tv_order_title);
            // Tags the close button for ZYDialog clicks. getZYClickListener matches its id to
            // cancel and dismiss.
            ZYDialog.setTagOnZYClick(rootView.findViewById(R.id.online_fee_x));
            webFragment.getWebView().init(webViewListener);
            webFragment.getToolbar().setVisibility(View.GONE);
            webFragment.getWebController().onResume();
            webView = webFragment.getWebView();
            ((ViewGroup) rootView.findViewById(R.id.online_layout)).addView(view);
        }
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * setupView passes it to the web view's init.
     */
    private OnWebViewEventListener webViewListener = new OnWebViewEventListener() {

        @Override
        public void onWebViewEvent(CustomWebView view, int code, Object msg) {
            switch (code) {
                // page title received
                case 4:
                    String title = (String) msg;
                    // Each received title replaces the text in the dialog's title bar.
                    titleView.setText(title);
                    break;
            }
        }
    };

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * Each getter returns a new listener instance. The cancel listener is told first, then the
     * dialog is dismissed.
     */
    public OnZYClickListener getZYClickListener() {
        return new OnZYClickListener() {

            @Override
            public void onClick(ZYDialog dlg, View view) {
                switch (view.getId()) {
                    case R.id.online_fee_x:
                        if (cancelListener != null) {
                            cancelListener.onCancel(feeKey);
                        }
                        dlg.dismiss();
                        break;
                }
            }
        };
    }

    public OnZYShowListener getZYShowListener() {
        return new OnZYShowListener() {

            @Override
            public void onBeforeShow(ZYDialog dlg) {
                // There are three cases. With a key, the page is the given HTML. Without a key, it
                // is the current task's response data under its request URL. With neither, the
                // dialog cancels and dismisses before it is shown.
                String tmp = null;
                FeeDownloader task = FeeManager.getInstance().getCurrentTask();
                if (!StringUtil.isEmpty(feeKey)) {
                    // The base URL gets extra parameters appended and is then passed through
                    // FeeUrlHelper. The raw feeUrl is used only as the history URL.
                    tmp = URL.appendURLParam(feeUrl);
                    tmp = FeeUrlHelper.processUrl(tmp);
                    webView.loadDataWithBaseURL(tmp, feeInfo, "text/html", "utf-8", feeUrl);
                } else {
                    if (task != null) {
                        tmp = URL.appendURLParam(task.getRequestUrl());
                        tmp = FeeUrlHelper.processUrl(tmp);
                        webView.loadDataWithBaseURL(tmp, task.getResponseData(), "text/html", "utf-8",
                                task.getRequestUrl());
                    } else {
                        // There is nothing to display, so the caller hears a cancel, with an empty
                        // key here.
                        if (cancelListener != null) {
                            cancelListener.onCancel(feeKey);
                        }
                        dlg.dismiss();
                    }
                }
            }

            @Override
            public void onAfterShow(ZYDialog dlg) {
            }
        };
    }

    public DialogInterface.OnDismissListener getDismissListener() {
        return new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // The null check makes teardown run once: a second dismissal finds webFragment
                // already cleared and does nothing.
                if (webFragment != null) {
                    webView = null;
                    webFragment.onDestroy();
                    webFragment = null;
                }
            }
        };
    }

    public OnZYKeyListener getZYKeyDownListener() {
        return new OnZYKeyListener() {

            @Override
            public boolean onKeyCallback(ZYDialog dlg, int keyCode,
                                         KeyEvent event) {
                // Only key-down events are handled. Key-up and every other key return false and
                // are left to the dialog.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // These two key codes are consumed on key-down and nothing else is done.
                        case 24:
                            return true;

                        case 25:
                            return true;
                        // Back first walks the web history. Only when no earlier page is left does
                        // it report cancel and close. It always returns true, so the dialog never
                        // handles back itself.
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                            } else {
                                if (cancelListener != null) {
                                    cancelListener.onCancel(feeKey);
                                }
                                dlg.dismiss();
                            }
                            return true;
                    }
                }
                return false;
            }
        };
    }

    /**
     * Receives the helper's feeKey, which is an empty string when the short factory was used.
     */
    public interface OnFeeCancelListener {
        public void onCancel(String feeKey);
    }
}
