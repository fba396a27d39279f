/*
 * A bottom-sheet share dialog: a horizontal row of share targets, a divider and a cancel button,
 * with an optional preview view shown in a scroll area above them. The constructor builds the
 * whole view tree through create(). onCreate, which runs when the dialog is first shown, fills the
 * row from Share.getInstance().getShareTypes() and wires item clicks. setShareData places the
 * preview and installs the listener that, once a target is picked, may turn the preview into a PNG
 * and hands the request to Share.onShare. show() sizes the window from the values given to init(),
 * and key, touch and trackball events are forwarded to the activity's onUserInteraction.
 */
package com.torbedor.iReader.Platform.Share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.NightShadowRelativeLayout;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.ReboundScrollViewHorizontal;

public class UIShare extends Dialog {
	private Activity mActivity;
	private int mGravity;
	/**
	 * Zero means "no fixed size". show() then falls back to WRAP_CONTENT for a CENTER gravity and
	 * MATCH_PARENT otherwise; height falls back to WRAP_CONTENT.
	 */
	private int width;
	private int height;
	private BaseAdapter mAdapter;
	private AdapterLinearLayout mShareList;
	/**
	 * Window animation applied in show() only while it is nonzero.
	 */
	private int mAnimStyle;
	/**
	 * Receives the chosen ShareEnum after mListener has been told the index. Each setShareData
	 * call replaces it.
	 */
	private ShareTypeListener mShareSelectListener;
	public ShareListener mListener;
	private ScrollView mScrollView;
	private FrameLayout mPreviewContainer;

	public UIShare(Activity act) {
		super(act, R.style.DialogYesDimEnabled);
		mAnimStyle = R.style.Animation_menuAnim;
		mActivity = act;
		mGravity = Gravity.BOTTOM;
		// This override does not call super, so it builds the views without running onCreate.
		// mPreviewContainer and mShareList therefore exist before setShareData is used, and the
		// list is filled later when show() first creates the dialog.
		create();
	}

	/**
	 * Read only by show(), and only while the dialog is hidden. Values set while it is showing
	 * take effect at the next show.
	 */
	public void init(int gravity, int wid, int hei) {
		mGravity = gravity;
		width = wid;
		height = hei;
	}

	public void setUIListenerShare(ShareTypeListener listenerShare) {
		mShareSelectListener = listenerShare;
	}

