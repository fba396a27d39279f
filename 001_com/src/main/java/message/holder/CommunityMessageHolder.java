package message.holder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgCommunityView;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * 书友圈相关消息
 */
public class CommunityMessageHolder extends BaseMessageHolder<MsgCommunityView, MessageBasePresenter, MsgItemData> implements View.OnClickListener,View.OnLongClickListener{
    private int position;

    public CommunityMessageHolder(Context context,BasePresenter presenter) {
        super(new MsgCommunityView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bind(MsgItemData itemData, int itemPosition) {
        super.bind(itemData, itemPosition);
        this.position=itemPosition;

        /*---头像(或缩略图)---*/
        String avatarAdress1=null,avatarAdress2=null;
        // A non-null avatarList takes priority, even when empty, and then the single avatar field
        // is ignored. The second address is filled only when the list has two or more entries.
        if(itemData.getExt()!=null) {
            if(itemData.getExt().avatarList!=null) {
                if(itemData.getExt().avatarList.size()>0) {
                    avatarAdress1 = itemData.getExt().avatarList.get(0);
                }
                if(itemData.getExt().avatarList.size()>1){
                    avatarAdress2=itemData.getExt().avatarList.get(1);
                }
            }else{
                avatarAdress1=itemData.getExt().avatar;
            }
        }
        // Both addresses may be null, for example when ext is null or the list is empty.
        view.loadAvatars(avatarAdress1,avatarAdress2);

        /*---顶部内容显示---*/
        boolean needShowTopLayout=false;
        if(itemData.getExt()!=null&&(!StringUtil.isEmpty(itemData.getExt().prefix))){
            view.prefixView.setVisibility(View.VISIBLE);
            view.prefixView.setText(itemData.getExt().prefix);
            needShowTopLayout=true;
        }else{
            view.prefixView.setVisibility(View.GONE);
        }
        if(itemData.getExt()!=null&&(!StringUtil.isEmpty(itemData.getExt().suffix))){
            view.suffixView.setVisibility(View.VISIBLE);
            view.suffixView.setText(itemData.getExt().suffix);
            needShowTopLayout=true;
        }else{
            view.suffixView.setVisibility(View.GONE);
        }
        if(needShowTopLayout==false){
            view.topLayout.setVisibility(View.GONE);
        }else{
            view.topLayout.setVisibility(View.VISIBLE);
        }

        /*---标题---*/
        if(!StringUtil.isEmpty(itemData.getTitleFormat())){
            view.titleView.setVisibility(View.VISIBLE);
            view.titleView.setText(itemData.getTitleFormat());
        }else{
            view.titleView.setVisibility(View.GONE);
        }

        /*---来自哪里---*/
        if("general".equals(itemData.getStyle())){
            view.sourceView.setVisibility(View.GONE);
        }else if(!StringUtil.isEmpty(itemData.getContentFormat())){
            view.sourceView.setVisibility(View.VISIBLE);
            view.sourceView.setText(itemData.getContentFormat());
        }else if(itemData.getExt()!=null&&!StringUtil.isEmpty(itemData.getExt().source)){
            view.sourceView.setVisibility(View.VISIBLE);
            view.sourceView.setText(itemData.getExt().source);
        }else{
            view.sourceView.setVisibility(View.GONE);
        }

        if(!StringUtil.isEmpty(itemData.getPublishTime())){
            view.timeView.setText(itemData.getPublishTime());
        }else{
            view.timeView.setText("");
        }

        /*---分割线---*/
        if(position>=presenter.getLastItemPosition()){
            view.dividerView.setVisibility(View.GONE);
        }else{
            view.dividerView.setVisibility(View.VISIBLE);
        }

        if(itemData.getIsRead()==0){
            view.showRedPoint(true);
        }else{
            view.showRedPoint(false);
        }
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(presenter!=null){
            presenter.onItemClick(v,position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean longClick=false;
        if(presenter!=null){
            presenter.onItemLongClick(v,position,view.getTouchX(),view.getTouchY());
            longClick=true;
        }
        return longClick;
    }
}
