package message.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;
import com.torbedor.iReader.ui.view.AnimImageView;
import com.torbedor.iReader.app.DeviceInfor;
import app.push.ViewHelper;

/**
 * 带有图片广告的活动通知消息holder
 */
public class ActivityBannerHolder extends BaseMessageHolder<View, MessageBasePresenter, MsgItemData> implements View.OnClickListener,View.OnLongClickListener{
    private int position;
    /**
     * Last touch point, recorded by the touch listener and passed to the long-click handler. X is
     * view-relative while Y is screen-relative (raw).
     */
    private int touchX,touchY;

    public ActivityBannerHolder(Context context,BasePresenter presenter) {
        // The presenter must be a MessageBasePresenter; any other BasePresenter fails here with
        // ClassCastException.
        super(createItemView(context),(MessageBasePresenter)presenter);
    }

    private static View createItemView(Context context) {
        // Inflated with a null parent, so the layout params are set by hand below; without them
        // the root's size attributes are dropped.
        View itemView=LayoutInflater.from(context).inflate(R.layout.list_item_activity,null);
        itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        return itemView;
    }

    @Override
    public void bind(MsgItemData itemData, int itemPosition) {
        super.bind(itemData, itemPosition);
        this.position=itemPosition;

        /*---图片广告---*/
        AnimImageView  bannerView=(AnimImageView) view.findViewById(R.id.message_banner);
        // Fixed height-to-width ratio of the banner. For example, a 1080px-wide image area gives
        // an image height of about 450px.
        float ratio=0.41665542F;
        // Image width is the screen width minus 44dp of horizontal margins.
        int imgWidth=DeviceInfor.DisplayWidth()- Util.dipToPixelRounded(44);
        int imgHeight=(int)(imgWidth*ratio);
        bannerView.setHWRatio(ratio);
        // Clears the previous bitmap first, so a recycled row does not show an old banner while
        // the new one loads or when there is no ext.
        bannerView.setImageBitmap(null,false);
        if(itemData.getExt()!=null) {
            ViewHelper.loadAnimImage(bannerView, itemData.getExt().bannerUrl,imgWidth,imgHeight);
        }
        View viewLayer= view.findViewById(R.id.view_layer);
        // Sized from the row's current height, which is 0 before the first layout, so a freshly
        // created row gets a zero-height layer on its first bind.
        viewLayer.getLayoutParams().height= view.getHeight()- view.getPaddingTop()- view.getPaddingBottom();
        /*---抬头---*/
        TextView titleView=(TextView) view.findViewById(R.id.common_title);
        titleView.setText(itemData.getTitle());
        /*---时间---*/
        TextView timeView=(TextView) view.findViewById(R.id.common_time);
        timeView.setText(itemData.getPublishTime());
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        // Returns false so the touch still reaches the click and long-click handling; the listener
        // only records the coordinates.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getX();
                touchY = (int) event.getRawY();
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if(presenter!=null){
            presenter.onItemClick(v,position);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns true only when a presenter handled the long press; otherwise the event is left
        // unconsumed.
        boolean longClick=false;
        if(presenter!=null){
            presenter.showItemPopup(v,position,touchX,touchY);
            longClick=true;
        }
        return longClick;
    }
}
