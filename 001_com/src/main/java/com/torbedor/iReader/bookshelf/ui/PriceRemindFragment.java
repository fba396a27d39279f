/*
 * Shows the bookshelf list of books whose price dropped. The view is built from a title bar with a
 * back button and an audio-play menu view, a list with a one-line hint header, and an error page
 * whose retry starts a refresh through PriceRemindManager. The presenter created in the
 * constructor supplies the books: refreshBookList copies them into the adapter, and showErrorView
 * and hideErrorView swap the list and the error page. Download messages from the handler are read
 * for progress, and when a download finishes the first list item whose name appears in the
 * finished file path is marked.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.HandlerMessageHelper;
import com.torbedor.iReader.bookshelf.manager.PriceRemindManager;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.view.widget.titlebar.Menu;
import com.torbedor.iReader.ui.view.widget.titlebar.TitleBar;

import java.io.Serializable;

/**
 * 书架降价
 * <br/>
 */
public class PriceRemindFragment extends BaseFragment<presenter.PriceRemindPresenter>
{
    /** 根布局 */
    private View                                    contentView;

    /** 标题栏 */
    private TitleBar                                titleBar;

    /** 书籍列表 */
    private SuperRecyclerView                    recyclerView;

    /** 错误页面 */
    private EmptyViewGroup                          errorView;

    /**
     * Created in initTitleBar, so refreshBookList and markDownloadedBook do nothing until the view
     * has been built.
     */
    private PriceRemindAdapter adapter;

    /** 听书按钮 */
    private Menu<PlayTrendsView>                    menu;
    /** 降价提醒提示*/
    private TextView hintView;

