/*
 * A grid with the same layout as the draggable channel grid: four stretched columns, the same
 * spacing constants and haptic feedback off. It has no drag or edit behaviour. Its measure pass
 * always asks for the full content height, so every item is laid out rather than scrolled.
 */
package com.torbedor.iReader.ui.view.booklibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MoreChannelGridView extends GridView {

	public MoreChannelGridView(Context context) {
		super(context);
		initGridStyle();
	}
	
	public MoreChannelGridView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		initGridStyle();
	}
	
	public MoreChannelGridView(Context context, AttributeSet attrs){
		super(context, attrs);
		initGridStyle();
	}
	
	/**
	 * public static final int NO_STRETCH = 0;
     * public static final int STRETCH_SPACING = 1;
     * public static final int STRETCH_COLUMN_WIDTH = 2;
     * public static final int STRETCH_SPACING_UNIFORM = 3;
	 */
	private void initGridStyle() {
		setNumColumns(4);
		setHorizontalSpacing(VoiceGuideConstants.HORIZONTAL_SPACING);
		setVerticalSpacing(VoiceGuideConstants.VERTICAL_SPACING);
		setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		setHapticFeedbackEnabled(false);//禁止震动反馈
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with Integer.MAX_VALUE shifted right by 2 lets the grid grow to its full content
		// height; the shift keeps the size clear of the two mode bits.
		int measrueSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, measrueSpec);
	}
	
}
