package message.holder;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgAuthorMsgView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

public class AuthorMessageHolder extends BaseMessageHolder<MsgAuthorMsgView, MessageBasePresenter, MsgItemData> implements View.OnClickListener,View.OnLongClickListener{
    private int position;

    public AuthorMessageHolder(Context context,BasePresenter presenter) {
        super(new MsgAuthorMsgView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bind(MsgItemData itemData, int itemPosition) {
        super.bind(itemData, itemPosition);
        this.position=itemPosition;

        if(itemData.getExt()!=null) {
            /*---头像---*/
            view.loadAvatar(itemData.getExt().avatar);
            /*---显示文本内容---*/
            String authorName=itemData.getExt().authorName;
            // prefix, authorName and suffix must all be non-null. A null authorName ends with a
            // NullPointerException on the length call below, not as the text "null".
            String message=itemData.getExt().prefix+itemData.getExt().authorName+ itemData.getExt().suffix;
            // Span bounds cover only the author name. For example, with prefix "Hi " and name
            // "Ann", start is 3 and end is 6.
            int start=itemData.getExt().prefix.length(),end=start+itemData.getExt().authorName.length();
            Spannable sp=new SpannableString(message);
            // Colour is applied only for a non-empty name, because a zero-length span would color
            // nothing.
            if(!TextUtils.isEmpty(authorName)){
                sp.setSpan(new ForegroundColorSpan(0xff222222),start,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            (view).titleView.setText(sp);
        }else{
            (view).titleView.setText("");
        }
        /*---图标---*/
        view.loadAvatar(itemData.getIcon());
        /*---显示时间---*/
        (view).timeView.setText(itemData.getPublishTime());
        /*---显示是否未读的小红点---*/
        if(itemData.getIsRead()==0){
            (view).avatarView.setShowPoint(true);
        }else{
            (view).avatarView.setShowPoint(false);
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