    public PriceRemindFragment()
    {
        // The presenter is set in the constructor so it exists before any lifecycle callback, and
        // the adapter later receives this same instance.
        setPresenter(new presenter.PriceRemindPresenter(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // 防止重复创建contentView
        if (contentView == null)
        {
            // The view is inflated and set up once and kept, so a second onCreateView returns the
            // same tree without adding its menu and list header again.
            contentView = inflater.inflate(R.layout.bookshelf_price_remind, null);
            // Order matters: initTitleBar sets layout params on hintView and adds it as the list
            // header, so initHintView must run first or hintView would still be null there.
            initHintView();
            initTitleBar();
            initErrorView();
        }
        return contentView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        PluginRely.startCurrDownloadTask();
    }

    @Override
    public void onPause()
    {
        // Clears the manager's sign tip each time the page is paused, before the base class pause
        // runs.
        PriceRemindManager.getInstance().removeSignTip();
        super.onPause();
    }

    /** 初始化标题栏 */
    private void initTitleBar()
    {
        titleBar = (TitleBar) contentView.findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.price_remind_title);
        //设置导航栏返回键
        titleBar.setNavigationIconDefault();
        titleBar.setImmersive(getIsImmersive());
        //设置导航栏事件
        titleBar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        //听书入口
        menu = new Menu()
        {
            @Override
            public View getMenuView()
            {
                return createMenuView();
            }

            // Caches the view in mView. While the context reference still yields a Context, it
            // returns the cached view or builds one. If that context is gone, it drops mView and
            // returns null. If there is no reference at all, it returns whatever mView holds.
            public PlayTrendsView createMenuView()
            {
                if (mContextRef != null)
                {
                    Context context = (Context) mContextRef.get();
                    if (context != null)
                    {
                        if (mView != null)
                        {
                            return (PlayTrendsView) mView;
                        }
                        mView = new PlayTrendsView(context);
                         ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                         ((PlayTrendsView)mView).setLayoutParams(layoutParams);
                        ((PlayTrendsView)mView).setDefaultPadding();
                        return (PlayTrendsView) mView;
                    }
                    else if (mView != null)
                    {
                        mView = null;
                    }
                }
                return (PlayTrendsView) mView;
            }
        };
        titleBar.addMenu(menu);
        titleBar.onThemeChanged(true);
        Util.setActionBarBackground(titleBar.getNavigationView(), getActivity());
        // Registers the menu view as an audio play entry; onDestroy calls this again with true to
        // remove it.
        updateAudioPlayEntry(false);
        //初始化书籍列表
        recyclerView = (SuperRecyclerView) contentView.findViewById(R.id.recyclerView);
        // The header's height is 34dp converted to pixels. It uses RecyclerView.LayoutParams
        // because the header lives inside the list.
        hintView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(getActivity(),34)));
        recyclerView.addHeaderView(hintView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new PriceRemindAdapter(getActivity(), mPresenter);
        recyclerView.setAdapter(adapter);
        // onCreateView calls initErrorView again after this; the null check inside makes that
        // second call do nothing.
        initErrorView();
    }
    /**降价书籍提醒*/
    private void initHintView(){
        if (hintView == null){
            hintView = new TextView(getActivity());
            hintView.setText(R.string.price_remind_hint);
            // ARGB colour: alpha 0x59 (89 of 255, about 35%) over dark grey, so the hint reads as
            // faint text on the light grey background.
            hintView.setTextColor(0x59222222);
            hintView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            hintView.setLines(1);
            hintView.setEllipsize(TextUtils.TruncateAt.END);
            hintView.setGravity(Gravity.CENTER);
            hintView.setPadding(Util.dipToPixel(getActivity(),20),0,Util.dipToPixel(getActivity(),20),0);
            hintView.setBackgroundColor(0xFFF5F5F5);
        }
    }
    /** 初始化错误视图 */
    private void initErrorView()
    {
        if(errorView == null)
        {
            errorView = (EmptyViewGroup) contentView.findViewById(R.id.error_view);
            errorView.setVisibility(View.GONE);
            errorView.setReFetchListener(new EmptyViewGroup.ReFetchListener() {

                @Override
                public void onReFetch() {
                    // The retry is skipped while PluginRely reports a quick click, so a fast
                    // second tap starts no second refresh.
                    if (!PluginRely.inQuickClick()) {
                        PriceRemindManager.getInstance().startRefresh();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        updateAudioPlayEntry(true);
    }

    /** 注册或移除听书入口 */
    public void updateAudioPlayEntry(boolean isDestory)
    {
        if(menu != null)
        {
            if(isDestory)
            {
                PluginRely.removeViewAudioPlayEntry(menu.getMenuView());
            }
            else
            {
                PluginRely.addViewAudioPlayEntry(menu.getMenuView());
            }
        }
    }

    /** 刷新降价书籍*/
    public void refreshBookList()
    {
        if (adapter != null){
            // Replaces the adapter's items with the presenter's current list, then redraws the
            // whole list. The header view is kept separately by the list and is not part of these
            // items.
            adapter.setItems(mPresenter.getBooks());
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /** 显示错误页 */
    public void showErrorView()
    {
        errorView.setVisibility(View.VISIBLE);
        // Must only run after onCreateView, because errorView is set there. The page is shown with
        // the general network error text.
        errorView.showState(1, getResources().getString(R.string.network_general_error));
        if(recyclerView != null)
        {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /** 隐藏错误页 */
    public void hideErrorView()
    {
        errorView.setVisibility(View.GONE);
        if(recyclerView != null)
        {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case PluginRely.CODE_LOGIN_ACTIVITY:
            	// The if guards only the refresh call; the break runs either way. Returning from
            	// login refreshes the list, and all other request codes go straight to the base
            	// class.
            	if (mPresenter != null)
                PriceRemindManager.getInstance().startRefresh();
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    protected HandlerMessageHelper onCreateHandlerMessager()
    {
        return new OnlineHelper<>(getActivity(), null, this, this);
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_RECV:
                // Messages whose bundle has fromSerializedEpub equal to 1 are ignored. A missing
                // key reads as 0 from Bundle.getInt, so such downloads count as plain ones.
                boolean isSerializedEpub = false;
                if (msg.getData() != null && msg.getData().getInt("fromSerializedEpub") == 1)
                {
                    isSerializedEpub = true;
                }
                if (!isSerializedEpub)
                {
                    // The computed progress is only logged and changes nothing on screen.
                    int progress = getDownloadProgress(msg.getData().getSerializable("downloadInfo"));
                    LOG.D("handleMessage", "progress = " + progress);
                }
                break;
            case PluginRely.MSG_ONLINE_EBK3_DOWNLOAD_FINISH:
                LOG.D("handleMessage", "data = " + msg.getData());
                boolean isSerializedEpub2 = false;
                if (msg.getData() != null && msg.getData().getInt("fromSerializedEpub") == 1)
                {
                    isSerializedEpub2 = true;
                }
                if (!isSerializedEpub2)
                {
                    // A null obj becomes an empty path, which markDownloadedBook rejects.
                    markDownloadedBook(msg.obj == null ? "" : String.valueOf(msg.obj));
                }
                break;
        }
        // Every message, handled here or not, is also passed to the base class, and its result is
        // returned.
        return super.handleMessage(msg);
    }

    /** 获取下载完成进度 */
    private int getDownloadProgress(Serializable bundleInfo)
    {
        // Expects exactly three entries: a path String, a Boolean and a Double percentage. It
        // returns -1 if the shape is wrong, the path is unusable, or the Boolean is true. For
        // example, {"/b.epub", false, 42.7} gives 42, and a percentage of 0 or below gives -1.
        Object[] downloadInfo = PluginRely.getDownloadInfo(bundleInfo);
        int ret = -1;
        if (downloadInfo == null || downloadInfo.length != 3 || !String.class.isInstance(downloadInfo[0]) || !Boolean.class.isInstance(downloadInfo[1])
                || !Double.class.isInstance(downloadInfo[2]) || !canHandleFilePath((String) downloadInfo[0])
                || ((Boolean) downloadInfo[1]).booleanValue())
        {
            return ret;
        }
        double percentage = ((Double) downloadInfo[2]).doubleValue();
        if (percentage > 0)
        {
            ret = (int) percentage;
        }
        return ret;
    }

    /** 文件路径非空且presenter存在时才处理 */
    private boolean canHandleFilePath(String filePathName)
    {
        // Returns false for a null or empty path, or when no presenter is set; otherwise returns
        // true.
        if (TextUtils.isEmpty(filePathName) || mPresenter == null)
        {
            return false;
        }
        return true;
    }

    /** 标记下载完成的书籍 */
    private void markDownloadedBook(String filePathName)
    {
        if (adapter == null || adapter.getItems() == null || TextUtils.isEmpty(filePathName))
        {
            return;
        }
        // Scans in list order and marks only the first item whose bookName is a substring of the
        // path. For example, path ".../Foo.epub" matches bookName "Foo". The list is then redrawn,
        // and later matches are left untouched.
        for (int i = 0; i < adapter.getItems().size(); i++)
        {
            if (adapter.getItems().get(i).bookName != null
                    && filePathName.contains(adapter.getItems().get(i).bookName))
            {
                adapter.getItems().get(i).isAsset = true;
                recyclerView.getAdapter().notifyDataSetChanged();
                return;
            }
        }
    }
}
