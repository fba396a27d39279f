/*
 * A bottom pop-up for jumping through a book, either by page number or by a position on a 0 to
 * 10000 scale, showing the chapter name at the chosen spot. init must run before build, because
 * build calls onChangeDivideStatus, which reads the core and the format that init stores. The
 * click listener and the seek listeners must also be set before build, since build hands over
 * whatever references are stored at that moment. While paging is unfinished in page mode, a
 * disabled bar shows paging progress in place of the draggable line seek bar.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.extension.view.listener.ChangeSeekListener;

import java.text.DecimalFormat;

public class WindowReadProgress extends WindowBase {
	private DecimalFormat mPercentFormat;
	/**
	 * Positions in percent mode are fractions times this scale, so 0.4567 becomes 4567, which
	 * leaves two decimals of a percent.
	 */
	private final int mPercentScale = 10000;
	private boolean mShowByPage;
	private View.OnClickListener mClickListener;
	private boolean mDividePageFinished; // 分页是否完毕

	private TextView mNextChapView; // 下一章
	private TextView mPreChapView; // 上一章
	private TextView mChapJumpView; // 当前章，百分比
	private TextView mChapNameView; // 当前章，名
	private ImageView mResetView;
	/**
	 * Step size for the fine-adjust arrows: the left arrow moves by minus this and the right arrow
	 * by plus this; init sets it.
	 */
	protected int mMuilt = 1;
	protected int mMaxValue; // 最大值
	protected int mMinValue; // 最小值
	/**
	 * Stays -1 until init or onChangeDivideStatus reads the position from the core.
	 */
	protected int mCurProgress = -1; // 当前进度值
	private String mChapName;
	private SeekBar mDisableSeekBar;
	private core mCore;
	private ChangeSeekListener mChangeSeekListener;
	private ListenerSeekBtnClick mSeekBtnClickListener;
	private Line_SeekBar mLineSeekBar;
	private ListenerSeek mSeekListener = new ListenerSeek() {
		// 数值变化
		@Override
		public void onSeek(View v, int val, int muilt) {
			// The value is stored and reported first; the chapter name then comes from the core's
			// current chapter, not from val.
			mCurProgress = val;
			if (mChangeSeekListener != null) {
				mChangeSeekListener.onProgressChanged(v, mCurProgress);
			}
			String chapName = mCore.getChapterNameCur();
			if (chapName != null) {
				mChapName = chapName;
				showChapterName(chapName);
			} else
				showChapterName("");
		}

		// 微调
		@Override
		public void adjust(View v, int index, int count) {
			// A negative index or a count of zero or less is ignored. The progress text changes
			// only once paging has finished.
			if (index >= 0 && count > 0) {
				if (mDividePageFinished) {
					updateProgressText(index, count);
				}
				String chapName = null;
				if (mShowByPage)
					chapName = mCore.getChapterNameByPageIndex(index);
				else
					chapName = mCore.getChapterNameByPercent((float) index / (float) mPercentScale);

				if (chapName != null) {
					mChapName = chapName;
					showChapterName(chapName);
				} else
					showChapterName("");
			}
		}
	};

	public WindowReadProgress(Context context) {
		super(context);
	}

	public WindowReadProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowReadProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void build(int level) {
		super.build(level);
		enableAnimation();
		ViewGroup mainView = (ViewGroup) mInflater.inflate(R.layout.pop_adjust_jump2, null);
		mLineSeekBar = (Line_SeekBar) mainView.findViewById(R.id.read_jump_group_id);
		Aliquot aliquot_L = new Aliquot(0, R.drawable.icon_schedule_triangle_pressed, 1);
		Aliquot aliquot_R = new Aliquot(0, R.drawable.icon_schedule_triangle_normal, 0);
		// The left arrow steps down by mMuilt and the right arrow steps up by it.
		aliquot_L.mAliquotValue = -mMuilt;
		aliquot_R.mAliquotValue = mMuilt;
		mDisableSeekBar = (SeekBar) mainView.findViewById(R.id.disable_skbProgress);
		// Takes the max, min and current values stored by init.
		mLineSeekBar.initSeekParam(mMaxValue, mMinValue, mCurProgress, aliquot_L, aliquot_R, true);
		// The transparent thumb and the disabled state make this bar display-only.
		mDisableSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
		mDisableSeekBar.setEnabled(false);
		mLineSeekBar.setListenerSeek(mSeekListener);
		mLineSeekBar.setListenerBtnSeek(mSeekBtnClickListener);
		mResetView = (ImageView) mainView.findViewById(R.id.read_jump_reset);
		mResetView.setOnClickListener(mClickListener);
		mNextChapView = (TextView) mainView.findViewById(R.id.read_next_Chap);
		mPreChapView = (TextView) mainView.findViewById(R.id.read_pre_Chap);
		mChapJumpView = (TextView) mainView.findViewById(R.id.read_chap_currJump);
		mChapNameView = (TextView) mainView.findViewById(R.id.read_chap_Name);
		mNextChapView.setOnClickListener(mClickListener);
		mPreChapView.setOnClickListener(mClickListener);
		// The tags let the single shared click listener tell the reset, previous and next views
		// apart.
		mPreChapView.setTag("Pre");
		mNextChapView.setTag("Next");
		mResetView.setTag("Reset");
		// Lays out the starting state; 0 leaves the disabled bar empty if paging is still running.
		onChangeDivideStatus(0);
		addButtom(mainView);
	}

	public void init(core core, boolean showByPage, int min, int muilt) {
		mPercentFormat = new DecimalFormat("0.00");
		mCore = core;
		mShowByPage = showByPage;
		if (showByPage) {
			// Page count minus one, so the max is the last zero-based page index.
			mMaxValue = mCore.getBookPageCount() - 1;
			mCurProgress = mCore.getPageIndexCur();
		} else {
			mMaxValue = mPercentScale;
			// For example, a position of 0.25 gives 2500.
			mCurProgress = (int) (mCore.getPositionPercent() * (float) mPercentScale);
		}
		mDividePageFinished = mCore.isDividePageFinished();
		mMuilt = muilt;
		mMinValue = min;
	}

	/**
	 * @func 分页状态改变了
	 * */
	public void onChangeDivideStatus(int percent) {
		// Takes percent as the paging progress for the disabled bar, from 0 to 99. It recomputes
		// max and current the same way init does, then picks one of three layouts: the paging bar,
		// everything hidden for a temporary chapter, or the seek bar with progress text and
		// chapter name.
		if (mShowByPage) {
			mMaxValue = mCore.getBookPageCount() - 1;
			mCurProgress = mCore.getPageIndexCur();
		} else {
			mMaxValue = mPercentScale;
			mCurProgress = (int) (mCore.getPositionPercent() * (float) mPercentScale);
		}
		mDividePageFinished = mCore.isDividePageFinished();
		if (!mDividePageFinished && mShowByPage) // 分页未完毕
		{
			mLineSeekBar.setVisibility(View.GONE);
			mDisableSeekBar.setVisibility(View.VISIBLE);
			mChapJumpView.setVisibility(View.VISIBLE);
			mChapJumpView.setText(APP.getString(R.string.being_paged));
			// A max of 99 lets a percent from 0 to 99 fill the bar.
			mDisableSeekBar.setMax(99);
			mDisableSeekBar.setProgress(percent);
		} else { // 分页完毕
			mLineSeekBar.setVisibility(View.VISIBLE);
			mDisableSeekBar.setVisibility(View.GONE);
			if (mCore.isTempChapterCur()) // 临时章节
			{
				mLineSeekBar.setVisibility(View.INVISIBLE);
				mChapJumpView.setVisibility(View.INVISIBLE);
				mChapNameView.setVisibility(View.INVISIBLE);
			} else {
				updateProgressText(mCurProgress, mMaxValue);
				mLineSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
				mChapName = mCore.getChapterNameCur();
				showChapterName(mChapName);
				mLineSeekBar.setVisibility(View.VISIBLE);
				mChapNameView.setVisibility(View.VISIBLE);
				// In page mode a book with no pages gives a max of -1, and then the jump text is
				// hidden.
				if (mMaxValue >= 0) {
					mChapJumpView.setVisibility(View.VISIBLE);
				} else
					mChapJumpView.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setListenerChangeSeek(ChangeSeekListener listener) {
		mChangeSeekListener = listener;
	}

	public void setListenerSeekBtnClick(ListenerSeekBtnClick listener) {
		mSeekBtnClickListener = listener;
	}

	private void showChapterName(String chapName) {
		if (mChapNameView != null) {
			// When the language flag is on, the name is passed through core.convertStrFanJian with
			// mode 1; an empty or null name skips the conversion.
			if (!TextUtils.isEmpty(chapName) && ConfigMgr.getInstance().getReadConfig().mLanguage) {
				chapName = core.convertStrFanJian(chapName, 1);
			}
			mChapNameView.setText(chapName);
		}
	}

	@SuppressLint("SetTextI18n")
	private void updateProgressText(int index, int count) {
		if (mChapJumpView != null) {
			if (mShowByPage) {
				// Both numbers are shown one-based, so index 4 with a max of 9 prints "5/10".
				mChapJumpView.setText((index + 1) + "/" + (count + 1));
			} else {
				// The floor is taken on the 10000 scale. With index 2500 and count 10000 the value
				// is 2500, which divided by 100 prints "25.00%".
				double val = Math.floor(index * (float) mPercentScale / count);
				mChapJumpView.setText(mPercentFormat.format(val / 100) + "%");
			}
		}
	}

	@Override
	public void setOnClickListener(OnClickListener listener) {
		// Stores the listener rather than attaching it to the window; build attaches it to the
		// reset, previous and next views.
		mClickListener = listener;
	}
}
