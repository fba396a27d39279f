package message.holder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgCircleView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

public class CircleMessageHolder extends BaseMessageHolder<MsgCircleView, MessageBasePresenter, MsgItemData> implements View.OnClickListener,View.OnLongClickListener{
    private int position;

    public CircleMessageHolder(Context context,BasePresenter presenter) {
        super(new MsgCircleView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bind(MsgItemData itemData, int itemPosition) {
        super.bind(itemData, itemPosition);
        this.position=itemPosition;
        // The red point uses INVISIBLE rather than GONE, so the row layout keeps the same width
        // whether read or unread.
        view.titleView.setText(itemData.getTitle());
        view.subTitleView.setText(itemData.getPublishTime());
        view.contentView.setText(itemData.getContentFormat());
        if(itemData.getIsRead()==0){
            view.redDot.setVisibility(View.VISIBLE);
        }else{
            view.redDot.setVisibility(View.INVISIBLE);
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
        // Touch coordinates come from the view, which tracks the last touch itself.
        if(presenter!=null){
            presenter.showItemPopup(v,position,view.getTouchX(),view.getTouchY());
            longClick=true;
        }
        return longClick;
    }
}
