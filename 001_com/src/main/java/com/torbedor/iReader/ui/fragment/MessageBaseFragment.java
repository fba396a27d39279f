/*
 * Shows a paged, pull-to-refresh list of messages and keeps it in step with a
 * MessageBasePresenter, which owns the message list, the unread count and the selection.
 * Subclasses supply the inner adapter, an optional root layout and the type values. The fragment
 * wraps that adapter with a footer, and footer layout, footer clicks and scrolling all lead into
 * loadMore. The presenter's callbacks (onLoadMoreSuccess, onMessagesRefreshed and the failure
 * handlers) then update the footer state, end the refresh spinner and switch between the list and
 * the empty view. Deletions, read-state changes and selection changes edit the presenter's list in
 * place, then notify the adapter, the check-count listener and the empty-state callback; list
 * contents and scroll position survive state saving as a serialized MsgBody.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.extend.swipeRefreshLayout.MultiSwipeRefreshLayout;
import android.support.v4.util.ArrayMap;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.message.adapter.MessageAdapter;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.data.Result;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;
import com.torbedor.iReader.ui.view.message.FooterView;
import com.torbedor.iReader.ui.view.widget.base.ZYMenuPopWindow;

import app.push.ViewHelper;
import app.push.LoadMoreScrollListener;

import java.util.List;

/**
 * Subclasses provide the adapter, the type values, the paging flag and, optionally, a root view
 * that the common list layout is placed inside.
 */
public abstract class MessageBaseFragment extends BaseFragment<MessageBasePresenter> implements View.OnClickListener
{
    private static final String TAG = "MessageBaseFragment";
    /**
     * Bundle keys for saved list state; KEY_MSG_COUNT and KEY_GROUP_TYPE are instead Intent
     * extras, written by removeMessageAt and read back in onFragmentResult.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_LAST_ITEM_POSITION = "LastItemPosition";
    private static final String KEY_LAST_ITEM_OFFSET = "LastItemOffset";
    private static final String KEY_HAS_SEND_SHOW_EVENT = "HasSendShowEvent";
    private static final String KEY_MSG_COUNT = "MsgCount";
    private static final String KEY_GROUP_TYPE = "GroupType";
    public static final String RECOMMEND_TYPE = "recommend";

    /**
     * Used both as the request code and as the result code; onFragmentResult acts only when both
     * equal it.
     */
    public static final int REQUEST_CODE = 1000;

    protected RecyclerView recyclerView;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyView;
    private BallProgressBar loadingView;
    private FooterView footerView;
    /**
     * Load deferred by refreshData until the presenter has a view; onViewCreated runs it once and
     * clears it.
     */
    private Runnable pendingRunnable;
    private ZYMenuPopWindow menuPopWindow;

    public CheckCountListener checkListener;
    public PositionLongClickListener longClickListener;
    private boolean isEditing;

    /**
     * Scroll helper whose loading and no-more-data flags are kept in step by loadMore and the load
     * callbacks.
     */
    private LoadMoreScrollListener loadMoreHelper;
    private View closeTipView;

    public MessageBaseFragment()
    {
        // The presenter is created here, before any view exists, so mPresenter can be reached from
        // the moment the fragment is built.
        MessageBasePresenter presenter = new MessageBasePresenter(this);
        setPresenter(presenter);
    }

    /**
     * Built once and kept, so onCreateView returns the same tree when the fragment's view is
     * requested again.
     */
    private View contentRoot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates and wires views; later calls go straight to returning the
        // cached root, so the adapter and listeners are set up once.
        if (contentRoot == null) {
            contentRoot = createRootView(); // 子类可以通过createRootView方法返回自己的rootView

            // The common list layout is always inflated; it becomes either the whole root or a
            // child placed below the toolbar in the subclass root.
            View view = inflater.inflate(R.layout.frag_msg_list_common, container, false);
            if (contentRoot == null) {
                // 如果createRootView方法返回为null，那么就使用frag_msg_list_common
                contentRoot = view;
            } else if (contentRoot instanceof RelativeLayout) {
                // 父布局是RelativeLayout时，使用RelativeLayout的addRule属性来组织布局
                view.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT));

