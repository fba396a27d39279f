package message.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgReadMsgView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * 书籍推送、求推消息等
 */
public class ReadMessageHolder extends BaseMessageHolder<MsgReadMsgView, MessageBasePresenter, MsgItemData> implements View.OnClickListener,View.OnLongClickListener{
    private int position;

    public ReadMessageHolder(Context context,BasePresenter presenter) {
        super(new MsgReadMsgView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bind(MsgItemData itemData, int itemPosition) {
        super.bind(itemData, itemPosition);
        this.position=itemPosition;
        // The bottom area is hidden unless there is a cover URL or a book name. With a null ext it
        // is always hidden.
        boolean needHideLayoutB=true;
        if(itemData.getExt()!=null){
            /*---封面---*/
            if(!TextUtils.isEmpty(itemData.getExt().picUrl)){
                (view).coverFrame.setVisibility(View.VISIBLE);
                view.loadCover(itemData.getExt().picUrl);
                needHideLayoutB=false;
            }else{
                (view).coverFrame.setVisibility(View.GONE);
            }
            /*---底部---*/
            if(!TextUtils.isEmpty(itemData.getExt().bookName)){
                needHideLayoutB=false;
                (view).descView.setVisibility(View.VISIBLE);
                (view).descView.setText(itemData.getExt().bookName);
            }else {
                (view).descView.setVisibility(View.GONE);
            }
        }
        // Hiding the bottom area also removes the container padding, so no empty gap is left
        // behind.
        if(needHideLayoutB){
            (view).bottomRow.setVisibility(View.GONE);
            view.setContainerPadding(false);
        }else{
            (view).bottomRow.setVisibility(View.VISIBLE);
            // Extra padding applies only when a cover is shown; a book name alone uses normal
            // padding.
            if((view).coverFrame.getVisibility()==View.VISIBLE) {
                view.setContainerPadding(true);
            }else{
                view.setContainerPadding(false);
            }
        }
        /*---抬头---*/
        (view).titleView.setText(itemData.getTitle());
        /*---显示时间---*/
        (view).subtitleView.setText(itemData.getPublishTime());
        /*---显示是否未读的小红点---*/
        if(itemData.getIsRead()==0){
            (view).redPointView.setVisibility(View.VISIBLE);
        }else{
            (view).redPointView.setVisibility(View.INVISIBLE);
        }
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Unlike the long-click handler, this does not check presenter for null.
        presenter.onItemClick(v,position);
    }

    @Override
    public boolean onLongClick(View v) {
        boolean longClick=false;
        if(presenter!=null){
            presenter.showItemPopup(v,position,view.getTouchX(),view.getTouchY());
            longClick=true;
        }
        return longClick;
    }
}
