package message.holder;

import android.content.Context;
import android.text.TextUtils;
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
        view.setAvatarUrls(avatarAdress1,avatarAdress2);

        /*---顶部内容显示---*/
        boolean needShowTopLayout=false;
        if(itemData.getExt()!=null&&(!StringUtil.isEmpty(itemData.getExt().prefix))){
            view.nameView.setVisibility(View.VISIBLE);
            view.nameView.setText(itemData.getExt().prefix);
            needShowTopLayout=true;
        }else{
            view.nameView.setVisibility(View.GONE);
        }
        if(itemData.getExt()!=null&&(!StringUtil.isEmpty(itemData.getExt().suffix))){
            view.nameSuffixView.setVisibility(View.VISIBLE);
            view.nameSuffixView.setText(itemData.getExt().suffix);
            needShowTopLayout=true;
        }else{
            view.nameSuffixView.setVisibility(View.GONE);
        }
        if(needShowTopLayout==false){
            view.nameRow.setVisibility(View.GONE);
        }else{
            view.nameRow.setVisibility(View.VISIBLE);
        }

        /*---标题---*/
        if(!TextUtils.isEmpty(itemData.getTitleFormat())){
            view.titleView.setVisibility(View.VISIBLE);
            view.titleView.setText(itemData.getTitleFormat());
        }else{
            view.titleView.setVisibility(View.GONE);
        }

        /*---来自哪里---*/
        if("general".equals(itemData.getStyle())){
            view.summaryView.setVisibility(View.GONE);
        }else if(!TextUtils.isEmpty(itemData.getContentFormat())){
            view.summaryView.setVisibility(View.VISIBLE);
            view.summaryView.setText(itemData.getContentFormat());
        }else if(itemData.getExt()!=null&&!StringUtil.isEmpty(itemData.getExt().source)){
            view.summaryView.setVisibility(View.VISIBLE);
            view.summaryView.setText(itemData.getExt().source);
        }else{
            view.summaryView.setVisibility(View.GONE);
        }

        if(!StringUtil.isEmpty(itemData.getPublishTime())){
            view.tagView.setText(itemData.getPublishTime());
        }else{
            view.tagView.setText("");
        }

        /*---分割线---*/
        if(position>=presenter.getLastItemPosition()){
            view.divider.setVisibility(View.GONE);
        }else{
            view.divider.setVisibility(View.VISIBLE);
        }

        if(itemData.getIsRead()==0){
            view.setMainAvatarPoint(true);
        }else{
            view.setMainAvatarPoint(false);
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
            presenter.showItemPopup(v,position,view.getTouchX(),view.getTouchY());
            longClick=true;
        }
        return longClick;
    }
}
