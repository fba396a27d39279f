/*
 * RecyclerView adapter that picks a holder class for each item from the style name of its bean and
 * leaves binding to that holder. The constructor builds a map once from each style string to a
 * view type id; getItemViewType looks the id up, and createHolder turns it into a holder built
 * with the shared context and presenter. Binding passes the bean and its position to the holder,
 * with a separate path for partial updates that carry payloads.
 */
package com.torbedor.iReader.message.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.torbedor.iReader.message.data.BaseHolderBean;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import message.holder.ActivityBannerHolder;
import message.holder.AuthorMessageHolder;
import message.holder.BaseMessageHolder;
import message.holder.CircleMessageHolder;
import message.holder.CommunityMessageHolder;
import message.holder.DividerMessageHolder;
import message.holder.GroupMessageHolder;
import message.holder.NotificationMessageHolder;
import message.holder.ReadMessageHolder;
import message.holder.SubscribeMessageHolder;

import java.util.HashMap;
import java.util.List;

public class MessageAdapter<E extends BaseHolderBean> extends RecyclerView.Adapter {


    /**
     * The list reference is kept as passed, so later changes to it need the matching notify calls.
     */
    public MessageAdapter(Context context, BasePresenter presenter, List<E> data) {
        this.context = context;
        this.data = data;
        this.presenter = presenter;
        typeMap = createTypeMap();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseMessageHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindViewHolderWithPayloads((BaseMessageHolder) holder, position, payloads);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BaseMessageHolder createHolder(ViewGroup parent, int viewType) {
        BaseMessageHolder baseViewHolder = null;
        // Interaction and general styles share CommunityMessageHolder; any other id, including the
        // -1 given for an unknown style, falls back to NotificationMessageHolder.
        switch (viewType) {
            case TYPE_MSG_GROUP:
                baseViewHolder = new GroupMessageHolder(context, presenter);
                break;
            case TYPE_DIVISION:
                baseViewHolder = new DividerMessageHolder(context, presenter);
                break;
            case TYPE_SUBSCRIBE:
                baseViewHolder = new SubscribeMessageHolder(context, presenter);
                break;
            case TYPE_ACTIVITY:
                baseViewHolder = new ActivityBannerHolder(context, presenter);
                break;
            case TYPE_BOOK:
                baseViewHolder = new ReadMessageHolder(context, presenter);
                break;
            case TYPE_CIRCLE:
                baseViewHolder = new CircleMessageHolder(context, presenter);
                break;
            case TYPE_AUTHOR:
                baseViewHolder = new AuthorMessageHolder(context, presenter);
                break;
            case TYPE_NOTIFICATION:
                baseViewHolder = new NotificationMessageHolder(context, presenter);
                break;
            case TYPE_INTERACTION:
            case TYPE_GENERAL:
                baseViewHolder = new CommunityMessageHolder(context, presenter);
                break;
            default:
                baseViewHolder = new NotificationMessageHolder(context, presenter);
                break;
        }
        return baseViewHolder;
    }


    @Override
    public int getItemViewType(int position) {
        // Example: a bean with style "book" gets 1004 and so a ReadMessageHolder, while an
        // unmapped style gets -1 and a NotificationMessageHolder.
        return typeMap.containsKey(data.get(position).getStyleName()) ? typeMap.get(data.get(position).getStyleName()) : -1;
    }

    public void bindViewHolder(BaseMessageHolder holder, int position) {
        // A null holder is skipped rather than bound.
        if (holder != null)
            holder.bind(data.get(position), position);
    }

    public void bindViewHolderWithPayloads(BaseMessageHolder holder, int position, List<Object> payloads) {
        // Non-empty payloads go to the holder's partial bind; null or empty payloads fall back to
        // a full bind.
        if (payloads != null && !payloads.isEmpty()) {
            holder.bindWithPayloads(data.get(position), position, payloads);
        } else {
            bindViewHolder(holder, position);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Keys must stay distinct, since a repeated style string would overwrite the earlier entry.
     */
    private HashMap<String, Integer> createTypeMap() {
        HashMap<String, Integer> map = new HashMap<>();
        map.put(MSG_GROUP_STYLE, TYPE_MSG_GROUP);
        map.put(DIVISION_STYLE, TYPE_DIVISION);
        map.put(SUBSCRIBE_STYLE, TYPE_SUBSCRIBE);
        map.put(ACTIVITY_STYLE, TYPE_ACTIVITY);
        map.put(BOOK_STYLE, TYPE_BOOK);
        map.put(CIRCLE_STYLE, TYPE_CIRCLE);
        map.put(AUTHOR_STYLE, TYPE_AUTHOR);
        map.put(NOTIFICATION_STYLE, TYPE_NOTIFICATION);
        map.put(INTERACTION_STYLE, TYPE_INTERACTION);
        map.put(GENERAL_STYLE, TYPE_GENERAL);
        return map;
    }

    /**
     * Style names as returned by BaseHolderBean.getStyleName()
     */
    public static final String MSG_GROUP_STYLE = "msg_group";

    public static final String DIVISION_STYLE = "division";

    public static final String SUBSCRIBE_STYLE = "subscribe";

    private static final String ACTIVITY_STYLE = "activity";

    private static final String BOOK_STYLE = "book";

    private static final String CIRCLE_STYLE = "circle";

    private static final String AUTHOR_STYLE = "author";

    private static final String NOTIFICATION_STYLE = "notification";

    private static final String INTERACTION_STYLE = "interaction";

    private static final String GENERAL_STYLE = "general";


    /**
     * View type ids, distinct from each other and from the -1 used for unknown styles, and clear
     * of the header and footer types 101 and 102 in MsgListAdapter.
     */
    private static final int TYPE_MSG_GROUP = 1000;
    private static final int TYPE_DIVISION = 1001;
    private static final int TYPE_SUBSCRIBE = 1002;
    private static final int TYPE_ACTIVITY = 1003;
    private static final int TYPE_BOOK = 1004;
    private static final int TYPE_CIRCLE = 1005;
    private static final int TYPE_AUTHOR = 1006;
    private static final int TYPE_NOTIFICATION = 1007;
    private static final int TYPE_INTERACTION = 1008;
    private static final int TYPE_GENERAL = 1009;
    /**
     * Items to show; a null list gives a count of zero.
     */
    private List<E> data;

    private Context context;
    private HashMap<String, Integer> typeMap;
    private BasePresenter presenter;
}
