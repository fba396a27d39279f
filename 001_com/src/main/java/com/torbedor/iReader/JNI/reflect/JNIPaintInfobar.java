/*
 * Draws the reader's info bars onto a Canvas: the chapter name in the top bar, and in the bottom
 * bar a progress text, the clock, a battery indicator and an idea-count badge. drawToCanvas tests
 * bit flags in JNIInformationbarArea to pick bars. For each bar it can clear the rect and fill it
 * with the page colour, then translates the canvas to the bar's top so inner drawing starts at y
 * 0. Text goes through StringInfoDrawable and the battery through BatteryDrawable, which reads the
 * outer mTextPaint and its cached metrics. The constructor builds the paints and reads the display
 * flags from ConfigMgr once; setPaintParam later recolours the text and battery paints.
 */
package com.torbedor.iReader.JNI.reflect;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.format.Time;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.graphics.IJNIPaintInfoBar;
import com.torbedor.iReader.JNI.ui.JNIInformation;
import com.torbedor.iReader.JNI.ui.JNIInformationbarArea;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DisplayUtil;
import com.torbedor.iReader.tools.Util;

import java.text.DecimalFormat;

public class JNIPaintInfobar implements IJNIPaintInfoBar {
	/**
	 * One dip in pixels. It shrinks the idea badge and its text area so they sit inside the bottom
	 * bar.
	 */
	private static final int UNIT = Util.dipToPixel(APP.getAppContext(), 1);

	/**
	 * Inner class because number mode draws with the outer mTextPaint and its mTextH/mTextFixH
	 * metrics rather than the paint passed in.
	 */
	public class BatteryDrawable {
		public final static int SHOWTYPE_ICON = 1;
		public final static int SHOWTYPE_NUMBER = 2;

		public final static int BATTERY_SHELL_WIDTH = 14;
		public final static int BATTERY_SHELL_HEIGHT = 8;
		public final static int BATTERY_PER_WIDTH = 10;
		public final static int BATTERY_PER_HEIGHT = 4;
		public final static int BATTERY_HEAD_WIDTH = 1;
		public final static int BATTERY_HEAD_HEIGHT = 2;
		public final static int BATTERY_PADDING_SP = 1;
		public final static int BATTERY_MARGIN_LEFT = 3;

		Rect mRect = new Rect();
		int mBatteryShowType;
		int mBatteryPerWidth;
		int mBatteryPerHeight;
		int mBatteryHeadWidth;
		int mBatteryHeadHeight;
		int mBatteryShellWidth;
		int mBatteryShellHeight;
		int mBatteryLeft;
		int mBatteryTop;
		int mBatteryPaddingSP;
		int mBatteryMarginLeft;

		public BatteryDrawable() {
			calcBatteryInfo(APP.getAppContext());
		}

