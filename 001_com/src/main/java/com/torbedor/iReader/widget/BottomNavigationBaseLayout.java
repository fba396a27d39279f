/*
 * Bottom bar base that inflates a shared layout holding a count label and a select-all label.
 * Subclasses add their own action views to it. Callers route every click through one listener set
 * with setBottomClickListener, and they tell the views apart by their integer tags.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

public class BottomNavigationBaseLayout extends RelativeLayout {
	/**
	 * The tags identify each clickable view to a shared listener. The subclasses use
	 * TAG_RIGHT_ACTION and TAG_DELETE.
	 */
	public static final int TAG_SELECT_ALL = 1;
	public static final int TAG_RIGHT_ACTION = 2;
	public static final int TAG_DELETE = 3;
	private OnClickListener bottomClickListener;
	private TextView countView;
	private TextView selectAllView;

	public BottomNavigationBaseLayout(Context context) {
		super(context);
		initViews(context);
	}

	public BottomNavigationBaseLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		// Being clickable, the bar takes touches on its empty area itself.
		this.setClickable(true);
		this.setLongClickable(true);
		inflate(context, R.layout.bottom_navi_common, this);
		countView = (TextView) findViewById(R.id.tv_count);
		selectAllView = (TextView) findViewById(R.id.tv_bottom_select_all);
		selectAllView.setTag(TAG_SELECT_ALL);
		// The listener field is still null during construction, so the real handler arrives only
		// through setBottomClickListener.
		selectAllView.setOnClickListener(bottomClickListener);

		int colorTextNormal = getResources().getColor(R.color.theme_color_font);
		countView.setTextColor(colorTextNormal);
		this.setBackgroundResource(R.color.color_fffcfcfc);
	}

	public void setCountText(CharSequence number) {
		countView.setText(number);
	}

	public void setSelectText(CharSequence select) {
		selectAllView.setText(select);
	}

	/**
	 * Subclasses override this method, call super, and then attach the same listener to their
	 * extra views.
	 */
	public void setBottomClickListener(OnClickListener mIBottomClickListener) {
		this.bottomClickListener = mIBottomClickListener;
		selectAllView.setOnClickListener(mIBottomClickListener);
	}

	public TextView getSelectAllView() {
		return selectAllView;
	}

}
