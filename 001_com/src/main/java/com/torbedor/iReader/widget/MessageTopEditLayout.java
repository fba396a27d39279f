/*
 * Edit-mode top bar for messages. It builds a close icon and a fixed title in one row at title-bar
 * height. setSubtitle later adds a second row under it with a subtitle and a bracketed message
 * count. setTotalCount updates that count only after setSubtitle has created it. One listener
 * receives clicks from both the close icon and the bar.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class MessageTopEditLayout extends RelativeLayout {

	public static final int TAG_CLOSE = 1;

	private ImageView closeView;
	private TextView subtitleView;
	private TextView totalCountView;
	public MessageTopEditLayout(Context context) {
		super(context);
		initViews(context);
	}

	public MessageTopEditLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	
	
	private void initViews(Context context) {
		
		// The close icon's box is the general icon size wide and a title bar tall, and
		// CENTER_INSIDE fits the drawable within it.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				getResources().getDimensionPixelSize(
						R.dimen.general_icon_size), getResources()
						.getDimensionPixelSize(
								R.dimen.general_titlebar_height));
		rl.leftMargin = Util.dipToPixelRounded(context, 20);

		closeView = new ImageView(context);
		closeView.setTag(TAG_CLOSE);
		closeView.setImageResource(R.drawable.cloud_edit_close);
		closeView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.addView(closeView, rl);
		
		TextView titleView = new TextView(context);
		titleView.setText("编辑状态");
		titleView.setTextSize(16);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		titleView.setTextColor(0xff222222);
		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				getResources().getDimensionPixelSize(
						R.dimen.general_titlebar_height));
		// A 48 dp left margin places the title to the right of the close icon, whose margin is 20
		// dp.
		rl.leftMargin = Util.dipToPixelRounded(context, 48);
		this.addView(titleView, rl);

	}

	/**
	 * Each call builds a new subtitle view and a new count view and adds both to the bar. The
	 * count view is tied to the subtitle through the id R.id.message_subtitle.
	 */
	public void setSubtitle(String subtitle,int messageCount) {

		subtitleView=createTextView(R.id.message_subtitle);
		RelativeLayout.LayoutParams rl=createSubtitleParams();
		rl.leftMargin = Util.dipToPixelRounded(getContext(), 20);
		subtitleView.setText(subtitle);
		this.addView(subtitleView, rl);
		
		
		totalCountView=createTextView(R.id.message_subtitle_message_totalcount);
		RelativeLayout.LayoutParams rlt=createSubtitleParams();
		rlt.addRule(RelativeLayout.RIGHT_OF,R.id.message_subtitle);
		rlt.leftMargin = getResources().getDimensionPixelSize(R.dimen.message_top_edit_subtitle_totalcount_leftmargin);
		// Negative counts show as zero, so -3 shows "(0)" and 5 shows "(5)".
		messageCount = messageCount < 0 ? 0 : messageCount;
		totalCountView.setText("("+messageCount+")");
		this.addView(totalCountView, rlt);
	}
	
	public void setTotalCount(int messageCount){
		// totalCountView stays null until setSubtitle runs, and before that this call does
		// nothing.
		if(totalCountView!=null){
			messageCount = messageCount < 0 ? 0 : messageCount;
			totalCountView.setText("("+messageCount+")");
		}
	}
	
	public TextView createTextView(int id){
		TextView subtitleView = new TextView(getContext());
		subtitleView.setId(id);
		subtitleView.setTextSize(14);
		subtitleView.setTextColor(0xff4a4a4a);
		subtitleView.setGravity(Gravity.CENTER_VERTICAL);
		return subtitleView;
	}
	
	public RelativeLayout.LayoutParams createSubtitleParams(){
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams (LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_default_height));
		// The top margin equals the title-bar height, which puts the subtitle row directly under
		// the title row.
		rl.topMargin = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
		return rl;
	}
	
	 public void setBottomClickListener(OnClickListener mITopClickListener) {
	        closeView.setOnClickListener(mITopClickListener);
	        // The bar itself has no tag, so the listener sees a null tag for clicks outside the
	        // close icon.
	        this.setOnClickListener(mITopClickListener);
	    }
}
