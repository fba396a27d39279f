/*
 * Bottom bar for a selection list. It adds a fixed-width add button at the right edge and a
 * text-only delete button to its left. Both buttons start disabled for the caller to enable. One
 * listener handles select-all, add and delete, and tells them apart by their tags.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.tools.Util;

import app.reader.util.ThemeColors;

public class BottomNavigationLayout extends BottomNavigationBaseLayout {
	private TextView addBookView;
	private TextView deleteView;

	public BottomNavigationLayout(Context context) {
		super(context);
		// Each class's initViews is private, so the base constructor runs the base's own method
		// and then this constructor runs this one. The base views therefore exist before these are
		// added.
		initViews(context);
	}

	public BottomNavigationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		addBookView = new TextView(context);
		// An id must be set because the delete button is placed LEFT_OF this view by its id.
		addBookView.setId(R.id.local_bottom_addbk);
		addBookView.setText(getResources().getString(
				R.string.file_add2shelf_gray));
		addBookView.setTextSize(16);
		addBookView.setTag(TAG_RIGHT_ACTION);
		addBookView.setGravity(Gravity.CENTER);
		addBookView.setEnabled(false);
		addBookView.setTextColor(getResources().getColor(R.color.white));
		addBookView
				.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);
		int addBookViewWidth = Util.dipToPixelRounded(context, 100);
		float density = context.getResources().getDisplayMetrics().density;
		if (density <= 1.5) {
			// On screens with density 1.5 or less the width shrinks by a quarter. For example, 150
			// px becomes 150*3/4 = 112 px with integer division.
			addBookViewWidth = addBookViewWidth * 3 / 4;
		}

		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				addBookViewWidth, LayoutParams.MATCH_PARENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		addView(addBookView, rl);

		// ==delete
		deleteView = new TextView(context);
		deleteView.setText(getResources().getString(R.string.high_line_delete));
		deleteView.setTextSize(16);
		deleteView.setTag(TAG_DELETE);
		deleteView.setGravity(Gravity.CENTER);
		deleteView.setPadding(Util.dipToPixelRounded(context, 5), 0,
				Util.dipToPixelRounded(context, 5), 0);
		// 正常/按下/禁用
		int colorTextNormal = getResources().getColor(R.color.colorPrimaryDark);
		// The pressed color is the normal color at half alpha, and the disabled state uses its own
		// resource color.
		int colorTextPress = ThemeColors.applyAlpha(colorTextNormal, 0.5f);
		int colorTextDisable = getResources().getColor(
				R.color.color_common_text_disable);
		deleteView.setTextColor(Util.createColorStateList(colorTextNormal,
				colorTextPress, colorTextDisable));
		deleteView.setEnabled(false);
		addBookView
				.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);

		rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		rl.addRule(RelativeLayout.LEFT_OF, addBookView.getId());
		rl.rightMargin = getResources().getDimensionPixelSize(
				R.dimen.padding_margin_15);
		addView(deleteView, rl);
	}

	/**
	 * Calling super wires select-all, and this method adds the two action buttons, so all three
	 * report to the same listener.
	 */
	@Override
	public void setBottomClickListener(OnClickListener mIBottomClickListener) {
		super.setBottomClickListener(mIBottomClickListener);
		addBookView.setOnClickListener(mIBottomClickListener);
		deleteView.setOnClickListener(mIBottomClickListener);
	}

	public TextView getAddBookView() {
		return addBookView;
	}

	public TextView getDeleteView() {
		return deleteView;
	}
}