		@SuppressLint("DefaultLocale")
		public void drawBattery(Canvas canvas, Paint textPaint, int x, int height, float per01, Paint.Align h, Paint.Align v) {
			textPaint.setTextAlign(Paint.Align.LEFT);
			if (mBatteryShowType == SHOWTYPE_NUMBER) {
				mTextPaint.setTextAlign(h);
				float rectTop = 0;
				if (v == Paint.Align.LEFT) {
					rectTop = mTextH - mTextFixH;
				} else if (h == Paint.Align.CENTER) {
					// (height - mTextH) / 2 is the top of a centred line box; adding mTextH -
					// mTextFixH moves to its baseline so descenders end at the box bottom.
					rectTop = (height - mTextH) / 2 + mTextH - mTextFixH;
				} else {
					// Reduces to height - mTextFixH, which puts the baseline so the descent
					// touches the bar's bottom.
					rectTop = height - mTextH + mTextH - mTextFixH;
				}
				// The percent is truncated, not rounded: per01 0.999 gives " | 99%".
				canvas.drawText(String.format(" | %d%%", (int) (per01 * 100)), x, rectTop, mTextPaint);
			} else {
				canvas.save();
				if (v == Paint.Align.LEFT) {
					canvas.translate(0, mTextFixH);
				} else if (h == Paint.Align.CENTER) {
					// Shifts are clamped to 0 so a shell taller than the bar stays at the top
					// instead of moving above it.
					if ((height - mBatteryShellHeight) / 2 < 0) {
						canvas.translate(0, 0);
					} else {
						canvas.translate(0, (height - mBatteryShellHeight) / 2);
					}
				} else {
					if (height - mBatteryShellHeight < 0) {
						canvas.translate(0, 0);
					} else {
						canvas.translate(0, height - mBatteryShellHeight);
					}
				}

				/* 绘制边框 */
				textPaint.setStyle(Paint.Style.STROKE);
				// Only LEFT and RIGHT set mBatteryLeft. Any other h reuses the value left from the
				// previous call, since it is a field.
				if (h == Paint.Align.LEFT) {
					mBatteryLeft = mBatteryMarginLeft + x;
				} else if (h == Paint.Align.RIGHT) {
					// Leaves room for the shell and head to the left of x.
					mBatteryLeft = x - mBatteryShellWidth - mBatteryHeadWidth;
				}
				int bat_rect_l = mBatteryLeft;
				int bat_rect_r = bat_rect_l + mBatteryShellWidth;
				int bat_rect_t = 0;
				int bat_rect_b = bat_rect_t + mBatteryShellHeight;
				mRect.set(bat_rect_l, bat_rect_t, bat_rect_r, bat_rect_b);
				canvas.drawRect(mRect, textPaint);

				bat_rect_l = bat_rect_l + 2;
				bat_rect_t = bat_rect_t + 2;
				// The empty share of the inner span (shell minus 4 px) is taken off the right
				// edge. Example with a 28 px shell: per01 0.5 gives right = left + 27 - 12 = left
				// + 15. At 1.0 right is left + 27; at 0 it is left + 3, a 1 px sliver after the 2
				// px inset.
				bat_rect_r = (int) (bat_rect_r - 1 - (1 - per01) * (mBatteryShellWidth - 4));
				bat_rect_b = bat_rect_b - 1;

				/* 填充电量 */
				textPaint.setStyle(Paint.Style.FILL);
				mRect.set(bat_rect_l, bat_rect_t, bat_rect_r, bat_rect_b);
				canvas.drawRect(mRect, textPaint);

				/* 画电池头部 */
				bat_rect_l = mBatteryLeft + mBatteryShellWidth + 1;
				bat_rect_r = bat_rect_l + mBatteryHeadWidth;
				if ((mBatteryShellHeight - mBatteryHeadHeight) / 2 < 0) {
					bat_rect_t = 0;
				} else {
					bat_rect_t = (mBatteryShellHeight - mBatteryHeadHeight) / 2;
				}

				bat_rect_b = bat_rect_t + mBatteryHeadHeight;
				textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				mRect.set(bat_rect_l, bat_rect_t, bat_rect_r, bat_rect_b);
				canvas.drawRect(mRect, textPaint);
				// Balances the save() above, undoing the vertical shift.
				canvas.restore();
			}
		}

		/**
		 * Converts every dip constant to rounded pixels once, at construction.
		 */
		private void calcBatteryInfo(Context ctx) {
			mBatteryShellWidth = Util.dipToPixelRounded(ctx, BATTERY_SHELL_WIDTH);
			mBatteryShellHeight = Util.dipToPixelRounded(ctx, BATTERY_SHELL_HEIGHT);
			mBatteryPerWidth = Util.dipToPixelRounded(ctx, BATTERY_PER_WIDTH);
			mBatteryPerHeight = Util.dipToPixelRounded(ctx, BATTERY_PER_HEIGHT);
			mBatteryHeadWidth = Util.dipToPixelRounded(ctx, BATTERY_HEAD_WIDTH);
			mBatteryHeadHeight = Util.dipToPixelRounded(ctx, BATTERY_HEAD_HEIGHT);
			mBatteryPaddingSP = Util.dipToPixelRounded(ctx, BATTERY_PADDING_SP);
			mBatteryMarginLeft = Util.dipToPixelRounded(ctx, BATTERY_MARGIN_LEFT);
		}

