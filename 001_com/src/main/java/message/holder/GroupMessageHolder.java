package message.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgGroupView;
import com.torbedor.iReader.thirdplatform.push.PushManager2;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

public class GroupMessageHolder extends BaseMessageHolder<MsgGroupView, MessageBasePresenter, MsgItemData> implements View.OnClickListener{
    private int position;

    public GroupMessageHolder(Context context, BasePresenter presenter) {
        super(new MsgGroupView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bind(MsgItemData itemData, int itemPosition) {
        super.bind(itemData, itemPosition);
        this.position=itemPosition;
        view.loadAvatar(itemData.getIcon());
        view.titleView.setText(itemData.getTitle());
        // The literal string "null" is treated as empty, as well as null and "".
        if(TextUtils.isEmpty(itemData.getContent())||"null".equals(itemData.getContent())){
            view.contentView.setText("");
        }else{
            view.contentView.setText(itemData.getContent());
        }
        // Read state is derived from time rather than the stored flag, and the result is written
        // back into itemData.
        if(isUnread(itemData)){
            itemData.setIsRead(0);
            view.avatarView.setShowPoint(true);
        }else{
            itemData.setIsRead(1);
            view.avatarView.setShowPoint(false);
        }
        if(presenter!=null&&presenter.findLastGroupPosition()==itemPosition){
            // INVISIBLE keeps the divider's space, so the last row's height matches the others.
            view.dividerView.setVisibility(View.INVISIBLE);//最后一条的分割线隐藏一下
        }else{
            view.dividerView.setVisibility(View.VISIBLE);
        }
        view.setOnClickListener(this);
    }

    /**
     * 是否未读
     */
    private boolean isUnread(MsgItemData groupData){
        // publishTime must be a numeric timestamp string; anything else throws
        // NumberFormatException. The message counts as unread only when it is strictly newer than
        // the last read time for its type.
        return Long.parseLong(groupData.getPublishTime())>PushManager2.getInstance().getTimestamp(groupData.getType());
    }

    @Override
    public void onClick(View v) {
        if(presenter!=null){
            presenter.onItemClick(v,position);
        }
    }
}
