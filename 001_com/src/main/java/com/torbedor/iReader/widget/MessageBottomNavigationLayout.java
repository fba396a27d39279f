/*
 * Bottom bar for message editing. It adds one delete button, 120 dp wide, at the right edge of the
 * base bar. The button starts disabled, and it shares the base select-all listener through
 * setBottomClickListener.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

public class MessageBottomNavigationLayout extends BottomNavigationBaseLayout {
	private TextView deleteView;

	public MessageBottomNavigationLayout(Context context) {
		super(context);
		// This private initViews runs after the base constructor has built the count and
		// select-all views, so the button is added on top of them.
		initViews(context);
	}

	public MessageBottomNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {

		deleteView = new TextView(context);
		deleteView.setText(getResources().getString(R.string.message_checked_delete));
		deleteView.setTextSize(16);
		// The delete button is tagged TAG_RIGHT_ACTION, not TAG_DELETE, so a listener must check
		// that tag to handle it here.
		deleteView.setTag(TAG_RIGHT_ACTION);
		deleteView.setGravity(Gravity.CENTER);
		deleteView.setPadding(Util.dipToPixelRounded(context, 5), 0,
				Util.dipToPixelRounded(context, 5), 0);
		deleteView.setEnabled(false);

		deleteView.setTextColor(getResources().getColor(R.color.white));
		deleteView
				.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				Util.dipToPixelRounded(context, 120), LayoutParams.MATCH_PARENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(deleteView, rl);
	}

	@Override
	public void setBottomClickListener(OnClickListener mIBottomClickListener) {
		// Calling super attaches the listener to select-all, and the next line adds the delete
		// button.
		super.setBottomClickListener(mIBottomClickListener);
		deleteView.setOnClickListener(mIBottomClickListener);
	}

	public TextView getDeleteView() {
		return deleteView;
	}

}
