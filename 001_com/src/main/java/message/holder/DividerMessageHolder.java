package message.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.message.data.MsgItemData;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.BasePresenter;
import com.torbedor.iReader.ui.presenter.MessageBasePresenter;

/**
 * 分割线条
 */
public class DividerMessageHolder extends BaseMessageHolder<View, MessageBasePresenter,MsgItemData> {
    public DividerMessageHolder(Context context, BasePresenter presenter) {
        // The presenter is cast even though this row never uses it, so a non-MessageBasePresenter
        // still throws here.
        super(createDividerView(context),(MessageBasePresenter)presenter);
    }

    private static View createDividerView(Context context) {
        View view=new View(context);
        // A plain 8dp-high grey spacer that spans the full width. It binds no data and takes no
        // clicks.
        view.setBackgroundColor(0xfff5f5f5);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixelRounded(8)));
        return view;
    }
}