                // 下面的代码的效果等效于在xml中设置android:layout_below="@+id/toolbar_layout_id"
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.addRule(RelativeLayout.BELOW, R.id.toolbar_layout_id);
                ((ViewGroup) contentRoot).addView(view);

                // 给view添加阴影
                // 构造阴影view
                View shadowView = new View(getContext());
                // 设置布局参数，高度采用R.dimen.theme_shadow_up_height
                shadowView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getContext().getResources().getDimensionPixelSize(R.dimen.theme_shadow_up_height)));

                // 设置背景
                shadowView.setBackgroundResource(R.drawable.cloud_slid_bar_layer);

                // 设置其位于toolbar下方
                RelativeLayout.LayoutParams shadowLp = (RelativeLayout.LayoutParams) shadowView.getLayoutParams();
                shadowLp.addRule(RelativeLayout.BELOW, R.id.toolbar_layout_id);
                ((ViewGroup) contentRoot).addView(shadowView);
            }

            // 使用上面设置好的contentRoot去获取子控件
            recyclerView = (RecyclerView) contentRoot.findViewById(R.id.list_view);
            swipeRefreshLayout = (MultiSwipeRefreshLayout) contentRoot.findViewById(R.id.pull_to_refresh);
            swipeRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
            emptyView = (LinearLayout) contentRoot.findViewById(R.id.empty_view);
            loadingView = (BallProgressBar) contentRoot.findViewById(R.id.loading_view);
            // Loading indicator starts stopped; showLoading starts it only while both the list and
            // the empty view are hidden.
            loadingView.stopBallAnimation();
            // Pull-to-refresh is allowed from both the list and the empty view, so the user can
            // refresh even when nothing is shown.
            swipeRefreshLayout.setSwipeableChildren(recyclerView);
            swipeRefreshLayout.setSwipeableChildren(emptyView);
            footerView = new FooterView(getActivity());
            // Footer starts in state 0, which the layout-change listener in initListeners treats
            // as a cue to call loadMore once the footer is laid out.
            footerView.setFooterState(0);
            footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Replaces the accent colour set above with the theme font colour; onThemeChanged
            // reapplies it.
            swipeRefreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
            closeTipView = contentRoot.findViewById(R.id.ll_close_tip_hint);
            closeTipView.setOnClickListener(this);
            contentRoot.findViewById(R.id.close_hint).setOnClickListener(this);

            // Both start hidden; updateListVisibility picks one after data arrives, and
            // showLoading relies on both being gone.
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            // The subclass adapter is wrapped so a footer row follows the messages;
            // getContentItemCount subtracts that extra row from the wrapper's count.
            com.torbedor.iReader.message.adapter.MsgListAdapter adapter = new com.torbedor.iReader.message.adapter.MsgListAdapter(createAdapter());
            adapter.setFooterView(footerView);
            recyclerView.setAdapter(adapter);

            // Must run after footerView, recyclerView and swipeRefreshLayout are assigned above,
            // since the listeners attach to them.
            initListeners();

            if (mPresenter.shouldShowCloseTip()) {
                closeTipView.setVisibility(View.VISIBLE);
            }

            // A saved list will be put back by onViewStateRestored, so the presenter gets
            // setInitData(true) and its show-event flag is carried over.
            if (savedInstanceState != null && savedInstanceState.getSerializable(KEY_DATA) != null) {
                mPresenter.setInitData(true);
                mPresenter.setSentShowEvent(savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT));
            }
        }

        return contentRoot;
    }

    /**
     * @return 返回非空，表明使用者要自定义rootView的组件
     */
    public abstract ViewGroup createRootView();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs a load that refreshData asked for before the view existed; nulled so it runs only
        // once.
        if (pendingRunnable != null)
        {
            pendingRunnable.run();
            pendingRunnable = null;
        }
    }

    @Override
    public void onThemeChanged(boolean isUseTheme)
    {
        super.onThemeChanged(isUseTheme);
        // The spinner colour is read from the theme manager, so it is reapplied whenever the theme
        // changes.
        swipeRefreshLayout.setColorSchemeColors(ThemeManager.getInstance().getColor(R.color.theme_color_font));
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Intent data)
    {
        super.onFragmentResult(requestCode, resultCode, data);

        // Reads the result that removeMessageAt sets, with the message count and group type under
        // the same keys.
        if (requestCode == REQUEST_CODE && resultCode == REQUEST_CODE && data != null)
        {
            // A missing count defaults to 1, so only an explicit count of 0 or less removes the
            // group; e.g. a result carrying 0 and type "x" drops the leading group row of type
            // "x".
            int msgCount = data.getIntExtra(KEY_MSG_COUNT, 1);
            if (msgCount <= 0)
            {
                String type = data.getStringExtra(KEY_GROUP_TYPE);
                removeGroupMessages(type);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_hint) {
            closeTipView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only a non-empty list is saved; with no messages nothing is written and
        // onViewStateRestored restores nothing.
        if (mPresenter != null && mPresenter.msgList != null && mPresenter.msgList.size() > 0)
        {
            MsgBody msgSaveData = new MsgBody();
            msgSaveData.setMsgList(mPresenter.msgList);
            if (mPresenter.msgList.size() > 0) {
                // The last message's id and the presenter's total count go into the same MsgBody,
                // so the restored presenter gets them back through setData.
                msgSaveData.setLastId(mPresenter.msgList.get(mPresenter.msgList.size() - 1).getId());
                msgSaveData.setTotalCount(mPresenter.getTotalCount());
            }
            outState.putSerializable(KEY_DATA, msgSaveData);
            outState.putBoolean(KEY_HAS_SEND_SHOW_EVENT, mPresenter.hasSentShowEvent());
            // Scroll position is stored as the last visible item plus the gap below its bottom
            // edge.
            int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            outState.putInt(KEY_LAST_ITEM_POSITION, position);
            if (recyclerView.getChildCount() > 0) {
                // Gap between the list's bottom and the last child's bottom; e.g. a list bottom of
                // 1200 and a last child bottom of 1150 give 50, replayed later with scrollBy.
                int scrollY = recyclerView.getBottom() - recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom();
                outState.putInt(KEY_LAST_ITEM_OFFSET, scrollY);
            }
            outState.putBoolean("CloseTipHintIsShow", closeTipView.getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (mPresenter != null && savedInstanceState != null) {
            // Saved data is replayed through the presenter and onLoadMoreSuccess, which sets the
            // footer, the refresh state and the visibility the same way a normal page load does.
            MsgBody msgSaveData = (MsgBody) savedInstanceState.getSerializable(KEY_DATA);
            if (msgSaveData != null) {
                mPresenter.setData(msgSaveData);
                mPresenter.setSentShowEvent(savedInstanceState.getBoolean(KEY_HAS_SEND_SHOW_EVENT));
                onLoadMoreSuccess(mPresenter.getMsgResult());
                // The position is applied first and the offset 100 ms later, so scrollBy runs
                // after scrollToPosition has had time to lay out the list; the null checks cover a
                // view destroyed in the meantime.
                final int position = savedInstanceState.getInt(KEY_LAST_ITEM_POSITION);
                final int offset = savedInstanceState.getInt(KEY_LAST_ITEM_OFFSET);

                // 延时去滚动recyclerView
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null) {
                            recyclerView.scrollToPosition(position);
                        }
                    }
                }, 100);
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (recyclerView != null) {
                            recyclerView.scrollBy(0, offset);
                        }
                    }
                }, 200);

                if (closeTipView != null) {
                    boolean showHint = savedInstanceState.getBoolean("CloseTipHintIsShow");
                    closeTipView.setVisibility(showHint ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    public void showItemMenu(View view, final int position, int offsetX, int offsetY)
    {
        // Ignores a new long press while the menu is already open.
        if (menuPopWindow != null && menuPopWindow.isShowing())
        {
            return;
        }

        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("type", getMessageType() + "");
        BEvent.event("news_neDel", map);
        // The popup is built once, 120 dp wide, and reused for later presses.
        if (menuPopWindow == null)
        {
            menuPopWindow = new ZYMenuPopWindow(null, Util.dipToPixelRounded(getActivity(), 120), ViewGroup.LayoutParams.WRAP_CONTENT);
            menuPopWindow.setMenuItems(IMenu.initMessageMenu());
        }

        // The listener is replaced on every show so that it acts on the position passed in this
        // time.
        menuPopWindow.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int which, long id)
            {
                // Only the menu item whose id is 3 acts; it asks the presenter to delete the
                // message at that position, using the message's id.
                if (id == 3)
                {
                    MsgItemData msg = mPresenter.msgList.get(position);
                    mPresenter.deleteMessage(position, msg.getId());
                }
            }
        });
        menuPopWindow.showAtPosition(view, Gravity.TOP | Gravity.LEFT, offsetX, offsetY);
    }

    public void refreshData()
    {
        // Loads now when the presenter has a view attached; otherwise stores the request for
        // onViewCreated, replacing any earlier pending one.
        if (mPresenter.isViewAttached())
        {
            mPresenter.loadIfNeeded();
        }
        else
        {
            pendingRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    mPresenter.loadIfNeeded();
                }
            };
        }
    }

    public void requestMessages()
    {
        mPresenter.clearAll();
    }

    /**
     * Clears the presenter's list and resets the unread count to 0, then refreshes the adapter and
     * lets updateListVisibility switch to the empty view.
     */
    public void onMessageDeleted(final String type, Object msgData)
    {
        APP.hideProgressDialog();
        com.torbedor.iReader.message.adapter.MsgListAdapter adapter = (com.torbedor.iReader.message.adapter.MsgListAdapter) recyclerView.getAdapter();
        // The list is cleared only when the inner adapter still has rows.
        if (adapter.getWrappedAdapter().getItemCount() > 0)
        {
            mPresenter.msgList.clear();
        }

        recyclerView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnReadCount(0);
        updateListVisibility();
    }

    /**
     * 在消息列表中根据推荐消息列表的返回结果判断是否继续显示此组的消息
     */
    private void removeGroupMessages(final String groupType)
    {
        // Nothing to do without a group type, a presenter or a list.
        if (TextUtils.isEmpty(groupType) || mPresenter == null || mPresenter.msgList == null)
        {
            return;
        }

        int groupPosition = -1;
        for (int i = 0; i < mPresenter.msgList.size(); i++)
        {
            MsgItemData itemData = mPresenter.msgList.get(i);
            // Scanning stops at the first row whose style is not msg_group, so only leading group
            // rows are matched, and a repeated type leaves the last match; e.g. styles [msg_group
            // A, msg_group B, other] with type B give position 1.
            if (!"msg_group".equals(itemData.getStyle()))
            {
                break;
            }

            String type = itemData.getType();
            if (groupType.equals(type))
            {
                groupPosition = i;
            }
        }

        if (groupPosition > -1)
        {
            removeMessageAt(groupPosition);
        }
    }

    public void removeMessageAt(int position)
    {
        APP.hideProgressDialog();
        // Positions at or beyond the list size are ignored.
        if (mPresenter.msgList != null && mPresenter.msgList.size() > 0 && position < mPresenter.msgList.size())
        {
            MsgItemData msg = mPresenter.msgList.remove(position);
            // The removal is animated first; the full refresh 800 ms later rebinds the remaining
            // rows, whose positions have each shifted by one.
            recyclerView.getAdapter().notifyItemRemoved(position);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }, 800);
            // The unread count drops only when the removed message was unread, that is when isRead
            // is 0.
            int isRead = msg.getIsRead();
            if (isRead == 0) {
                int num = mPresenter.getUnReadCount() - 1;
                mPresenter.setUnReadCount(num);
            }

            updateListVisibility();

            // The remaining count and the module type go back as the fragment result under the
            // keys onFragmentResult reads, so a count of 0 lets the receiving list drop this
            // group.
            int msgCount = ((com.torbedor.iReader.message.adapter.MsgListAdapter) recyclerView.getAdapter()).getWrappedAdapter().getItemCount();
            Intent intent = new Intent();
            intent.putExtra(KEY_MSG_COUNT, msgCount);
            intent.putExtra(KEY_GROUP_TYPE, mPresenter.getRequestModuleType());
            setResult(REQUEST_CODE, intent);
        }
    }

    public void updateReadState(int position, int readState)
    {
        // Both bounds are checked; the unread count falls only on a change from 0 to 1, so marking
        // an already-read message again just stores the state.
        if (mPresenter.msgList != null && position < mPresenter.msgList.size() && position >= 0)
        {
            MsgItemData m = mPresenter.msgList.get(position);
            if (m.getIsRead() == 0 && readState == 1) {
                int num = mPresenter.getUnReadCount() - 1;
                mPresenter.setUnReadCount(num);
                notifyHasItems();
            }
            m.setIsRead(readState);

            recyclerView.getAdapter().notifyItemChanged(position);
            // After every accepted update, PushManager2 is asked to refresh the unread state for
            // this module type.
            PushManager2.getInstance().refreshUnread(0, mPresenter.getRequestModuleType());
        }
    }

    public void onDeleteFailed(int position)
    {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_delete_fail));
        updateListVisibility();
    }

    /**
     * Runs the shared refresh handling; for a refresh caused by a delete it also updates the check
     * count, hides the progress dialog and shows the success toast.
     */
    public void onMessagesRefreshedByType(Result<MsgBody> result, List<MsgItemData> data, String type, boolean needRefreshMainView) {
        onMessagesRefreshed(result, data, needRefreshMainView);
        if ("refresh_type_by_delete".equals(type)) {
            notifyCheckCount();
            APP.hideProgressDialog();
            APP.showToast(APP.getString(R.string.message_checked_delete_success));
        }
    }

    public void onMessagesRefreshed(Result<MsgBody> result, List<MsgItemData> data, boolean needRefreshMainView)
    {
        // Footer state is changed only for subclasses that page: an empty or missing page sets
        // state 2, any messages set 0.
        if (hasMoreData()) {
            if (result == null || result.data == null || result.data.getMsgList() == null || result.data.getMsgList().size() == 0) {
                footerView.setFooterState(2);
            } else {
                footerView.setFooterState(0);
            }
        }
        recyclerView.getAdapter().notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        // Visibility is recomputed only when the caller asks, so other refreshes leave the
        // list/empty switch as it is.
        if (needRefreshMainView)
        {
            updateListVisibility();
        }
    }

    public void onRefreshFailed(Exception e)
    {
        LOG.D(TAG, getClass().getSimpleName() + "onRefreshFailed");
        swipeRefreshLayout.setRefreshing(false);
        updateListVisibility();
        // A not-logged-in error opens login with a callback that calls loadIfNeeded, and skips the
        // failure toast.
        if (e instanceof JSONCodeException)
        {
            JSONCodeException jsonCodeException = (JSONCodeException) e;
            if (jsonCodeException.mCode == JSONCodeException.UNLOGIN)
            {
                LoginLauncher.launchLoginWithCallback(getActivity(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mPresenter.loadIfNeeded();
                    }
                });
                return;
            }
        }

        APP.showToast(APP.getString(R.string.message_refresh_fail));
    }

    public void onCheckedDeleteFailed()
    {
        recyclerView.getAdapter().notifyDataSetChanged();
        updateListVisibility();
        notifyCheckCount();
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    public void onLoadMoreSuccess(Result<MsgBody> result)
    {
        swipeRefreshLayout.setRefreshing(false);
        loadMoreHelper.setLoading(false);
        // An empty or missing page marks the helper as having no more data and sets footer state
        // 2; any messages reset both, so further scrolling can load again.
        if (result == null || result.data == null || result.data.getMsgList() == null || result.data.getMsgList().size() == 0)
        {
            loadMoreHelper.setNoMoreData(true);
            footerView.setFooterState(2);
        }
        else
        {
            loadMoreHelper.setNoMoreData(false);
            footerView.setFooterState(0);
        }

        recyclerView.getAdapter().notifyDataSetChanged();
        updateListVisibility();
    }

    public void onLoadMoreFailed(Exception e)
    {
        swipeRefreshLayout.setRefreshing(false);
        LOG.D(TAG, getClass().getSimpleName() + "onLoadMoreFailed");
        APP.showToast(APP.getString(R.string.message_load_fail));
        Log.d(TAG, "加载失败");
        // On failure the helper is released and not marked finished, and footer state 3 lets a
        // footer click retry through the listener set in initListeners.
        loadMoreHelper.setLoading(false);
        loadMoreHelper.setNoMoreData(false);
        footerView.setFooterState(3);
        updateListVisibility();
    }

    public void markAllAsRead()
    {
        APP.hideProgressDialog();
        // Marks every loaded message read locally, has the presenter schedule the group push and
        // zeroes the unread count, so notifyHasItems then reports false.
        for (int i = 0; i < mPresenter.msgList.size(); i++)
        {
            mPresenter.msgList.get(i).setIsRead(1);
        }
        mPresenter.scheduleGroupPush();
        recyclerView.getAdapter().notifyDataSetChanged();
        mPresenter.setUnReadCount(0);
        notifyHasItems();
    }

    public void onMarkAllReadFailed()
    {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_has_been_read_fail));
    }

    public abstract int getMessageType();

    public abstract String getGroupType();

    protected abstract MessageAdapter createAdapter();

    public abstract boolean hasMoreData();

    public void requestMarkAllRead()
    {
        // The dialog shown here is hidden by markAllAsRead or onMarkAllReadFailed.
        APP.showProgressDialog(APP.getString(R.string.message_has_been_read_process));
        mPresenter.markAllRead();
    }

    public void notifyHasItems()
    {
        // 有未读消息且列表非空时通知为true
        if (mPresenter.getUnReadCount() > 0 && ((com.torbedor.iReader.message.adapter.MsgListAdapter) recyclerView.getAdapter()).getWrappedAdapter().getItemCount() > 0)
        {
            // Both conditions must hold; e.g. 3 unread messages with an empty inner adapter still
            // report false.
            if (callback != null)
            {
                callback.onHasItemsChanged(true);
            }
        }
        else if (callback != null)
        {
            callback.onHasItemsChanged(false);
        }
    }

    public void onDataChanged()
    {
        notifyHasItems();
    }

    public void onListChanged()
    {
        notifyHasItems();
    }

    public void requestDelete()
    {
        // Shows a progress dialog that the delete-result callbacks in this class hide.
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        mPresenter.deleteSelected();
    }

    public void deleteMessages(String ids)
    {
        // The ids are sent as a list request tagged refresh_type_by_delete, the same tag
        // onMessagesRefreshedByType checks for.
        mPresenter.requestList("refresh_type_by_delete", ids);
    }

    public void onBatchDeleteFailed()
    {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.message_checked_delete_fail));
    }

    public int getContentItemCount()
    {
        com.torbedor.iReader.message.adapter.MsgListAdapter adapter = ((com.torbedor.iReader.message.adapter.MsgListAdapter) recyclerView.getAdapter());
        // 包含头部和尾部
        if (adapter.getHeaderView() == null)
        {
            // The wrapper count minus its extra rows; e.g. 10 messages plus a footer give 11 and
            // return 10, and with a header as well, 12 also return 10.
            return adapter.getItemCount() - 1;
        }
        else
        {
            return adapter.getItemCount() - 2;
        }
    }

    public void setItemChecked(int position, boolean isChecked)
    {
        // Selection lives in the presenter; the adapter is fully refreshed and the listener gets
        // the new counts.
        mPresenter.setItemSelected(position, isChecked);
        recyclerView.getAdapter().notifyDataSetChanged();
        notifyCheckCount();
    }

    public void checkAllItems()
    {
        mPresenter.selectAll();
        recyclerView.getAdapter().notifyDataSetChanged();
        notifyCheckCount();
    }

    public void uncheckAllItems()
    {
        mPresenter.unselectAll();
        recyclerView.getAdapter().notifyDataSetChanged();
        notifyCheckCount();
    }

    public interface EmptyStateCallback
    {
        void onHasItemsChanged(boolean hasItems);
    }

    private EmptyStateCallback callback;

    public void setEmptyStateCallback(EmptyStateCallback callback)
    {
        this.callback = callback;
    }

    public void showLoading()
    {
        // Shown only before either the list or the empty view has been made visible, so later
        // loads do not cover content already on screen.
        if (recyclerView.getVisibility() == View.GONE && emptyView.getVisibility() == View.GONE)
        {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.startBallAnimation();
        }
    }

    public void hideLoading()
    {
        if (loadingView.getVisibility() != View.GONE)
        {
            loadingView.setVisibility(View.GONE);
            loadingView.stopBallAnimation();
        }
    }

    public void setEditMode(boolean isEdit)
    {
    }

    protected void notifyCheckCount()
    {
        if (checkListener != null)
        {
            // Passes the presenter's total count, its loaded list size and its checked count, in
            // that order.
            checkListener.onCheckCountChanged(mPresenter.getTotalCount(), mPresenter.getListSize(), mPresenter.getCheckedCount());
        }
    }

    public void setCheckListener(CheckCountListener listener)
    {
        this.checkListener = listener;
    }

    public interface CheckCountListener
    {
        void onCheckCountChanged(int total, int listSize, int checked);
    }

    public interface PositionLongClickListener
    {
        void onLongClick(int position);
    }


    private void updateListVisibility()
    {
        if (getView() != null)
        {
            // Posted so the check runs after pending adapter changes; getView is checked again
            // inside because the view may be gone by the time the post runs.
            getView().post(new Runnable() {
                @Override
                public void run() {

                    if (getView() == null)
                    {
                        return;
                    }

                    com.torbedor.iReader.message.adapter.MsgListAdapter adapter = (com.torbedor.iReader.message.adapter.MsgListAdapter) recyclerView.getAdapter();
                    // The wrapped adapter's count leaves out the footer, so a list holding only
                    // the footer shows the empty view.
                    if (adapter != null && adapter.getWrappedAdapter() != null && adapter.getWrappedAdapter().getItemCount() > 0)
                    {
                        // 只剩一条分隔项时按空列表显示
                        if (mPresenter != null && mPresenter.msgList != null && mPresenter.msgList.size() == 1 && "division".equals(mPresenter.msgList.get(0).getStyle())) {
                            recyclerView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        } else
                        {
                            recyclerView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    } else
                    {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    // Every visibility update also refreshes the has-items callback.
                    notifyHasItems();
                }
            });
        }
    }

    public boolean setRefreshing(boolean refreshing)
    {
        // Returns false when called before onCreateView has built the views.
        if (swipeRefreshLayout != null)
        {
            if (refreshing)
            {
                swipeRefreshLayout.setRefreshing(true);
            }
            else
            {
                swipeRefreshLayout.setRefreshing(false);
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    public int getMessageCount()
    {
        // Returns 0 when the presenter has no list yet.
        return mPresenter.msgList == null ? 0 : mPresenter.msgList.size();
    }

    public boolean isEditing()
    {
        return isEditing;
    }

    public void setLongClickListener(PositionLongClickListener listener)
    {
        longClickListener = listener;
    }

    public void loadMore()
    {
        // Guarded because the footer listeners in initListeners are registered before the helper
        // is created.
        if (loadMoreHelper != null) {
            loadMoreHelper.setLoading(true);
        }
        // Footer state 1 holds while the presenter fetches; the load callbacks move it on to 0, 2
        // or 3.
        footerView.setFooterState(1);
        mPresenter.refreshList();
    }

    private void initListeners()
    {
        footerView.setOnFooterClickListener(new FooterView.OnFooterClickListener()
        {
            @Override
            public void onFooterClick(int state)
            {
                // Only state 3, set by onLoadMoreFailed, retries on click.
                if (state == 3)
                {
                    loadMore();
                }
            }
        });

        footerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {

                int state = footerView.getFooterState();
                // Each layout of the footer while in state 0 requests the next page, which pages a
                // short list that gives the scroll helper nothing to react to; loadMore sets state
                // 1, so further layouts during the fetch do not repeat the request.
                if (state == 0)
                {
                    loadMore();
                }
            }
        });

        loadMoreHelper = new LoadMoreScrollListener(new LoadMoreScrollListener.LoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                loadMore();
            }
        });
        // Scroll-driven paging is attached through ViewHelper, using the same loadMore path as the
        // footer.
        ViewHelper.addPauseOnScrollListener(recyclerView, loadMoreHelper);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {

            @Override
            public void onRefresh()
            {
                // Pull-to-refresh goes to the presenter; the refresh and load callbacks end the
                // spinner with setRefreshing(false).
                mPresenter.pullRefresh();
            }
        });
    }
}
