/*
 * Top bar for batch editing. It has a select-all label on the left, a centered title and a cancel
 * label on the right. All three are built in code with RelativeLayout rules. setTopClickListener
 * sends both labels and the bar itself to one listener, and that listener tells them apart by the
 * tags TAG_SELECT_ALL and TAG_CANCEL.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class CloudTopEditLayout extends RelativeLayout {
     public static final int TAG_SELECT_ALL = 1 ;
    public static final int TAG_CANCEL = 2 ;
    private TextView cancelView;
    private TextView selectAllView;
    public CloudTopEditLayout(Context context) {
        super(context);
        initViews(context);
    }

    public CloudTopEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        
        //============全选===================
        selectAllView = new TextView(getContext());
        selectAllView.setText("全选");
        selectAllView.setTextSize(14);
        selectAllView.setTag(TAG_SELECT_ALL);
        selectAllView.setTextColor(getResources().getColor(R.color.bookshelf_icon_selector));
        selectAllView.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The 10 dp value sets both the left margin and all four paddings, which enlarges the
        // touch area around the text.
        rl.leftMargin = Util.dipToPixelRounded(getContext(), 10);
        rl.addRule(RelativeLayout.CENTER_VERTICAL);
        selectAllView.setPadding(rl.leftMargin, rl.leftMargin, rl.leftMargin, rl.leftMargin);
        this.addView(selectAllView, rl);

        TextView titleView = new TextView(context);
        titleView.setText("批量管理");
        titleView.setTextSize(16);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTextColor(getResources().getColor(R.color.color_common_text_primary));
        rl = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // CENTER_IN_PARENT keeps the title centered no matter how wide the side labels are.
        rl.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(titleView, rl);

        rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addRule(RelativeLayout.CENTER_VERTICAL);
        rl.rightMargin=Util.dipToPixelRounded(context, 10);
        cancelView = new TextView(context);
        cancelView.setText("取消");
        cancelView.setTag(TAG_CANCEL);
        cancelView.setTextSize(14);
        cancelView.setPadding(rl.rightMargin, rl.rightMargin, rl.rightMargin, rl.rightMargin);
        // The cancel label uses a color state list, so its text color follows its pressed and
        // enabled state.
        cancelView.setTextColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
        this.addView(cancelView, rl);
    }

    /**
     * Only the select-all text changes. Its tag stays TAG_SELECT_ALL, so the listener still
     * identifies it.
     */
    public void setSelectText(CharSequence select) {
        selectAllView.setText(select);
      
    }

    public void setTopClickListener(OnClickListener mITopClickListener) {
        selectAllView.setOnClickListener(mITopClickListener);
        cancelView.setOnClickListener(mITopClickListener);
        // The bar itself has no tag, so getTag returns null when a click lands outside both
        // labels. The listener must handle that null.
        this.setOnClickListener(mITopClickListener);
    }
}