		/**
		 * Reserves the widest possible text (" | 100%") in number mode. drawToCanvas uses this to
		 * place the clock left of the battery.
		 */
		public int getBatteryWidth() {
			return mBatteryShowType == SHOWTYPE_NUMBER ? (int) mTextPaint.measureText(" | 100%") : (mBatteryHeadWidth + mBatteryShellWidth + mBatteryMarginLeft);
		}

		public void setBatteryShowType(int t) {
			mBatteryShowType = t;
		}
	}

	public class StringInfoDrawable {
		Rect mRect = new Rect();

		/**
		 * Null text draws nothing. v picks the line box: top (LEFT), centred (CENTER) or bottom
		 * (RIGHT). The baseline then sits fm.bottom above that box's lower edge. Text whose bounds
		 * exceed maxW is cut and ends with "...".
		 */
		public void drawInfo(Canvas canvas, Paint textPaint, int x, int maxW, int height, String text, Paint.Align h, Paint.Align v) {
			if (text != null) {
				float rectTop = 0;
				textPaint.setTextAlign(h);
				textPaint.getTextBounds(text, 0, text.length(), mRect);
				Paint.FontMetricsInt fm = textPaint.getFontMetricsInt();
				float fixH = fm.bottom;
				float lineH = fm.bottom - fm.top;

				if (v == Paint.Align.LEFT) {
					rectTop = 0;
				} else if (v == Paint.Align.CENTER) {
					rectTop = (height - lineH) / 2;
				} else if (v == Paint.Align.RIGHT) {
					rectTop = height - lineH;
				}

				rectTop = rectTop + lineH - fixH;
				float[] widths = new float[text.length()];
				textPaint.getTextWidths(text, widths);
				int textWidth = mRect.width();
				if (textWidth > maxW) {
					int sum = 0;
					int i = 0;
					// Per-character widths are added, each sum truncated to int, until they reach
					// maxW. Example: widths of 10 each and maxW 25 stop at i = 2, keeping one
					// character plus "...".
					for (i = 0; i < widths.length; i++) {
						sum = (int) (sum + widths[i]);
						if (sum >= maxW) {
							break;
						}
					}
					// If the first character alone reaches maxW the text becomes just "...". If
					// the sums never reach maxW, i ends at text.length() and only the last
					// character is replaced.
					if (i - 1 < 0) {
						text = "...";
					} else {
						text = text.substring(0, i - 1) + "...";
					}
				}
				canvas.drawText(text, x, rectTop, textPaint);
			}
		}
	}

	/**
	 * Each ordinal is a bit position in mShowBarFlag: top is bit 0 (value 1), bottom is bit 1
	 * (value 2).
	 */
	enum FLAG_SHOW_INFOBAR {
		FLAG_SHOW_INFOBAR_TOP, FLAG_SHOW_INFOBAR_BOTTOM,
	}

	/**
	 * Counts above this are shown as "99+".
	 */
	public static final int MAX_IDEA_COUNT = 99;
	private static final int BOTTOM_IDEA_MAX_WIDTH = APP.getResources().getDimensionPixelSize(R.dimen.txt_idea_bottom_width);
	/**
	 * Static and shared by all instances. Zero selects a dark badge with light text; any other
	 * value selects a light badge with dark text.
	 */
	public static float mColorLightPercent = 0;
	/** 章节名 */
	protected String mChapName;
	/** 书名 */
	protected String mBookName;
	/** 系统时间 */
	protected Time mTime = new Time();
	protected DecimalFormat mFormater;
	protected BatteryDrawable mBatteryDrawable = new BatteryDrawable();
	protected StringInfoDrawable mStringInfoDrawable = new StringInfoDrawable();
	protected Paint mTextPaint;
	protected Paint mBatteryPaint;
	protected Paint mClearPaint;
	protected Paint mIdeaTextPaint;
	protected Paint mIdeaBgPaint;
	/**
	 * Line height and descent (fm.bottom) of mTextPaint, measured once in the constructor and used
	 * by battery number mode.
	 */
	protected float mTextH;
	protected float mTextFixH;
	protected Rect mTempRect;
	/** 页码按页显示 */
	protected boolean mShowPositionByPage;

