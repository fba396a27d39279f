/*
 * Fills its parent with a centered overlay for loading, error and empty states. It starts in
 * loading, with an animated ball progress bar over an icon-and-tip column. showState swaps the bar
 * for an icon and tip text, or hides the group. The state field is shared with the tip's click
 * handler: tapping the tip in the error state switches back to the loading view and calls the
 * ReFetchListener.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;

/**
 * <br>
 * 用于显示列表、页面等的三种状态<br>
 */
public class EmptyViewGroup extends RelativeLayout {

	private String backgroundColor = "#fcfcfc";
	public ImageView iconView;
	public TextView tipsView;
	public BallProgressBar loadingView;
	private ReFetchListener reFetchListener;
	/**
	 * Last value passed to showState; STATE_HIDE (0) until then.
	 */
	private int state;

	// 三种状态
	public static final int STATE_HIDE = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_EMPTY = 2;

	public EmptyViewGroup(Context context) {
		this(context, null);
	}

	public EmptyViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public EmptyViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		// 15dp, used as the tip's top and bottom margins.
		int p = Util.dipToPixel(context, 15);
		Util.dipToPixel(context, 150);
		Util.dipToPixel(context, 100);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		setLayoutParams(rlp);

		loadingView = new BallProgressBar(context);
		loadingView.setMaxRadius(5F);
		loadingView.setMinRadius(2F);
		loadingView.setmDistance(6);
		// The ball bar fills the group and is centered; added last, it is drawn above the content
		// column.
		loadingView.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		((LayoutParams) loadingView.getLayoutParams()).addRule(
				CENTER_IN_PARENT, RelativeLayout.TRUE);

		tipsView = new TextView(context);
		tipsView.setTextSize(14);
		tipsView.setTextColor(Color.parseColor("#7f818181"));
		// LinearLayout params because the tip lives in the vertical LinearLayout below; the casts
		// on the next lines rely on that.
		tipsView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		((LinearLayout.LayoutParams) tipsView.getLayoutParams()).topMargin = p;
		((LinearLayout.LayoutParams) tipsView.getLayoutParams()).bottomMargin = p;

		iconView = new ImageView(context);
		iconView.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Icon above tip, centered horizontally in the column, with the column itself centered in
		// the group.
		LinearLayout llContent = new LinearLayout(getContext());
		llContent.setLayoutParams(new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		llContent.setOrientation(LinearLayout.VERTICAL);
		llContent.setGravity(Gravity.CENTER_HORIZONTAL);
		llContent.addView(iconView, 0);
		llContent.addView(tipsView, 1);
		((LayoutParams) llContent.getLayoutParams()).addRule(CENTER_IN_PARENT,
				RelativeLayout.TRUE);

		addView(llContent);
		addView(loadingView);
		// Shown and animated from the start, so a new group shows the loading state until
		// showState is called.
		loadingView.setVisibility(View.VISIBLE);
		loadingView.startBallAnimation();

		tipsView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the error state reacts; a tap in the empty state does nothing.
				if (state == STATE_ERROR) {
					v.setVisibility(View.GONE);
					loadingView.setVisibility(View.VISIBLE);
					loadingView.startBallAnimation();
					iconView.setVisibility(View.GONE);
					if (reFetchListener != null) {
						reFetchListener.onReFetch();
					}
				}
			}
		});

	}

	/**
	 * 显示样式
	 * 
	 * @param state
	 *            STATE_HIDE:隐藏
	 *            STATE_ERROR:显示错误图片以及提示文字，与{@link #reFetchListener}配合实现重新加载
	 *            STATE_EMPTY:显示空提示图片以及提示文字<br>
	 * @param tips
	 *            提示文字
	 */
	public void showState(int state, String tips) {
		// Stored before the branches so the tip's click handler sees the new state.
		this.state = state;

		Bitmap iconBitmap = null;
		if (state == STATE_EMPTY) {
			iconBitmap = VolleyLoader.getInstance().get(
					PluginRely.getAppContext(),
					R.drawable.book_description_empty_icon);
		} else if (state == STATE_HIDE) {
			// Hides the whole group and returns before touching the children, which keep their
			// current visibility.
			setVisibility(View.GONE);
			return;
		} else if (state == STATE_ERROR) {
			iconBitmap = VolleyLoader.getInstance().get(
					PluginRely.getAppContext(), R.drawable.icon_loading_error);
		}

		// An unknown state yields no icon, so the icon view is left as it was while the tip is
		// still shown.
		if (iconView != null && iconBitmap != null) {
			iconView.setVisibility(View.VISIBLE);
			iconView.setImageBitmap(iconBitmap);
			// In night mode the icon is tinted with the night shadow color.
			if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
				iconView.setColorFilter(Util.getNightShadowColor());
			}
		}

		if (loadingView != null) {
			// INVISIBLE keeps its layout space, and the ball animation is stopped too.
			loadingView.setVisibility(View.INVISIBLE);
			loadingView.stopBallAnimation();
		}

		setVisibility(View.VISIBLE);
		if (tipsView != null) {
			tipsView.setVisibility(View.VISIBLE);
			tipsView.setText(tips);
		}

	}

	public void setReFetchListener(ReFetchListener reFetchListener) {
		this.reFetchListener = reFetchListener;
	}

	/** 重新获取数据的回调函数 */
	public interface ReFetchListener {
		/**
		 * Called after a tap on the error tip, once the loading view is showing again.
		 */
		void onReFetch();
	}
}
