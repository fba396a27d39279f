/*
 * Full-screen reading activity that hosts a NotebookBrowserFragment for the notebook file named in
 * the intent. onCreate prepares the window before super.onCreate, then initViews stacks a fragment
 * container and a loading overlay and starts the fragment only when the file exists. Afterwards
 * most work is routed to the fragment on top of the cover fragment manager: losing focus persists
 * progress, a page change closes an idle navigation bar, and bottom views come from that fragment.
 */
package com.torbedor.iReader.read.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cartoon.ui.PageChangeListener;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.WrapNoSaveStateFrameLayout;

import java.util.ArrayList;

public class ActivityBookBrowserNotebook extends ActivityBase implements PageChangeListener {

    public static String EXTRA_FILE_PATH = "FilePath";
    public static final String FROM_WIFI_SEND_BOOK_KEY = "notebookPath";

    private ViewGroup rootView;
    private FrameLayout fragmentContainer;
    private View loadingContainer;
    private View preLayout;

    private NotebookBrowserFragment browserFragment;

    /** The note engine's messages go to the notebook page when it is shown, as on the shelf. */
    @Override
    public Handler getHandler() {
        return getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null ? getCoverFragmentManager().getTopFragment().getHandler() : super.getHandler();
    }

    /**
     * Codes 110001 and 110002 go to browserFragment, and while it is null they count as handled.
     * So with what=110002 and no fragment the result is true and super.handleMessage is skipped.
     * Any other code sets result to false, and only then does the short-circuit fall through to
     * super.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean result = true;

        switch (msg.what) {
            case 110001:
            case 110002:
                result = browserFragment == null || browserFragment.handleMessage(msg);
                break;
            default:
                result = false;
                break;
        }

        return result || super.handleMessage(msg);
    }

    protected void onCreate(Bundle savedInstanceState) {
        // The window gets a transparent background and no decor background before super.onCreate
        // runs and before any views are added.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);

        restScreenOn();

        // This runs only when the reader config hides the system bar. FLAG_FORCE_NOT_FULLSCREEN
        // keeps the bars shown, so it is cleared before FLAG_FULLSCREEN is set.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setGuestureEnable(false);

        super.onCreate(savedInstanceState);
        initViews();
    }

    private void initViews() {
        rootView = (ViewGroup) getWindow().getDecorView().findViewById(android.R.id.content);
        // The container fills its parent (-1 is MATCH_PARENT). It is added to the content view
        // before preLayout, so the loading overlay is drawn above the fragments.
        fragmentContainer = new WrapNoSaveStateFrameLayout(this);
        fragmentContainer.setLayoutParams(new android.view.ViewGroup.LayoutParams(-1, -1));
        fragmentContainer.setBackgroundResource(R.color.cartoon_page_bg);
        preLayout = View.inflate(this, R.layout.read_pre_layout, null);
        loadingContainer = preLayout.findViewById(R.id.loading_container);
        rootView.addView(fragmentContainer);
        rootView.addView(preLayout);

        Intent intent = getIntent();
        String filePath = intent.getStringExtra(EXTRA_FILE_PATH);

        // With an existing file, the loading view is hidden and the fragment starts at once.
        // Otherwise no fragment is created, browserFragment stays null, and message 110002 is sent
        // through APP instead.
        if (FILE.isExist(filePath)) {
            loadingContainer.setVisibility(View.GONE);
            browserFragment = NotebookBrowserFragment.newInstance(filePath);
            getCoverFragmentManager().startFragment(browserFragment, fragmentContainer);
        } else {
            APP.sendEmptyMessage(110002);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        BaseFragment topFragment = getCoverFragmentManager().getTopFragment();

        // Progress is saved only when focus is lost and only when the notebook browser is the top
        // fragment.
        if (topFragment != null && topFragment instanceof NotebookBrowserFragment) {

            if(!hasFocus){
                ((NotebookBrowserFragment) topFragment).persistProgress();
            }

        }
    }

    @Override
    public void onPageChanged() {
        if (getCoverFragmentManager() != null) {
            BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
            if (topFragment != null && topFragment instanceof NotebookBrowserFragment) {
                ((NotebookBrowserFragment) topFragment).closeNavigationBarIfIdle();
            }
        }
    }

    /**
     * The result of super.getBottomView is discarded. Callers get the notebook fragment's bottom
     * views, or null when there is no manager or another fragment is on top.
     */
    public ArrayList<View> getBottomView() {
        super.getBottomView();
        if (getCoverFragmentManager() != null) {
            BaseFragment topFragment = getCoverFragmentManager().getTopFragment();
            if (topFragment != null && topFragment instanceof NotebookBrowserFragment) {
                return ((NotebookBrowserFragment) topFragment).getBottomViews();
            }
        }

        return null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * After finishing, the default transition is replaced: there is no enter animation, and
     * anim_book_read_out plays as this activity leaves.
     */
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, 0, R.anim.anim_book_read_out);
    }

    @Override
    public boolean isReadingPage(){
        return true;
    }

    @Override
    protected boolean isSupportTranslucentBar() {
        return false;
    }

    @Override
    protected boolean isEnableGuesture() {
        return false;
    }

    /**
     * Opens the notebook at filePath with request code 37120, which is the code the caller's
     * onActivityResult will see.
     */
    public static void start(Activity activity, String filePath){
        Intent intent = new Intent();
        intent.setClass(activity, ActivityBookBrowserNotebook.class);
        intent.putExtra(EXTRA_FILE_PATH, filePath);
        activity.startActivityForResult(intent, 37120);
    }
}
