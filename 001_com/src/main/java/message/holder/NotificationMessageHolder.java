package message.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.torbedor.iReader.cache.BitmapUtils;
import com.torbedor.iReader.cache.glide.ZyImageLoader;
import com.torbedor.iReader.cache.glide.ZyImageLoaderListener;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.message.view.MsgNotificationView;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

public class NotificationMessageHolder extends BaseMessageHolder<MsgNotificationView, MessageBasePresenter, MsgItemData> implements View.OnClickListener,View.OnLongClickListener{
    private int position;

    public NotificationMessageHolder(Context context,BasePresenter presenter) {
        super(new MsgNotificationView(context), (MessageBasePresenter) presenter);
    }

    @Override
    public void bind(MsgItemData itemData, int itemPosition) {
        super.bind(itemData, itemPosition);
        this.position=itemPosition;
        /*---头像---*/
        view.avatarImage.setTag(itemData.getIcon());
        // The old avatar is cleared immediately so it is not shown while the new one loads.
        view.avatarImage.setImageBitmap(null,false);
        // Requests the avatar at exactly avatar-size by avatar-size pixels.
        ZyImageLoader.getInstance().get(itemData.getIcon(), new ZyImageLoaderListener() {
            @Override
            public void onResponse(Bitmap bitmap, String url, boolean isCache) {
                Object tag=view.avatarImage.getTag();
                // The bitmap is applied only if the row is still bound to this URL and the bitmap
                // is usable. Cached results skip the animation.
                if(tag!=null&&tag instanceof String&&tag.equals(url)
                    &&!BitmapUtils.isInvalid(bitmap)) {
                    (view).avatarImage.setImageBitmap(bitmap,!isCache);
                }
            }

            // On failure the avatar stays blank, as it was cleared above.
            @Override
            public void onError(Exception exception, String url, Drawable placeholder) {
            }
        },(view).getAvatarSize(),(view).getAvatarSize());
        /*---抬头---*/
        (view).titleView.setText(itemData.getTitle());
        /*---显示时间---*/
        (view).timeView.setText(itemData.getPublishTime());
        /*---分割线是否可见---*/
        if(position>=presenter.getLastItemPosition()){
            (view).dividerView.setVisibility(View.GONE);
        }else{
            (view).dividerView.setVisibility(View.VISIBLE);
        }
        // INVISIBLE keeps the title line width stable between read and unread rows.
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
