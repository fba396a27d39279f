/*
 * Drives a message-center fragment by loading either a list of message groups or the messages
 * inside one group, and by handling read, delete, select and analytics actions on the rows.
 * onCreate copies the title, module type and group type from the fragment arguments, and later
 * requests depend on them. The view's hasMoreData decides group mode: it picks
 * MessageGroupFetcher.getGroups or getGroupMessages and shapes the result handling. Network
 * callbacks post back to the UI thread and check that the view is still attached before touching
 * the shared msgList, msgResult, lastMsgId and counters. ActionClient calls change server state
 * and then update the view on success.
 */
package com.torbedor.iReader.ui.presenter;

import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.message.data.ActionCallback;
import com.torbedor.iReader.message.data.ActionClient;
import com.torbedor.iReader.message.data.MessageGroupFetcher;
import com.torbedor.iReader.message.data.MsgBody;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.data.ResponseCallback;
import com.torbedor.iReader.message.data.Result;
import com.torbedor.iReader.plugin.dync.UrlRouter;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MessageBaseFragment;
import com.torbedor.iReader.ui.fragment.MessageListFragment;
import app.push.BreakPayDialog;
import app.push.MsgItemFormatter;
import app.push.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MessageBasePresenter extends FragmentPresenter<MessageBaseFragment> {
    public static final String TAG = "MessageBasePresenter";
    public static final String KEY_IS_SELECTED = "is_selected";

    /**
     * Paging cursor for loading more. In group mode it comes from the response's lastId, after a
     * group-list refresh it is set to "", and refreshList sends it back to the server.
     */
    private String lastMsgId;
    /**
     * A single shared instance whose refresh type and message ids are overwritten by each
     * requestList call, so its error handler reads the values of the latest request.
     */
    private RefreshCallback refreshCallback = new RefreshCallback();

    private String title;
    /**
     * True once a load has been started or data has been injected through setData or setInitData;
     * loadIfNeeded uses it to skip repeat loads.
     */
    private boolean dataLoaded;
    private Result<MsgBody> msgResult;
    private String moduleType;
    private String groupType;
    /**
     * Kept at zero or above by setUnReadCount; filled from the hasNew response in loadUnreadCount.
     */
    private int unReadCount;
    /**
     * Kept by hand through the selection methods and never recounted from msgList, so it stays
     * correct only while every selection change goes through them.
     */
    private int checkedCount;
    /**
     * Guards sendShowEvent so that the show analytics event fires once until it is reset through
     * setSentShowEvent(false).
     */
    private boolean hasSentShowEvent;

    /**
     * Backing rows for the view's list. Refresh callbacks replace it, load-more appends to it, and
     * removeDeleted prunes it, always on the UI thread.
     */
    public List<MsgItemData> msgList = new ArrayList<>();

    public MessageBasePresenter(MessageBaseFragment view) {
        super(view);
    }

    /**
     * Arguments are read only while the view is attached and the bundle exists; otherwise title,
     * moduleType and groupType stay null.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        if (isViewAttached()) {
            Bundle bundle = getView().getArguments();
            if (bundle != null) {
                title = bundle.getString("title");
                moduleType = bundle.getString("moduleType");
                groupType = bundle.getString("groupType");
            }
        }
    }

    public String getGroupType() {
        return groupType;
    }

    private String getModuleType() {
        return moduleType;
    }

    /**
     * Returns true at most once per stored preference flag. It needs the "showCloseTipHint"
     * argument, an unset "HasShowCloseTipHint" preference, and a positive "community" timestamp.
     * When all three hold, it writes the preference, so later calls return false.
     */
    public boolean shouldShowCloseTip() {
        boolean canShow = false;
        if (isViewAttached()
                && getView().getArguments() != null && getView().getArguments().getBoolean("showCloseTipHint")) {
            boolean hasShow = SPHelper.getInstance().getBoolean("HasShowCloseTipHint", false);
            if (!hasShow && PushManager2.getInstance().getTimestamp("community") > 0) {
                canShow = true;
                SPHelper.getInstance().setBoolean("HasShowCloseTipHint", true);
            }
        }
        return canShow;
    }

    /**
     * The type that unread counters are keyed by: the group type inside a group and the module
     * type on the group list.
     */
    public String getRequestModuleType() {
        return isInGroupMode() ? getGroupType() : getModuleType();
    }

    /**
     * Read fresh from the view on each call, with no attach check here, so callers check
     * attachment first.
     */
    private boolean isInGroupMode() {
        return getView().hasMoreData();
    }

    private int getTabIndex() {
        return getView().getMessageType();
    }

    public static final int REQUEST_CODE_LIST = 1000;

    /**
     * Starts a load on the first call, and again on any later call while the unread count for the
     * current type is not zero. dataLoaded is set as soon as the request starts, not when it
     * succeeds.
     */
    public void loadIfNeeded() {
        if (isViewAttached()) {
            if (!dataLoaded || PushManager2.getInstance().getUnreadCount(getRequestModuleType()) != 0) {
                getView().showLoading();
                pullRefresh();
                dataLoaded = true;
            }
        }
    }

    public static final String REFRESH_TYPE_BY_USER = "refresh_type_by_user";
    public static final String REFRESH_TYPE_BY_DELETE = "refresh_type_by_delete";

    /**
     * An empty id string, because a user refresh has no deleted ids to roll back in
     * RefreshCallback.onError.
     */
    public void pullRefresh() {
        requestList(REFRESH_TYPE_BY_USER, "");
    }

    /**
     * Reloads from the start. The refresh type and ids are stored on the shared callback before
     * the fetch, because only its onError reads them, to choose between a refresh failure and
     * rolling back a batch delete.
     */
    public void requestList(String refreshType, String ids) {
        if (isViewAttached()) {
            cancelPushNotice();
            // Only the tab whose title matches the reminder string resets ViewHelper's messages
            // before fetching.
            if (!TextUtils.isEmpty(getTitle()) && getTitle().equals(APP.getString(R.string.tab_reminder))) {
                ViewHelper.initMessages();
            }
            ArrayMap<String, String> map = new ArrayMap<>();
            // The tab index is sent as a string, so tab 2 becomes "2".
            map.put("type", "" + getTabIndex());
            BEvent.event("news_pulldown", map);

            MessageGroupFetcher fetcher = new MessageGroupFetcher();
            refreshCallback.setRefreshType(refreshType);
            refreshCallback.setMsgIds(ids);

            // On the group list the module's groups are fetched; inside a group its messages are
            // fetched from the first page, which is why the cursor is an empty string.
            if (!isInGroupMode()) {
                fetcher.getGroups(getModuleType(), refreshCallback);
            } else {
                fetcher.getGroupMessages(getModuleType(), getGroupType(), "", refreshCallback);
            }
        }
    }

    /**
     * Loads the next page after lastMsgId; listCallback appends the results. Unlike requestList,
     * this method does not check attachment first.
     */
    public void refreshList() {
        cancelPushNotice();
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "" + getTabIndex());
        BEvent.event("news_refresh", map);
        MessageGroupFetcher fetcher = new MessageGroupFetcher();
        fetcher.getGroupMessages(getModuleType(), getGroupType(), lastMsgId, listCallback);
    }

    /**
     * Positions at or beyond msgList.size() are ignored. Group rows open a nested list, and other
     * rows open their URL after being marked read.
     */
    public void onItemClick(View view, final int position) {
        cancelPushNotice();
        if (position < msgList.size()) {
            MsgItemData itemData = msgList.get(position);
            String msgId = itemData.getId();
            int isRead = itemData.getIsRead();
            String url = itemData.getUrl();
            String type = itemData.getType();

            // Tells BreakPayDialog that its notification was shown when the tapped row has type
            // "off_more".
            if ("off_more".equals(type))
                BreakPayDialog.markNotificationShown();

            sendClickEvent(itemData);

            // Stores the group's publish time as the timestamp for that group type, skipping it
            // silently if the time does not parse as a long. It then opens MessageListFragment for
            // result REQUEST_CODE_LIST with the same moduleType and the row's type as groupType.
            // The row is marked read only in the view, with no server call.
            if ("msg_group".equals(itemData.getStyle())) {
                if (isViewAttached()) {
                    try {
                        PushManager2.getInstance().setTimestamp(Long.parseLong(itemData.getPublishTime()), itemData.getType());
                    } catch (Exception e) {
                    }
                        Bundle bundle = new Bundle();
                        bundle.putString("title", itemData.getTitle());
                        bundle.putString("moduleType", getModuleType());
                        bundle.putString("groupType", itemData.getType());
                        MessageListFragment listFragment = new MessageListFragment();
                        listFragment.setArguments(bundle);
                        getView().getCoverFragmentManager().startFragmentForResult(listFragment, REQUEST_CODE_LIST);
                        getView().updateReadState(position, 1);
                }
            } else {
                // Asks the server to mark the row read only if it is unread; the view changes
                // after the server confirms.
                if (isRead == 0) {
                    markRead(position, msgId, 1);
                }
                // Picks the separator for the tracking query: with tab 2, "a/b" becomes
                // "a/b?pk=client_news&tab=2" and "a?x=1" becomes "a?x=1&pk=client_news&tab=2".
                if (url.indexOf('?') >= 0)
                    url += "&pk=client_news&tab=" + getTabIndex();
                else
                    url += "?pk=client_news&tab=" + getTabIndex();

                // "&" is always right here, because the previous step guaranteed that the URL
                // contains "?".
                if ("subscribe".equals(itemData.getStyleName()))
                    url += "&source=author_push";

                // The match ignores case, so "Launch=Outside" also sends the URL to the external
                // browser instead of the in-app router.
                if (url.toLowerCase().contains("launch=outside")) {
                    APP.openURLByBrowser(url);
                } else {
                    UrlRouter.openUrl(getView().getActivity(), url, null);
                }
            }
        }
    }

    /**
     * Builds the click analytics record. On the group list it is keyed by the group type for group
     * rows and by the message id for other rows, and includes the tab and publish time. Inside a
     * group it carries the page title and group type.
     */
    private void sendClickEvent(MsgItemData itemData) {
        if (itemData != null) {
            EventMapData eventMapData = new EventMapData();
            if (!isInGroupMode()) {
                eventMapData.page_type = "message";
                eventMapData.page_name = "消息中心";
                eventMapData.cli_res_type = "news";

                if ("msg_group".equals(itemData.getStyle())) {
                    eventMapData.cli_res_id = itemData.getType();
                    eventMapData.cli_res_name = itemData.getTitle();
                } else {
                    eventMapData.cli_res_id = itemData.getId();
                    eventMapData.cli_res_name = "";
                }
                eventMapData.block_type = "tab";
                if (isViewAttached()) {
                    eventMapData.block_name = getView().getGroupType();
                } else {
                    eventMapData.block_name = "";
                }

                ArrayMap<String, String> ext = new ArrayMap<>();
                if (!TextUtils.isEmpty(itemData.getPublishTime())) {
                    ext.put("time", itemData.getPublishTime());
                } else {
                    ext.put("time", "");
                }
                eventMapData.ext = ext;
            } else {
                eventMapData.page_type = "news";
                eventMapData.page_name = title;
                eventMapData.page_key = groupType;
                eventMapData.cli_res_type = "news";
                eventMapData.cli_res_id = itemData.getId();
                eventMapData.cli_res_name = "";
            }
            Util.clickEvent(eventMapData);
        }
    }

    /**
     * Opens the row menu only for an index inside msgList and only while the view is attached.
     */
    public void showItemPopup(View view, int position, int offsetX, int offsetY) {
        if (position >= 0 && position < msgList.size()) {
            if (isViewAttached()) {
                getView().showItemMenu(view, position, offsetX, offsetY);
            }
        }
    }

    /**
     * Updates the view after the server confirms the change. Attachment is checked both on the
     * callback thread and again inside the UI post, because the fragment can detach in between. A
     * failure is ignored, so the row stays unread.
     */
    private void markRead(final int position, String msgId, final int state) {
        ActionClient fetcher = new ActionClient();
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        params.put("msgIds", msgId);
        fetcher.request("/zybk/api/message/setRead", params, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object data) {
                if (isViewAttached()) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                getView().updateReadState(position, state);
                            }
                        }
                    });
                }
            }

            @Override
            public void onActionFailed(Object data) {
            }
        });
    }

    /**
     * Shows a progress dialog, then removes the row at that position only after the server accepts
     * the delete. A failure is reported through onDeleteFailed from the callback thread.
     */
    public void deleteMessage(final int position, String msgId) {
        cancelPushNotice();
        APP.showProgressDialog(APP.getString(R.string.message_delete_process));
        ActionClient fetcher = new ActionClient();
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        params.put("msgIds", msgId);
        fetcher.request("/zybk/api/message/delete", params, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().removeMessageAt(position);
                        }
                    }
                });
            }

            @Override
            public void onActionFailed(Object data) {
                if (isViewAttached()) {
                    getView().onDeleteFailed(position);
                }
            }
        });
    }

    /**
     * Clears the unread counter for the current type only when the fragment is nested in a parent
     * fragment; a standalone fragment leaves the counter alone.
     */
    private void cancelPushNotice() {
        if (isViewAttached() && getView().getParentFragment() != null) {
            PushManager2.getInstance().setUnreadCount(0, getRequestModuleType());
        }
    }

    /**
     * Handles full reloads from requestList. The refresh type chooses the error behaviour, and
     * msgIds holds the ids that a by-delete refresh should drop locally on failure.
     */
    private class RefreshCallback implements ResponseCallback<Result<MsgBody>> {
        String refreshType = REFRESH_TYPE_BY_USER;
        String msgIds;

        public String getRefreshType() {
            return refreshType;
        }

        public void setRefreshType(String mType) {
            refreshType = mType;
        }

        public void setMsgIds(String mIds) {
            msgIds = mIds;
        }

        @Override
        public void onSuccess(final Result<MsgBody> result) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        msgResult = result;
                        msgList.clear();
                        // This local name shadows the field, so the field is reached through
                        // MessageBasePresenter.this below. A null list leaves the field empty.
                        List<MsgItemData> msgList = msgResult.data.getMsgList();
                        if (msgList != null) {
                            MsgItemFormatter.formatItems(msgList);
                            MessageBasePresenter.this.msgList.addAll(msgList);
                            // The divider is only a style marker with no id, added after at least
                            // one group row, so a list of 3 groups holds 4 rows.
                            if (!isInGroupMode() && msgList.size() > 0) {
                                MsgItemData divisionItem = new MsgItemData();
                                divisionItem.setStyle("division");
                                MessageBasePresenter.this.msgList.add(divisionItem);
                            }
                        }

                        // In group mode the server's lastId becomes the paging cursor. On the
                        // group list the cursor is cleared, and the view starts loading more right
                        // away.
                        if (isInGroupMode()) {
                            lastMsgId = msgResult.data.getLastId();
                            getView().onMessagesRefreshedByType(result, MessageBasePresenter.this.msgList, refreshType, true);
                        } else {
                            lastMsgId = "";
                            getView().onMessagesRefreshedByType(result, MessageBasePresenter.this.msgList, refreshType, false);
                            getView().loadMore();
                        }
                        sendShowEvent();
                        getView().hideLoading();
                    }
                }
            });
        }

        @Override
        public void onError(final Exception ex) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        if (REFRESH_TYPE_BY_USER.equals(refreshType)) {
                            getView().onRefreshFailed(ex);
                        } else if (REFRESH_TYPE_BY_DELETE.equals(refreshType)) {
                            removeDeleted(msgIds);
                            getView().onCheckedDeleteFailed();
                        }
                        getView().hideLoading();
                    }
                }
            });
        }
    }

    /**
     * Handles load-more pages: it clears the unread counter, moves the cursor to the new lastId,
     * and appends the formatted rows after the existing ones.
     */
    private ResponseCallback<Result<MsgBody>> listCallback = new ResponseCallback<Result<MsgBody>>() {
        @Override
        public void onSuccess(final Result<MsgBody> data) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        PushManager2.getInstance().setUnreadCount(0, getRequestModuleType());
                        msgResult = data;
                        List<MsgItemData> msgList = msgResult.data.getMsgList();
                        lastMsgId = msgResult.data.getLastId();

                        // Unlike RefreshCallback, this path has no null check on the returned list
                        // before formatting and appending.
                        MsgItemFormatter.formatItems(msgList);
                        MessageBasePresenter.this.msgList.addAll(msgList);
                        getView().onLoadMoreSuccess(msgResult);
                    }
                }
            });
        }

        @Override
        public void onError(final Exception ex) {
            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isViewAttached()) {
                        getView().onLoadMoreFailed(ex);
                    }
                }
            });
        }
    };

    /**
     * Sends the clear-all request with no parameters. On success the view receives the response
     * with the current request type; on failure the progress dialog is hidden and a toast is
     * shown.
     */
    public void clearAll() {
        cancelPushNotice();
        APP.showProgressDialog(APP.getString(R.string.message_clear_process));

        HashMap<String, String> map = new HashMap<>();
        map.put("type", "" + getTabIndex());
        BEvent.event("newsEmpty", map);

        ActionClient fetcher = new ActionClient();
        fetcher.request("?ca=ClientApi_Message.DelAll", null, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().onMessageDeleted(getRequestModuleType(), data);
                        }
                    }
                });
            }

            @Override
            public void onActionFailed(Object data) {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.message_clear_fail));
            }
        });
    }

    /**
     * Seeds the presenter with a body that was already fetched. It copies its rows and cursor, and
     * marks the data as loaded so that loadIfNeeded skips the fetch unless there are unread
     * messages. These rows do not pass through MsgItemFormatter here.
     */
    public void setData(MsgBody msgBody) {
        msgResult = new Result<>();
        msgResult.data = msgBody;
        msgList.clear();
        msgList.addAll(msgResult.data.getMsgList());
        lastMsgId = msgResult.data.getLastId();
        dataLoaded = true;
    }

    public void setInitData(boolean isInitData) {
        dataLoaded = isInitData;
    }

    public void setSentShowEvent(boolean hasSendShowGroupEvent) {
        hasSentShowEvent = hasSendShowGroupEvent;
    }

    public boolean hasSentShowEvent() {
        return hasSentShowEvent;
    }

    public Result<MsgBody> getMsgResult() {
        return msgResult;
    }

    /**
     * Drops every row whose id, as a string, equals one of the comma-separated ids; for example
     * "3,7" removes all rows with id 3 or 7. An empty or null string changes nothing.
     */
    private void removeDeleted(String msgIds) {
        if (!TextUtils.isEmpty(msgIds)) {
            String[] split = msgIds.split(",");
            if (split.length >= 1) {
                for (String s : split) {
                    // Walking backwards keeps indices that have not been visited yet stable after
                    // a removal, so duplicate ids are all removed.
                    for (int j = msgList.size() - 1; j >= 0; j--) {
                        MsgItemData msg = msgList.get(j);
                        String id = String.valueOf(msg.getId());
                        if (s.equals(id)) {
                            msgList.remove(j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins the ids of the selected rows with commas, so selected ids 5 and 9 give "5,9" once the
     * trailing comma is cut off. No request is sent when nothing is selected.
     */
    public void deleteSelected() {
        StringBuilder sBuilder = new StringBuilder();
        for (int i = 0; i < msgList.size(); i++) {
            MsgItemData msg = msgList.get(i);
            if (msg.isSelected()) {
                sBuilder.append(msg.getId()).append(",");
            }
        }
        if (!TextUtils.isEmpty(sBuilder.toString())) {
            final String msgIds = sBuilder.substring(0, sBuilder.length() - 1);
            cancelPushNotice();
            ActionClient fetcher = new ActionClient();
            Map<String, String> params = new HashMap<>();
            params.put("msgIds", msgIds);
            fetcher.request("?ca=ClientApi_Message.DelBatch", params, new ActionCallback<Object>() {
                @Override
                public void onActionSuccess(final Object data) {
                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isViewAttached()) {
                                // Assumes ActionClient hands back a Result. A code of 0 resets the
                                // checked count and lets the view drop those ids; any other code
                                // counts as a failure.
                                Result<Object> result = (Result<Object>) data;
                                if (result.code == 0) {
                                    MessageBasePresenter.this.setCheckedCount(0);
                                    getView().deleteMessages(msgIds);
                                } else {
                                    getView().onBatchDeleteFailed();
                                }
                            }
                        }
                    });
                }

                @Override
                public void onActionFailed(Object data) {
                    if (isViewAttached()) {
                        getView().onBatchDeleteFailed();
                    }
                }
            });
        }
    }

    /**
     * Walks the leading rows whose style name is "msg_group" and stores each publish time as the
     * timestamp for its type. It stops at the first row with another style, and skips a time that
     * does not parse.
     */
    public void scheduleGroupPush() {
        if (msgList != null && isViewAttached()) {
            for (int i = 0; i < msgList.size(); i++) {
                MsgItemData data = msgList.get(i);
                if (!"msg_group".equals(data.getStyleName())) {
                    return;
                }
                try {
                    PushManager2.getInstance().setTimestamp(Long.valueOf(data.getPublishTime()), data.getType());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Marks everything read for this module and group on the server. The view clears its unread
     * marks only when the result code is 0, and every other outcome goes to onMarkAllReadFailed on
     * the UI thread.
     */
    public void markAllRead() {
        cancelPushNotice();
        ActionClient fetcher = new ActionClient();
        Map<String, String> params = new HashMap<>();
        params.put("moduleType", getModuleType());
        params.put("groupType", getGroupType());
        fetcher.request("/zybk/api/message/setReadAll", params, new ActionCallback<Object>() {
            @Override
            public void onActionSuccess(final Object data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            Result<Object> result = (Result<Object>) data;
                            if (result.code == 0) {
                                getView().markAllAsRead();
                            } else {
                                getView().onMarkAllReadFailed();
                            }
                        }
                    }
                });
            }

            @Override
            public void onActionFailed(Object data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            getView().onMarkAllReadFailed();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches raw JSON and reads body.<type>.num when code is 0. For example,
     * {"code":0,"body":{"x":{"num":3}}} with type "x" gives 3. Any other code, a failed request,
     * or a missing body or entry sets the count to 0, which the catch block handles, and calls
     * onListChanged instead of onDataChanged.
     */
    public void loadUnreadCount(final String type) {
        ActionClient fetcher = new ActionClient();
        fetcher.requestRaw("/zybk/api/message/hasNew", new ActionCallback() {
            @Override
            public void onActionFailed(Object o) {
                handleUnreadError((String) o);
            }

            @Override
            public void onActionSuccess(Object o) {
                parseUnreadResponse((String) o);
            }

            public void parseUnreadResponse(final String data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isViewAttached()) {
                                JSONObject jsonObject = new JSONObject(data);
                                int code = jsonObject.optInt("code", -1);
                                if (code == 0) {
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    JSONObject content = body.optJSONObject(type);
                                    setUnReadCount(content.optInt("num", 0));
                                    getView().onDataChanged();
                                } else {
                                    setUnReadCount(0);
                                    getView().onListChanged();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            setUnReadCount(0);
                            getView().onListChanged();
                        }
                    }
                });
            }

            public void handleUnreadError(final String data) {
                IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewAttached()) {
                            setUnReadCount(0);
                            getView().onListChanged();
                        }
                    }
                });
            }
        });
    }

    /**
     * Negative values are stored as 0, so -2 becomes 0.
     */
    public void setUnReadCount(int unReadMessage) {
        unReadCount = unReadMessage < 0 ? 0 : unReadMessage;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void selectAll() {
        selectAllItems(true);
    }

    public void unselectAll() {
        selectAllItems(false);
    }

    public void setCheckedCount(int checkedCount) {
        this.checkedCount = checkedCount;
    }

    public int getCheckedCount() {
        return checkedCount;
    }

    /**
     * Returns 0 before any result has arrived; afterwards it is the server's total, not the size
     * of msgList.
     */
    public int getTotalCount() {
        return msgResult == null ? 0 : msgResult.data.getTotalCount();
    }

    public int getFragmentMsgCount() {
        return isViewAttached() ? getView().getContentItemCount() : 0;
    }

    /**
     * Returns the index of the last row in the leading run of "msg_group" rows. Styles [group,
     * group, message] give 1, while a list starting with a non-group row or an empty list gives 0,
     * the same as a single leading group.
     */
    public int findLastGroupPosition() {
        int position = 0;
        if (msgList != null) {
            for (int i = 0; i < msgList.size(); i++) {
                MsgItemData msgItemData = msgList.get(i);
                String styleName = msgItemData.getStyleName();
                if ("msg_group".equals(styleName)) {
                    position = i;
                } else {
                    break;
                }
            }
        }
        return position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The last row of the list; it is drawn without a divider.
     */
    public int getLastItemPosition() {
        // Gives -1 when the list is empty.
        return msgList.size() - 1;
    }

    public int getListSize() {
        return msgList.size();
    }

    /**
     * Sets the checked count to the full list size, which also counts marker rows such as the
     * divider.
     */
    private void selectAllItems(boolean isChecked) {
        for (int i = 0; i < msgList.size(); i++) {
            MsgItemData msg = msgList.get(i);
            msg.setSelected(isChecked);
        }
        if (isChecked) {
            setCheckedCount(msgList.size());
        } else {
            setCheckedCount(0);
        }
    }

    /**
     * Builds the page-show analytics record: page title and group type inside a group, and the
     * tab's group type on the group list. It sets the guard only after the event is sent.
     */
    private void sendShowEvent() {
        if (!hasSentShowEvent) {
            EventMapData eventMapData = new EventMapData();
            if (isInGroupMode()) {
                eventMapData.page_type = "news";
                eventMapData.page_name = title;
                eventMapData.page_key = groupType;
                eventMapData.cli_res_type = "show";
            } else {
                eventMapData.page_type = "message";
                eventMapData.page_name = "消息中心";

                eventMapData.cli_res_type = "show";
                eventMapData.block_type = "tab";
                if (isViewAttached()) {
                    eventMapData.block_name = getView().getGroupType();
                } else {
                    eventMapData.block_name = "";
                }
            }

            Util.showEvent(eventMapData);
            hasSentShowEvent = true;
        }
    }

    /**
     * Positions outside the list are ignored.
     */
    public void toggleItem(int position) {
        if (msgList != null && position < msgList.size() && position >= 0) {
            MsgItemData itemData = msgList.get(position);
            // Passes the inverse of the current state, so the item flips its selection and the
            // checked count moves by one.
            setItemSelected(position, !itemData.isSelected());
        }
    }

    /**
     * Moves the checked count by one in the direction of isChecked without looking at the row's
     * previous state. Callers must therefore pass a real change, as toggleItem does, or the count
     * drifts from the rows.
     */
    public void setItemSelected(int position, boolean isChecked) {
        if (msgList != null && position < msgList.size() && position >= 0) {
            MsgItemData itemData = msgList.get(position);
            itemData.setSelected(isChecked);
            if (isChecked) {
                int newCount = getCheckedCount() + 1;
                setCheckedCount(newCount);
            } else {
                int newCount = getCheckedCount() - 1;
                setCheckedCount(newCount);
            }
        }
    }
}
