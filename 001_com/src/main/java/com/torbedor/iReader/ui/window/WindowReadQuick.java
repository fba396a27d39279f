/*
 * A transparent bottom bar with search, previous and next image buttons, which share one click
 * listener and are told apart by their tags. setSearchRectListener must be called before build,
 * because build attaches whatever listener is stored at that time. Touch hit-testing is narrowed
 * to the search button's horizontal span.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.xincao.kuaidiankanshu.R;

public class WindowReadQuick extends WindowBase {

	public WindowReadQuick(Context context) {
		super(context);
	}

	public WindowReadQuick(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowReadQuick(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	private ImageView mSearchQuickView;
	private ImageView mSearchPrevView, mSearchNextView;
	public OnClickListener mClickListener;
	@Override
	public void build(int level) {
		setButtomBackground(R.drawable.transparent);
		super.build(level);
		enableAnimation();
		ViewGroup contentView = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_quick, null);
		mSearchQuickView = (ImageView) contentView.findViewById(R.id.search_quick);
		mSearchPrevView = (ImageView) contentView.findViewById(R.id.search_prev);
		mSearchNextView = (ImageView) contentView.findViewById(R.id.search_next);

		// These tags are what the shared listener can check to tell the three buttons apart.
		mSearchQuickView.setTag("search");
		mSearchPrevView.setTag("pre");
		mSearchNextView.setTag("next");

		mSearchQuickView.setOnClickListener(mClickListener);
		mSearchPrevView.setOnClickListener(mClickListener);
		mSearchNextView.setOnClickListener(mClickListener);
		addButtom(contentView);
	}
	
	public void setSearchRectListener(OnClickListener listener){
		mClickListener = listener;
	}
	
	@Override
	protected boolean contains(float x, float y) {
		boolean contains = super.contains(x, y);
		// A point already inside the base area counts only if x lies strictly between the search
		// button's left and right edges; y is not checked again.
		if (contains)
			contains = x > mSearchQuickView.getLeft() && x < mSearchQuickView.getRight();
		return contains;
	}
}