	/**
	 * 控制颜色，透明度取原值的80%
	 */
	@Override
	public void setPaintParam(int color, float fsize) {
		// Alpha is scaled to 80% and the RGB bits are kept. Example: 0xFF336699 gives alpha 255 ×
		// 0.8 = 204, so the colour becomes 0xCC336699.
		int a = ((color >> 24) & 0x0ff);
		a = (int) (a * 0.8f);
		int realColor = color & 0x00ffffff;
		realColor |= a << 24;
		mTextPaint.setColor(realColor);
		mBatteryPaint.setColor(realColor);
	}

	public JNIPaintInfobar() {
		mFormater = new DecimalFormat("0.00");
		mClearPaint = new Paint();
		mIdeaTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mIdeaTextPaint.setTextSize(Util.dipToPixel(APP.getAppContext(), 8));
		mIdeaBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mIdeaBgPaint.setTextSize(Util.dipToPixel(APP.getAppContext(), 8));
		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The info text is sized in physical inches (0.07 in); idea paints use 8 dip.
		mTextPaint.setTextSize(Util.inToPixel(APP.getAppContext(), 0.07F));
		mBatteryPaint = new Paint();
		Paint.FontMetricsInt fm = mTextPaint.getFontMetricsInt();
		mTextFixH = fm.bottom;
		mTextH = fm.bottom - fm.top;
		mTempRect = new Rect();
		// Both display flags are read only here, so a later config change reaches an existing
		// instance only through its fields.
		mShowPositionByPage = ConfigMgr.getInstance().getReadConfig().mEnableShowPositionByPage;
		mBatteryDrawable.setBatteryShowType(ConfigMgr.getInstance().getReadConfig().mEnableShowBatteryNumber ? BatteryDrawable.SHOWTYPE_NUMBER : BatteryDrawable.SHOWTYPE_ICON);
	}

	/** 绘制到屏幕 */
	@Override
	public void drawToCanvas(JNIInformation jniInfo, Canvas canvas, JNIInformationbarArea jniInfobarArea, boolean drawBkImage) {
		// Names are stored before the early return below, so they update even when nothing is
		// drawn.
		if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
			mChapName = core.convertStrFanJian(jniInfo.mChapName, 1);
			mBookName = core.convertStrFanJian(jniInfo.mBookName, 1);
		} else {
			mChapName = jniInfo.mChapName;
			mBookName = jniInfo.mBookName;
		}

		// The arithmetic shift and shift back keep just the alpha byte; adding the RGB bits
		// rebuilds the colour. Zero skips the page-colour fill.
		int a = jniInfo.mPageColor >> 24;
		a = a << 24;
		int rgb = jniInfo.mPageColor & 0x00ffffff;
		int realPageColor = rgb + a;

		// Page index -3, or no canvas, draws nothing.
		if (jniInfo.mPageIndex == -3 || canvas == null) {
			return;
		}