	@Override
	public void create() {
		NightShadowRelativeLayout rootView = new NightShadowRelativeLayout(mActivity);
		rootView.setClipChildren(false);
		rootView.setClipToPadding(false);
		// Touches that no child consumes reach this listener and close the dialog. Returning false
		// leaves the event unconsumed.
		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				dismiss();
				return false;
			}
		});
		setContentView(rootView);

		// Hosts the optional preview. It stays GONE until setShareData receives a non-null view.
		mScrollView = new ScrollView(mActivity);
		mScrollView.setFillViewport(true);
		mScrollView.setVerticalScrollBarEnabled(false);
		final int paddinglr = Util.dipToPixelRounded(mActivity, 15);
		final int paddingtb = Util.dipToPixelRounded(mActivity, 20);
		mScrollView.setPadding(paddinglr, paddingtb, paddinglr, paddingtb);
		mScrollView.setSmoothScrollingEnabled(true);
		mScrollView.setClipChildren(false);
		mScrollView.setClipToPadding(false);
		mPreviewContainer = new FrameLayout(mActivity);
		mScrollView.addView(mPreviewContainer, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams rlpPreview = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Leaves 180dp at the bottom so the preview does not sit under the share panel aligned to
		// the parent bottom.
		rlpPreview.bottomMargin = Util.dipToPixel(getContext(), 180);
		rootView.addView(mScrollView, rlpPreview);
		mScrollView.setVisibility(View.GONE);
		mPreviewContainer.setVisibility(View.GONE);

		LinearLayout layoutShare = new LinearLayout(mActivity);
		// The id lets the shadow strip below be placed ABOVE this panel through a RelativeLayout
		// rule.
		layoutShare.setId(R.id.id_layout_share);
		layoutShare.setBackgroundColor(Color.WHITE);
		layoutShare.setOrientation(LinearLayout.VERTICAL);
		layoutShare.setClipToPadding(false);
		layoutShare.setClipChildren(false);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rootView.addView(layoutShare, rl);

		ReboundScrollViewHorizontal scrollView = new ReboundScrollViewHorizontal(mActivity);
		scrollView.setFillViewport(true);
		scrollView.setVerticalScrollBarEnabled(false);
		final int paddingLR = Util.dipToPixelRounded(mActivity, 20);
		final int paddingTB = Util.dipToPixelRounded(mActivity, 24);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setClipChildren(false);
		scrollView.setClipToPadding(false);
		mShareList = new AdapterLinearLayout(mActivity);
		// Right padding is 20dp minus 15dp, so 5dp. At density 2 this gives 40px left and 10px
		// right, the paddings onLayout uses when spreading the items.
		mShareList.setPadding(paddingLR, paddingTB,
				paddingLR - Util.dipToPixelRounded(mActivity, 15), paddingTB);
		mShareList.setHorizontalScrollBarEnabled(false);
		scrollView.setHorizontalScrollBarEnabled(false);
		mShareList.setOrientation(LinearLayout.HORIZONTAL);
		scrollView.addView(mShareList, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		layoutShare.addView(scrollView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		View divider = new View(mActivity);
		divider.setBackgroundColor(mActivity.getResources().getColor(R.color.item_h4_text_color));
		layoutShare.addView(divider, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1));

		// Gives pressed feedback by drawing at half alpha while pressed, and full alpha otherwise.
		TextView tvButton = new TextView(mActivity) {
			@Override
			public void setPressed(boolean pressed) {
				super.setPressed(pressed);
				setAlpha(pressed ? 0.5f : 1.0f);
			}
		};
		tvButton.setTextColor(mActivity.getResources().getColor(R.color.item_h1_text_color));
		tvButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		tvButton.setGravity(Gravity.CENTER);
		final int textPaddingTB = Util.dipToPixel(mActivity, 18.0f);
		tvButton.setPadding(0, textPaddingTB, 0, textPaddingTB);
		tvButton.setText(mActivity.getString(R.string.cancel));
		tvButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The listener hears onCancel before the dialog closes. The isShowing check skips
				// dismiss when the dialog is already hidden.
				if (mListener != null) {
					mListener.onCancel();
				}
				if (isShowing()) {
					dismiss();
				}
			}
		});
		layoutShare.addView(tvButton, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));

		// A 6dp strip drawn from bottom_slide_bar, placed directly above the share panel.
		View shadow = new View(mActivity);
		shadow.setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.bottom_slide_bar));
		rootView.addView(shadow, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Util.dipToPixel(mActivity, 6)));
		((RelativeLayout.LayoutParams)shadow.getLayoutParams()).addRule(RelativeLayout.ABOVE, layoutShare.getId());

		// Tapping outside cancels the dialog, which fires the cancel listener that show()
		// installs.
		setCanceledOnTouchOutside(true);
	}

	public void setShareData(MessageReq req) {
		setShareData(null, req, null);
	}
	
	public void setShareData(View previewView, final MessageReq req) {
		setShareData(previewView, req, null);
	}
	
	public void setShareData(final View previewView, final MessageReq req, OnShareSuccessListener listener) {
		// 预览视图
		if (previewView != null) {
			// A View can have only one parent, and addView on an attached view throws
			// IllegalStateException. So the preview is detached from any earlier parent first.
			if (previewView.getParent() instanceof ViewGroup) {
				((ViewGroup)previewView.getParent()).removeView(previewView);
			}
			FrameLayout.LayoutParams flpPreview = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			flpPreview.gravity = Gravity.CENTER;
			mPreviewContainer.addView(previewView, flpPreview);
			mScrollView.setVisibility(View.VISIBLE);
			mPreviewContainer.setVisibility(View.VISIBLE);
		} else {
			mScrollView.setVisibility(View.GONE);
			mPreviewContainer.setVisibility(View.GONE);
		}
		
		// Replaces any listener given earlier through setUIListenerShare.
		setUIListenerShare(new ShareTypeListener() {
			@Override
			public void onShareTypeSelected(ShareEnum sEnum) {
				// 生成图片
				if (previewView != null
						&& req instanceof MessageReqImage
						&& TextUtils.isEmpty(((MessageReqImage)req).mImageURL)) {
					String filePath = PATH.getCacheDir() + "screen_" + req.hashCode() + ".png";
					Bitmap bitmap = BitmapUtil.getViewBitmap(previewView);
					BitmapUtil.saveBitmap(bitmap, filePath);
					((MessageReqImage)req).mImageURL = filePath;
				}
				
				// A new ShareStatus is passed for each selection.
				Share.getInstance().onShare(mActivity, sEnum, req, new ShareStatus(), false);
			}
		});
		// The success listener is registered only when the host is an ActivityBase. Otherwise it
		// is ignored.
		if (mActivity instanceof ActivityBase && listener != null) {
			((ActivityBase) mActivity).setOnShareListener(listener);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Builds one child view per share type, using the application context.
		mAdapter = new ShareTypeAdapter(Share.getInstance().getShareTypes(), mActivity
				.getApplicationContext());
		mShareList.setAdapter(mAdapter);
		mShareList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(View view, int position) {
				// Order on a tap: index to mListener, then ShareEnum to mShareSelectListener, then
				// dismiss. The adapter item at that position must be a ShareType.
				if (mListener != null)
					mListener.onShare(position);
				ShareType type = (ShareType) mAdapter.getItem(position);
				if (mShareSelectListener != null)
					mShareSelectListener.onShareTypeSelected(type.getShareEnum());
				dismiss();
			}
		});
	}

	public void setOnShareListener(ShareListener listener) {
		mListener = listener;
	}

	@Override
	public void show() {
		if (!isShowing()) {
			// Window attributes are changed only when not already showing, so a repeated show()
			// keeps the current size and gravity.
			WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
			if (width != 0) {
				localLayoutParams.width = width;
			} else {
				localLayoutParams.width = mGravity == Gravity.CENTER ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;
			}

			if (height != 0) {
				localLayoutParams.height = height;
			} else {
				localLayoutParams.height = LayoutParams.WRAP_CONTENT;
			}

			localLayoutParams.gravity = mGravity;
			getWindow().setAttributes(localLayoutParams);
			if (mAnimStyle != 0)
				getWindow().setWindowAnimations(mAnimStyle);
		}

		// Both listeners are reinstalled on every show(). A cancel is followed by a dismiss, so
		// closeNavigationBar can run twice in the book browser.
		this.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (null != mActivity && mActivity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(mActivity);
				}
			}
		});

		setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (null != mActivity && mActivity instanceof Activity_BookBrowser_TXT) {
					SystemBarUtil.closeNavigationBar(mActivity);
				}
			}
		});
		super.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent paramKeyEvent) {
		// The dialog window receives these events instead of the activity, so they are forwarded
		// for the activity to see user interaction.
		notifyUserInteraction();
		return super.dispatchKeyEvent(paramKeyEvent);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent paramMotionEvent) {
		notifyUserInteraction();
		return super.dispatchTouchEvent(paramMotionEvent);
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent paramMotionEvent) {
		notifyUserInteraction();
		return super.dispatchTrackballEvent(paramMotionEvent);
	}

	private void notifyUserInteraction() {
		mActivity.onUserInteraction();
	}

	public static interface ShareListener {
		void onShare(int index);

		void onCancel();
	}

	/**
	 * A LinearLayout that takes its children from a BaseAdapter all at once, with no view
	 * recycling, and reports taps through OnItemClickListener.
	 */
	public class AdapterLinearLayout extends LinearLayout {

		/**
		 * @category 定义主事件OnItemClickListener，供调用者所使用的
		 * */
		private OnItemClickListener itemClickListener;

		public AdapterLinearLayout(Context context) {
			super(context);
		}

		public AdapterLinearLayout(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public AdapterLinearLayout(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public void setAdapter(BaseAdapter adapter) {
			// Old children are dropped first, so each call rebuilds the row. A null adapter leaves
			// the row empty.
			removeAllViews();
			if (adapter != null) {
				int count = adapter.getCount();
				for (int i = 0; i < count; i++) {
					// getView gets no convertView and no parent. Each child's click listener
					// captures its own view and index for the item callback.
					final View v = adapter.getView(i, null, null);
					final int finalI = i;
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							if (itemClickListener != null)
								itemClickListener.onItemClick(v, finalI);
						}
					});
					addView(v, i);

				}
			}

		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			// Only re-lays out when the items fit without scrolling. Example: 4 items each 60px
			// wide, width 400, padding 20 and 5: contentWidth = 400-25-120 = 255, spacing =
			// (255-2*60)/3 = 45, lefts 20, 125, 230, and the last at 400-20-60 = 320. A single
			// child keeps its place, as the divisor getChildCount()-1 would be 0.
			if (getChildCount() > 1) {
				final View lastChild = getChildAt(getChildCount() - 1);
				final View parentView = (View) getParent();
				// The parent is the horizontal scroll view. The row is re-spread only when the
				// last child ends before the parent's width minus this layout's right padding,
				// that is, when the items fit without scrolling.
				if (parentView != null
						&& lastChild.getRight() < parentView.getMeasuredWidth() - getPaddingRight()) {

					// 子项不足一屏时均匀分布，最后一项靠右
					for (int i = 0; i < getChildCount(); i++) {
						final View child = getChildAt(i);
						// Spacing comes from each child's own measured width, so the even spread
						// holds only when all items are equally wide.
						final int contentWdidth = getMeasuredWidth() - getPaddingLeft()
								- getPaddingRight() - child.getMeasuredWidth() * 2;
						final int Hspacing = (contentWdidth - (getChildCount() - 2) * child.getMeasuredWidth())
								/ (getChildCount() - 1);
						final int left = i == (getChildCount() - 1) ? getMeasuredWidth()
								- getPaddingLeft() - child.getMeasuredWidth()
								: (child.getMeasuredWidth() + Hspacing) * i + getPaddingLeft();
						final int right = left + child.getMeasuredWidth();
						child.layout(left, child.getTop(), right, child.getBottom());
					}
				}

			}
		}

		/**
		 * @category 为上面自定义的事件定制Listener
		 * */
		public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
			this.itemClickListener = onItemClickListener;
		}

	}

	public static interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
