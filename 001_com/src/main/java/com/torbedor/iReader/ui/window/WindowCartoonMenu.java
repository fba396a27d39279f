/*
 * Builds the cartoon reader's menu overlay and routes its clicks to listeners supplied by the
 * caller. The overlay has a bottom stack with a progress seek bar, chapter-jump buttons and one
 * row of menu item buttons, plus a top title bar, a floating jump-reminder panel and a night-mode
 * toggle. build() reads the menu items, column count, progress values, seek and chapter listeners
 * and forum count once, so their setters must run before it. Item buttons carry their MenuItem as
 * tag and go to IWindowMenu; title-bar views carry Integer action tags and go to ListenerMenuBar;
 * chapter and reset views carry String tags and share the chapter listener. Progress values are
 * kept multiplied by MAX_PROGRESS_PERCENT, and the animating flag drops repeated enter or close
 * requests.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.Line_SeekBar;
import com.torbedor.iReader.View.box.NightAnimateLayout;
import com.torbedor.iReader.View.box.listener.ListenerSeek;
import com.torbedor.iReader.View.box.listener.ListenerSeekBtnClick;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.point.UIPointFrameLayout;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;
import com.torbedor.iReader.ui.extension.view.listener.ChangeSeekListener;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class WindowCartoonMenu extends WindowBase {
	/**
	 * 窗口内容
	 */
	private ArrayList<MenuItem> menus;

	/**
	 * Items per row used by build(); it must be nonzero, because build divides by it and a zero
	 * throws ArithmeticException.
	 */
	private int columnCount;
	private IWindowMenu windowMenu;
	private ImageView addBkButton;
	private ImageView backButton;
	private ImageView moreButton;
	private ImageView bbsButton;
	private ImageView downloadButton;
	private TextView bbsCountText;
	private int bbsPointCount;
	private UIPointFrameLayout downloadPoint;
	/**
	 * Set when an enter or close animation starts; while true, further enter or close calls return
	 * at once. The enter path clears it when the title slide-in ends.
	 */
	private boolean animating = false;

	private Line_SeekBar lineSeekBar;
	private SeekBar disabledSeekBar;
	private ImageView resetButton;

	private TextView nextChapText, preChapText;
	private TextView currJumpText;
	private TextView chapNameText;

	private View remindView;

	public final int MAX_PROGRESS_PERCENT = 100;// 进度条显示的总格子数
	/**
	 * Seek bar bounds and position, already multiplied by MAX_PROGRESS_PERCENT; build() passes
	 * them to lineSeekBar, so they must be set before it.
	 */
	protected int mMaxValue;
	protected int mMinValue;
	/**
	 * Step size for the seek bar's left and right buttons; build() turns it into -mMuilt and
	 * +mMuilt.
	 */
	protected int mMuilt = 1;
	protected int mCurProgress = -1;
	/**
	 * Count shown as a red point on the item whose mId is 1; it must be set before build() to take
	 * effect.
	 */
	public int cataPointCount = 0;

	private ListenerMenuBar menuBarListener;
	private ListenerSeek seekListener;
	private ListenerSeekBtnClick seekBtnClickListener;
	private ListenerBright brightListener;
	private ChangeSeekListener changeSeekListener;

	/**
	 * Stored instead of being registered on this window, and attached to the previous, next and
	 * reset views during build().
	 */
	private View.OnClickListener chapterClickListener;

	private ImageView_TH nightImage;
	private TextView nightText;
	private NightAnimateLayout nightLayout;
	private boolean isNightMode;
	/**
	 * Fade-in for the reminder panel, created on each enter animation and played by
	 * setRemindVisible.
	 */
	private AlphaAnimation remindAnimation;

	public WindowCartoonMenu(Activity context) {
		super(context);
	}

	public WindowCartoonMenu(Activity context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WindowCartoonMenu(Activity context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置点击监听
	 */
	public void setIWindowMenu(IWindowMenu iWindowMenu) {
		windowMenu = iWindowMenu;
	}

	/**
	 * 设置窗口内容
	 */
	public void setMenus(ArrayList<MenuItem> menuItems) {
		menus = menuItems;
	}

	public void setCol(int col) {
		columnCount = col;
	}

	/**
	 * Assembles the views in order: seek and chapter layer, then the item row, then the title bar,
	 * then the reminder panel and night toggle as overlays.
	 */
	@SuppressLint("InflateParams")
	@Override
	public void build(int layout) {
		this.enableAnimation();
		super.build(layout);
		// Row count rounds up, e.g. 7 items with 5 columns gives 7/5 = 1 plus 1 for the remainder
		// = 2 rows.
		int count = menus.size();
		int col = columnCount;
		int row = menus.size() / col;
		if (menus.size() % col != 0) {
			row += 1;
		}

		// 调整架子上面的进度层
		int groubLayoutId = R.layout.cartoon_pop_adjust_view;
		ViewGroup groupLayout = (ViewGroup) mInflater.inflate(groubLayoutId, null);
		groupLayout.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
		lineSeekBar = groupLayout.findViewById(R.id.read_jump_group_id);
		// The left step button moves by -mMuilt and the right by +mMuilt, so the default of 1
		// moves one unit each way.
		Aliquot aliquot_L = new Aliquot(0, 0, 1);
		Aliquot aliquot_R = new Aliquot(0, 0, 0);
		aliquot_L.mAliquotValue = -mMuilt; // 左按钮
		aliquot_R.mAliquotValue = mMuilt; // 右按钮

		disabledSeekBar = (SeekBar) groupLayout.findViewById(R.id.disable_skbProgress);

		// 禁止拖动，必须要先setThumb再setEnable(false)
		lineSeekBar.initSeekParam(mMaxValue, mMinValue, mCurProgress, aliquot_L, aliquot_R, true);
		disabledSeekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
		disabledSeekBar.setEnabled(false);

		lineSeekBar.setListenerSeek(seekListener);
		lineSeekBar.setListenerBtnSeek(seekBtnClickListener);

		// 翻章节
		nextChapText = groupLayout.findViewById(R.id.read_next_Chap);
		preChapText = groupLayout.findViewById(R.id.read_pre_Chap);
		nextChapText.setOnClickListener(chapterClickListener);
		preChapText.setOnClickListener(chapterClickListener);
		// String tags let the shared chapter listener tell previous from next.
		preChapText.setTag("Pre");
		nextChapText.setTag("Next");

		Util.setContentDesc(preChapText, "pre_chapter_button");
		Util.setContentDesc(nextChapText, "next_chapter_button");

		addButtom(groupLayout);

		LinearLayout buttonSeclayout = new LinearLayout(getContext());
		buttonSeclayout.setBackgroundColor(APP.getResources().getColor(R.color.read_menu_bg));
		buttonSeclayout.setPadding(getResources().getDimensionPixelSize(R.dimen.dp_20), 0,
				getResources().getDimensionPixelSize(R.dimen.dp_20), 0);
		LinearLayout.LayoutParams buttomLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				APP.getAppContext().getResources()
						.getDimensionPixelSize(R.dimen.menu_setting_lineitem_height_60));
		buttonSeclayout.setLayoutParams(buttomLp);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		// Each index from 0 to count-1 is visited once in order, and every item is added to the
		// same horizontal layout with equal weight.
		for (int j = 0; j < row; j++) {
			for (int i = col * j; i < col * (j + 1) && i < count; i++) {
				View view = createItemView(menus.get(i));
				// The list index becomes the view id, and the MenuItem set as tag by
				// createItemView is what itemClickListener reads.
				view.setId(i);
				view.setOnClickListener(itemClickListener);
				buttonSeclayout.addView(view, i, lp);
			}
		}
		addButtom(buttonSeclayout);

		int layout2 = R.layout.cartoon_read_menu_head;
		ViewGroup viewGroup = (ViewGroup) mInflater.inflate(layout2, null);
		backButton = (ImageView) viewGroup.findViewById(R.id.read_back);
		moreButton = (ImageView) viewGroup.findViewById(R.id.read_more);
		downloadButton = (ImageView) viewGroup.findViewById(R.id.menu_head_item_download);
		downloadPoint = (UIPointFrameLayout) viewGroup.findViewById(R.id.point_down_num);
		// Counts above 100 show "99+"; a count of zero or below hides the badge.
		if (bbsCountText != null && bbsPointCount > 0) {
			bbsCountText.setVisibility(View.VISIBLE);
			if (bbsPointCount > 100) {
				bbsCountText.setText("99+");
			} else {
				bbsCountText.setText(String.valueOf(bbsPointCount));
			}
		} else if (bbsCountText != null) {
			bbsCountText.setVisibility(View.GONE);
		}

		backButton.setOnClickListener(menuClickListener);
		moreButton.setOnClickListener(menuClickListener);
		downloadButton.setOnClickListener(menuClickListener);
		if (bbsButton != null) {
			bbsButton.setOnClickListener(menuClickListener);
		}
		if (addBkButton != null) {
			addBkButton.setOnClickListener(menuClickListener);
		}

		// 菜单栏动作编号，点击时传给 ListenerMenuBar
		backButton.setTag(33);
		moreButton.setTag(36);
		downloadButton.setTag(34);
		if (bbsButton != null) {
			bbsButton.setTag(35);
		}
		if (addBkButton != null) {
			addBkButton.setTag(18);
		}

		addTitleBar(viewGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// The reminder panel starts hidden, 200dp wide, centred horizontally and 180dp above the
		// bottom.
		remindView = inflate(getContext(), R.layout.read_jump_remind, null);
		remindView.setVisibility(View.GONE);
		ImageView mResetButton = (ImageView) remindView.findViewById(R.id.read_jump_reset);
		TextView mCurrTextView = (TextView) remindView.findViewById(R.id.read_chap_currJump);
		TextView mChapNameTextView = (TextView) remindView.findViewById(R.id.read_chap_Name);
		// Called only after the chapter listener is stored, because the reset view is given that
		// listener here.
		setReadJumpRemind(remindView, mResetButton, mChapNameTextView, mCurrTextView);
		RelativeLayout.LayoutParams prm = new RelativeLayout.LayoutParams(Util.dipToPixel(getContext(), 200),
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		prm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		prm.addRule(RelativeLayout.CENTER_HORIZONTAL);
		prm.bottomMargin = Util.dipToPixel(getContext(), 180);
		addView(remindView, prm);

		// The night toggle sends Integer tag 19 through menuClickListener, like the title-bar
		// buttons.
		nightLayout = new NightAnimateLayout(getContext());
		nightLayout.setTag(Integer.valueOf(19));
		nightLayout.setOnClickListener(menuClickListener);
		RelativeLayout.LayoutParams nightLp = new RelativeLayout.LayoutParams(Util.dipToPixelRounded(getContext(), 53),
				Util.dipToPixelRounded(getContext(), 53));
		nightLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		nightLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		nightLp.rightMargin = Util.dipToPixel(getContext(), 13);
		nightLp.bottomMargin = Util.dipToPixel(getContext(), 120);
		addView(nightLayout, nightLp);

	}

	public void setAddBkVisible() {
		if (addBkButton != null) {
			addBkButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 更新下载数量
	 */
	public void changeDownloadNum(int nuM) {
		// Requires build() to have run first, since downloadPoint is looked up there.
		downloadPoint.setPoint(nuM);
	}

	/**
	 * 设置章节名
	 */

	public void setChapName(String name) {
		if (chapNameText != null) {
			chapNameText.setText(name);
		}
	}

	public void setPagePercent(int curr, int count) {
		if (currJumpText != null) {
			// Shows the position as "current/total", e.g. 3 and 12 give "3/12".
			currJumpText.setText(curr + "/" + count);
		}
	}

	/**
	 * 设置进度
	 */
	public void setProgress(int curr) {
		// Scales to the seek bar's units, e.g. 5 becomes 500.
		lineSeekBar.setProgress(curr * MAX_PROGRESS_PERCENT);
	}

	/**
	 * 设置进度条参数
	 * 
	 * @param max
	 *            max/100 显示为1
	 * @param min
	 *            min/100 显示为1
	 * @param progress
	 *            progress/100 显示
	 */
	public void setProgressParam(int max, int min, int progress) {
		// Scales and pushes the values to the live seek bar, e.g. max 20, min 1, progress 5 become
		// 2000, 100 and 500.
		mMaxValue = max * MAX_PROGRESS_PERCENT;
		mMinValue = min * MAX_PROGRESS_PERCENT;
		mCurProgress = progress * MAX_PROGRESS_PERCENT;
		lineSeekBar.setSeekParam(mMaxValue, mMinValue, mCurProgress);
	}

	/**
	 * 层长短 屏蔽长短层 以控制细粒度
	 */
	public void initWindowReadProgress(int max, int min, int progress, int muilt) {
		// Only stores the scaled values and step without touching the seek bar, so it is meant to
		// be called before build().
		mMaxValue = max * MAX_PROGRESS_PERCENT;
		mCurProgress = progress * MAX_PROGRESS_PERCENT;
		mMuilt = muilt;
		mMinValue = min * MAX_PROGRESS_PERCENT;
	}

	/**
	 * Returns null for a null item; otherwise it inflates an item view and may rewrite the item's
	 * name and image before showing them.
	 */
	@SuppressLint("InflateParams")
	private View createItemView(MenuItem item) {
		View view = null;
		LinearLayout layout = null;
		if (item == null) {
			return view;
		}
		layout = (LinearLayout) (mInflater.inflate(R.layout.menu_item, null));
		// The item with mId 1 swaps to the red-point layout only when cataPointCount is positive.
		if (item.mId == 1 && cataPointCount > 0) {
			layout = (LinearLayout) (mInflater.inflate(R.layout.menu_item_red_point, null));
			UIPointFrameLayout mPoint = (UIPointFrameLayout) layout.findViewById(R.id.menu_item_point);
			mPoint.setVisibility(View.VISIBLE);
			mPoint.setPoint(cataPointCount);
		}
		TextView textView = (TextView) layout.findViewById(R.id.menu_item_text);
		ImageView_TH imageView = (ImageView_TH) layout.findViewById(R.id.menu_item_image);

		switch (item.mId) {
			case 1:
				Util.setContentDesc(layout, "catalogue_button");
				break;
			case 4:
				Util.setContentDesc(layout, "settings_button");
				break;
			case 14:
				// Changes the MenuItem itself, so the label and icon show the mode the button
				// would switch to; the text and image views are kept for later updates.
				if (!isNightMode) {
					item.mName = APP.getString(R.string.menu_setting_read_mode_night);
					item.mImageId = R.drawable.menu_night_icon;
					Util.setContentDesc(layout, "night_mode_button");
				} else {
					item.mName = APP.getString(R.string.menu_setting_read_mode_day);
					item.mImageId = R.drawable.menu_day_icon;
					Util.setContentDesc(layout, "daylight_mode_button");
				}
				nightImage = imageView;
				nightText = textView;
				break;
			// The icon follows the stored cartoon danmu setting; the case then falls into default
			// and does nothing more.
			case 15:
				boolean isDamuOpen = ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened();
				if (isDamuOpen) {
					item.mImageId = R.drawable.menu_danmu_open;
				} else {
					item.mImageId = R.drawable.menu_danmu_close;
				}
			default:
				break;
		}
		textView.setText(item.mName);
		imageView.setImageResource(item.mImageId);
		layout.setTag(item);
		layout.setVisibility(item.mVISIBLE);
		view = layout;
		return view;
	}

	/**
	 * 设置跳转提示层
	 * 
	 * @param visible
	 *            - 显示层
	 */
	public void setRemindVisible(int visible) {
		// The fade plays only when going from GONE to VISIBLE, so calling it again while the panel
		// is already visible does not restart the fade.
		if (remindView != null && remindView.getVisibility() == View.GONE && visible == View.VISIBLE) {
			remindView.startAnimation(remindAnimation);
		}
		if (remindView != null) {
			remindView.setVisibility(visible);
		}
	}

	public void startNightAnim(boolean isNight) {
		nightLayout.animateTheme(isNight);
	}

	@Override
	public void onEnterAnimation() {
		// Drops the call while an earlier enter or close animation is still running.
		if (animating == true) {
			return;
		}
		animating = true;
		Animation animTitle = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_top);
		animTitle.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				animating = false;
			}
		});

		super.onEnterAnimation();
		onStartTitleAnimation(animTitle);
		// Builds the fade-in used later by setRemindVisible and hides the reminder so each opening
		// starts with it hidden.
		remindAnimation = new AlphaAnimation(0.0f, 1.0f);
		remindAnimation.setFillAfter(true);
		remindAnimation.setDuration(200);
		remindView.setVisibility(View.GONE);

		nightLayout.playEnterAnimation();
	}

	@Override
	public void onCloseAnimation() {
		// Uses the same flag as the enter path, so a close started during an enter is ignored.
		if (animating == true) {
			return;
		}
		animating = true;
		Animation animTitle = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_top);
		super.onCloseAnimation();
		animTitle.setAnimationListener(mAnimationListener);
		onCloseTitleAnimation(animTitle);
		AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.0f);
		alphaAnim.setFillAfter(true);
		alphaAnim.setDuration(200);
		onCloseAnimation(remindView, alphaAnim);

		nightLayout.playExitAnimation();
	}

	/**
	 * 设置Bar偏移值
	 */
	public void setBarPadding(int paddingTop) {
		mTitleBarLayout.setPadding(0, paddingTop, 0, 0);
	}

	/**
	 * 设置MenuBar
	 */
	public void setListenerMenuBar(ListenerMenuBar listener) {
		menuBarListener = listener;
	}

	public void setListenerSeek(ListenerSeek listenerSeek) {
		seekListener = listenerSeek;
	}

	/**
	 * 监听前后章节
	 */
	@Override
	public void setOnClickListener(OnClickListener onClickListener) {
		// Does not register a click listener on the window itself; the listener is kept for the
		// previous, next and reset views and must be set before build().
		chapterClickListener = onClickListener;
	}

	// 进度提醒等
	public void setReadJumpRemind(View readJumpRemindLayout, ImageView mResetButton, TextView mChapNameTextView,
			TextView mCurrTextView) {
		// Keeps the reminder's child views so setChapName and setPagePercent can update them
		// later.
		resetButton = mResetButton;
		chapNameText = mChapNameTextView;
		currJumpText = mCurrTextView;
		resetButton.setTag("Reset");
		resetButton.setOnClickListener(chapterClickListener);
	}

	public void setBbsPointCount(int count) {
		bbsPointCount = count;
	}

	private OnClickListener menuClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every view using this listener must carry an Integer tag, or the cast fails.
			int action = (Integer) (v.getTag());
			// Reports the title bar's visible top edge, its top position plus its top padding, to
			// the menu bar listener along with this window's id.
			int paddingTop = mTitleBarLayout.getTop() + mTitleBarLayout.getPaddingTop();
			if (menuBarListener != null) {
				menuBarListener.onMenuBar(getId(), action, 0, paddingTop);
			}
			// Action 35 also clears and hides the forum count badge after the listener runs.
			if (action == 35) {
				if (bbsCountText != null) {
					bbsCountText.setText("");
					bbsCountText.setVisibility(View.GONE);
				}
			}
		}
	};
	private OnClickListener itemClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Hands the tapped view's MenuItem, set in createItemView, to the item listener.
			MenuItem item = (MenuItem) v.getTag();
			if (windowMenu != null) {
				windowMenu.onClickItem(item, v);
			}
		}
	};

	public interface MenuOpenCloseListener {
		void menuOpen();

		void menuClose();
	}
}
