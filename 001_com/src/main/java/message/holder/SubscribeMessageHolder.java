package message.holder;

import android.content.Context;
import android.view.View;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgSubscribeView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

public class SubscribeMessageHolder extends BaseMessageHolder<MsgSubscribeView,MessageBasePresenter,MsgItemData> implements View.OnClickListener,View.OnLongClickListener{
	private int             position;

	public SubscribeMessageHolder(Context context, BasePresenter presenter) {
		super(new MsgSubscribeView(context), (MessageBasePresenter) presenter);
	}

	@Override
	public void bind(MsgItemData itemData, int itemPosition) {
		super.bind(itemData, itemPosition);
		this.position=itemPosition;

		// With a null ext, the avatar, nick, source and tag keep whatever a previously bound item
		// set.
		if(itemData.getExt()!=null) {
			view.loadAvatar(itemData.getExt().avatar);
			/*---昵称---*/
			(view).titleView.setText(itemData.getExt().nick);
			/*---来源---*/
			(view).extraTimeView.setText(itemData.getExt().source);
			// Items pushed by an author get a visible tag; others hide it so a recycled row does
			// not keep it.
			if(itemData.getExt().isAuthor){
				(view).tagView.setVisibility(View.VISIBLE);
				(view).tagView.setText("作者推送");
			}else{
				(view).tagView.setVisibility(View.GONE);
			}
		}
		/*---标题---*/
		(view).subtitleView.setText(itemData.getTitle());
		/*---内容---*/
		(view).contentView.setText(itemData.getContent());
		/*---显示时间---*/
		(view).timeView.setText(itemData.getPublishTime());

		/*---分割线是否可见---*/
		if(position>=presenter.getLastItemPosition()){
			(view).dividerView.setVisibility(View.GONE);
		}else{
			(view).dividerView.setVisibility(View.VISIBLE);
		}

		// The unread marker is drawn on the avatar, not as a separate view.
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
		// Consumes the long press only when a presenter exists to handle it.
		boolean longClick=false;
		if(presenter!=null){
			presenter.showItemPopup(v,position,view.getTouchX(),view.getTouchY());
			longClick=true;
		}
		return longClick;
	}
}