		if ((jniInfobarArea.mShowBarFlag & (1 << FLAG_SHOW_INFOBAR.FLAG_SHOW_INFOBAR_TOP.ordinal())) > 0) {
			if (drawBkImage) {
				mTempRect.set(jniInfobarArea.mLeft, jniInfobarArea.mTop, jniInfobarArea.mRight, jniInfobarArea.mTop + jniInfobarArea.mBarHeightT);
				// CLEAR makes the bar rect fully transparent before the page colour is painted.
				// The xfermode is reset right after so later text draws normally.
				mTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawRect(mTempRect, mTextPaint);
				mTextPaint.setXfermode(null);
				if (realPageColor != 0) {
					mClearPaint.setColor(realPageColor);
					canvas.drawRect(mTempRect, mClearPaint);
				}
			}

			String topBarText = mChapName;
			canvas.save();
			// Shifts the origin to the bar top, so drawInfo and the badge use y from 0 to the bar
			// height.
			canvas.translate(0, jniInfobarArea.mTop);
			int chapNameLeft = 0;
			if (DisplayUtil.useSafeArea) {
				chapNameLeft = Math.max(DisplayUtil.safeAreaInset, jniInfobarArea.mLeft);
			} else {
				chapNameLeft = jniInfobarArea.mLeft;
			}
			// 章节名的最大宽度
			boolean cutDividingLine = DisplayUtil.useSafeArea && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar && (APP.isScreenPortrait || (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom));
			int endOfty = cutDividingLine ? (jniInfobarArea.mWidth - DisplayUtil.getSafeAreaWidth()) / 2 - chapNameLeft : (jniInfobarArea.mWidth * 2 / 5);
			// The vertical Align.RIGHT bottom-aligns the name inside the top bar.
			mStringInfoDrawable.drawInfo(canvas, mTextPaint, chapNameLeft, endOfty, jniInfobarArea.mBarHeightT, topBarText, Paint.Align.LEFT, Paint.Align.RIGHT);
			canvas.restore();
		}
		if ((jniInfobarArea.mShowBarFlag & (1 << FLAG_SHOW_INFOBAR.FLAG_SHOW_INFOBAR_BOTTOM.ordinal())) > 0) {
			if (drawBkImage) {
				mTempRect.set(jniInfobarArea.mLeft, jniInfobarArea.mBottom, jniInfobarArea.mRight, jniInfobarArea.mBottom + jniInfobarArea.mBarHeightB);
				mTextPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawRect(mTempRect, mTextPaint);
				mTextPaint.setXfermode(null);
				if (realPageColor != 0) {
					mClearPaint.setColor(realPageColor);
					canvas.drawRect(mTempRect, mClearPaint);
				}
			}
			canvas.save();
			canvas.translate(0, jniInfobarArea.mBottom);
			String bottomLeft = "";
			if (mShowPositionByPage) {
				// -1 means layout is still running and shows the paging string; -2 is a blank page
				// with no text.
				if (jniInfo.mPageIndex == -1) {
					// 排版中
					bottomLeft = APP.getString(R.string.paging);
				} else if (jniInfo.mPageIndex == -2) {
					// 空白页
					bottomLeft = "";
				} else {
					// 按页显示进度
					bottomLeft = jniInfo.mPageIndex + "/" + jniInfo.mPageCount;
				}
			} else {
				// 按百分比显示
				double per = Math.floor(jniInfo.mReadPercent * 10000);
				bottomLeft = mFormater.format(per / 100) + "%";
			}

			int textLeft = jniInfobarArea.mLeft;
			if (DisplayUtil.useSafeArea) {
				textLeft = Math.max(DisplayUtil.safeAreaInset, jniInfobarArea.mLeft);
			}
			mStringInfoDrawable.drawInfo(canvas, mTextPaint, textLeft, (jniInfobarArea.mWidth / 4), jniInfobarArea.mBarHeightB, bottomLeft, Paint.Align.LEFT, Paint.Align.LEFT);
			// The right-aligned clock ends where the battery's reserved width begins. With a safe
			// area it moves further left by safeAreaInset.
			int imeLeft = jniInfobarArea.mRight - mBatteryDrawable.getBatteryWidth();
			if (DisplayUtil.useSafeArea) {
				imeLeft = Math.min(jniInfobarArea.mRight - mBatteryDrawable.getBatteryWidth() - DisplayUtil.safeAreaInset, jniInfobarArea.mRight - mBatteryDrawable.getBatteryWidth());
			}
			mStringInfoDrawable.drawInfo(canvas, mTextPaint, imeLeft, (jniInfobarArea.mWidth / 4), jniInfobarArea.mBarHeightB, getTimeStringNow(), Paint.Align.RIGHT, Paint.Align.LEFT);
			int batteryLeft = jniInfobarArea.mRight;
			if (DisplayUtil.useSafeArea) {
				batteryLeft = Math.min(jniInfobarArea.mRight - DisplayUtil.safeAreaInset, jniInfobarArea.mRight);
			}
			// h RIGHT makes BatteryDrawable compute its left edge back from batteryLeft.
			mBatteryDrawable.drawBattery(canvas, mBatteryPaint, batteryLeft, jniInfobarArea.mBarHeightB, jniInfo.mPowerPercent, Paint.Align.RIGHT, Paint.Align.LEFT);
			// 底栏显示想法数目
			int ideaCount = 0;
			try {
				// A null count counts as "0". Text that does not parse leaves 0, which hides the
				// badge.
				ideaCount = Integer.parseInt(jniInfo.mIdeaCount == null ? "0" : jniInfo.mIdeaCount);
			} catch (Exception e) {
			}

			if (ideaCount > 0) {
				// Centres a badge BOTTOM_IDEA_MAX_WIDTH wide between the bar's left and right
				// edges. The sum is halved in integer arithmetic before conversion to float.
				float left = (jniInfobarArea.mLeft + jniInfobarArea.mRight - BOTTOM_IDEA_MAX_WIDTH) / 2;
				float right = left + BOTTOM_IDEA_MAX_WIDTH;
				mIdeaBgPaint.setColor(mColorLightPercent == 0 ? getPercentColor(0xff000000, 0.2F) : getPercentColor(0xffffffff, 0.2F));
				mIdeaTextPaint.setColor(mColorLightPercent == 0 ? getPercentColor(0xffffffff, 0.6F) : getPercentColor(0xff000000, 0.4F));
				Paint.FontMetricsInt fm = mIdeaBgPaint.getFontMetricsInt();
				float lineH = fm.bottom - fm.top;
				// The badge is 1.2 times the idea text line height, capped at the bar height, then
				// one dip shorter. A corner radius of half that height rounds its ends fully.
				lineH = Math.min(jniInfobarArea.mBarHeightB, lineH * 1.2f) - UNIT;
				RectF rectF = new RectF(left, 0, right, lineH);
				canvas.drawRoundRect(rectF, lineH / 2, lineH / 2, mIdeaBgPaint);
				String count;
				if (ideaCount > MAX_IDEA_COUNT) {
					count = "99+";
				} else {
					count = String.valueOf(ideaCount);
				}
				// The text is centred on the same midpoint and given the same height reduced by
				// UNIT, so it sits inside the badge.
				mStringInfoDrawable.drawInfo(canvas, mIdeaTextPaint, (jniInfobarArea.mLeft + jniInfobarArea.mRight) / 2, BOTTOM_IDEA_MAX_WIDTH, jniInfobarArea.mBarHeightB - UNIT, String.format(APP.getString(R.string.txt_bottom_idea_count), count),
						Paint.Align.CENTER, Paint.Align.LEFT);
			}
			canvas.restore();
		}
	}

	private int getPercentColor(int color, float fraction) {
		// Keeps RGB and scales only alpha: 0xff000000 with 0.2 gives alpha 51.
		return Color.argb((int) (Color.alpha(color) * fraction), Color.red(color), Color.green(color), Color.blue(color));
	}

	/** 系统时间 */
	private String getTimeStringNow() {
		// Reuses the single Time field. The format gives 24-hour "HH:MM", e.g. "09:05".
		mTime.setToNow();
		return mTime.format("%H:%M");
	}
}
