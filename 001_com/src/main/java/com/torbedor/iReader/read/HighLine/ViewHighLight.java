/*
 * Handles touches for text selection over a reading page. ACTION_DOWN tests whether a selection
 * handle was grabbed, ACTION_MOVE extends the selection through pageCore and moves a magnifier
 * lens, and ACTION_UP settles the result and reports it to the supplied handler. Holding the
 * finger in a previous- or next-page area runs a 10 ms loop that turns the page after
 * INTERVAL_TURN ms. highlightFlag is shared by hit testing, range extension and page turning, and
 * setPoints must supply the endpoints before any handle can be grabbed.
 */
package com.torbedor.iReader.read.HighLine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.HighLighter;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Core.Class.TwoPointF;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class ViewHighLight extends View
{
	private int magnifierWidth;
	private int magnifierHeight;
	private int viewWidth;
	private int viewHeight;
	private int dragSlop;
	/**
	 * Band of y values in which the lens follows the finger vertically; it is derived from the
	 * handle icon height.
	 */
	private int maxY;
	private int minY;
	private Paint paint;
	private RectF prevPageArea;
	private RectF nextPageArea;
	private RectF topHandArea;
	private RectF bottomHandArea;
	private Point touchPoint;
	private Rect handRect;
	private HighLighter highLighter;
	private core pageCore;
	private Handler handler;

	private boolean multiPointer;
	private boolean highlighting;
	private boolean turningPage;
	private boolean turnForward;
	private boolean turnLocked;
	private boolean turnStopped;
	private boolean showTurnArea;
	private boolean handShown;
	private boolean dragged;

	private VelocityTracker velocityTracker;
	private float maxFlingVelocity;
	private float minFlingVelocity;

	/**
	 * Milliseconds the finger must stay in a turn area before the page turns; the lens progress
	 * fill reaches full width at this time.
	 */
	private final int INTERVAL_TURN = 1500;
	private long turnStartTime;
	private TouchMode touchMode;
	private TwoPointF points;
	private PointF handPoint;

	/**
	 * Bit 1 lets the handle at points.mPoint1 be grabbed and bit 2 the one at mPoint2. A forward
	 * turn narrows the value to 2 and a backward turn to 1.
	 */
	private int highlightFlag;
	private int sysBarHeight;
	private boolean dictInstalled;
	private Bitmap magnifier;
	private Bitmap copyIconUp;
	private Bitmap copyIconDown;

	/**
	 * line is set only by initialize and is replaced by the first ACTION_DOWN's hit test, which
	 * yields out or one of the hand modes.
	 */
	enum TouchMode
	{
		out,
		line,
		hand_top,
		hand_bottom
	};

	public ViewHighLight(Context context, Handler handler,
			HighLighter highlighter, core core, boolean isBottomLol,
			int readViewWidth, int readViewHeight)
	{
		super(context);

		pageCore = core;
		this.handler = handler;
		highLighter = highlighter;

		// Must come before maxY and minY, which depend on the handle icon size it loads.
		initialize(context);
		viewWidth = readViewWidth;
		viewHeight = readViewHeight;
		
		maxY = viewHeight - handRect.height();
		minY = handRect.height();
		
		sysBarHeight = (ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar ? IMenu.MENU_HEAD_HEI : 0);
	}

	public ViewHighLight(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize(context);
	}

	public ViewHighLight(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initialize(context);
	}

	public boolean isHighlighting()
	{
		return highlighting;
	}

	private void initialize(Context context)
	{
		touchMode = TouchMode.line;
		touchPoint = new Point();
		handPoint = new PointF();

		magnifier = VolleyLoader.getInstance().get(getContext(),
				R.drawable.magnifier_plus);
		
		copyIconUp = VolleyLoader.getInstance().get(getContext(),
				R.drawable.copy_icon_up);
		copyIconDown = VolleyLoader.getInstance().get(getContext(),
				R.drawable.copy_icon_down);
		handRect = new Rect(0, 0, copyIconUp.getWidth(),
				copyIconUp.getHeight());
		topHandArea = new RectF();
		bottomHandArea = new RectF();
		magnifierWidth = Util.dipToPixel(context, 120);
		dragSlop = Util.dipToPixel(context, 10);

		// Twice the icon height minus half of it, so a 100 px icon gives 200 - 50 = 150 px.
		magnifierHeight = (magnifier.getHeight() << 1)
				- (magnifier.getHeight() >> 1);

		highlighting = true;

		touchPoint.x = (int) highLighter.getTouchPointF().x;
		touchPoint.y = (int) highLighter.getTouchPointF().y;

		nextPageArea = highLighter.getTurnPageAreaNext();
		prevPageArea = highLighter.getTurnPageAreaPrev();

		highlightFlag = 3;
		LOG.E("LOG", "AreaNext:" + nextPageArea + ",AreaPrev:" + prevPageArea);
		Util.closeHardwareAccelerated(this);
		paint = new Paint();
		paint.setColor(0x2200FF00);

		ViewConfiguration vc = ViewConfiguration.get(context);
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();
		// Chooses between a point selection (either plugin installed) and a section selection on a
		// tap, and lets line drags extend before the slop when neither plugin is installed.
		dictInstalled = PluginFactory.createPlugin("plugin_dict2").isInstall(
				0.0, false)
				|| PluginFactory.createPlugin("plugin_dict").isInstall(0.0,
						false) ? true : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();

		if (velocityTracker == null)
		{
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);

		// Masking drops the pointer-index bits. Only down, up and move are handled; every event
		// still reaches super.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int pointerCount = event.getPointerCount();
		int index = event.getActionIndex();
		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		{
			handler.sendEmptyMessage(2003);
			touchMode = hitTestTouchMode(x, y);
			break;
		}
		case MotionEvent.ACTION_UP:
		{
			LOG.E("LOG", "ACTION_UP:" + index);
			// Zeroing touchPoint hides the lens, since drawMagnifier returns when either
			// coordinate is 0. finishSelection runs before invalidate so the redraw sees the
			// settled mode.
			touchPoint.x = 0;
			touchPoint.y = 0;
			highlighting = false;
			finishSelection();
			invalidate();
			
			if (pointerCount <= 1)
			{
				multiPointer = false;
				LOG.E("LOG", "not multiPointer");
			}
			
			showTurnArea = false;
			turningPage = false;
			break;
		}
		
		case MotionEvent.ACTION_MOVE:
		{
			touchPoint.x = x;
			
			// Outside the band the lens keeps its last y. With a 40 px icon and y 300, hand_top
			// gives 320 and the other modes give 280.
			if (y < maxY && y > minY)
			{
				touchPoint.y = TouchMode.hand_top == touchMode ? (handRect.bottom >> 1) + y
						: y - (handRect.bottom >> 1);
			}
			updateSelection(x, y, touchMode);
			
			invalidate();
			break;
		}
		}
		super.onTouchEvent(event);
		return true;
	}

	/**
	 * Both handle modes extend from the fixed opposite endpoint in handPoint to the finger, using
	 * rect selection in rect mode. The finger is then tested against the turn areas whatever the
	 * mode.
	 */
	private void updateSelection(int x, int y, TouchMode mode)
	{
		TwoPointF tp = new TwoPointF();
		HighLighter.SelectMode selectMode = highLighter.getSelectMode();
		switch (mode)
		{
		case hand_bottom:
		{
			showTurnArea = true;
			tp.mPoint1 = handPoint;
			tp.mPoint2 = new PointF(x, y);
			highlightRange(tp, selectMode == HighLighter.SelectMode.rect);
			break;
		}

		case hand_top:
		{
			showTurnArea = true;
			tp.mPoint1 = handPoint;
			tp.mPoint2 = new PointF(x, y);
			highlightRange(tp, selectMode == HighLighter.SelectMode.rect);
			break;
		}

		case line:
		{
			// 划线进入左右划范围创建双手柄选择,如果两点之间距离小于dragSlop,不算拖动
			if (points != null)
			{
				tp.mPoint1 = highLighter.getTouchPointF();
				tp.mPoint2 = new PointF(x, y);
				if (!dragged && tp.getDistance() > dragSlop + sysBarHeight)
				{
					dragged = true;
					showTurnArea = true;
					highlightRange(tp, false);
				}
				else if (dictInstalled == false || dragged)
				{
					showTurnArea = true;
					highlightRange(tp, false);
				}
			}
			break;
		}
		}

		checkTurnArea(x, y);
	}

	/**
	 * A release in out mode sends message 2001 with the select mode's ordinal. Otherwise, a tap
	 * without a drag in line mode switches to rect, selects at the first touch and sends 2000. A
	 * rect release sends 2000, and a first line drag only logs an event. Handles are drawn from
	 * then on, and clearing the turn flags lets a pending turn loop end.
	 */
	private void finishSelection()
	{
		if (highLighter != null)
		{
			HighLighter.SelectMode mode = highLighter.getSelectMode();
			
			if (touchMode == TouchMode.out)
			{
				Message msg = handler.obtainMessage();
				msg.what = 2001;
				msg.arg1 = mode.ordinal();
				handler.sendMessage(msg);
			}
			else
			{
				if (!dragged && mode == HighLighter.SelectMode.line)
				{
					PointF pt = highLighter.getTouchPointF();
					highLighter.setSelectMode(HighLighter.SelectMode.rect);
					selectAt(pt.x, pt.y);
					sendSelectionMessage();
				}
				else if (mode == HighLighter.SelectMode.rect)
				{
					sendSelectionMessage();
					BEvent.event("ps_adjust_line");
				}
				else if (mode == HighLighter.SelectMode.line && !handShown)
				{
					BEvent.event("ps_slide");
				}
				handShown = true;
			}

			turningPage = false;
			turnStopped = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		HighLighter.SelectMode mode = highLighter.getSelectMode();
		super.onDraw(canvas);
		// Line and rect draw the same layers, in this order so the lens and turn areas cover the
		// page and the handles.
		switch (mode)
		{
		case line:
			drawContent(canvas);
			drawHand(canvas);
			drawMagnifier(canvas);
			drawTurnArea(canvas);
			break;

		case rect:
			drawContent(canvas);
			drawHand(canvas);
			drawMagnifier(canvas);
			drawTurnArea(canvas);
			break;

		default:
			break;
		}
	}

	private void drawContent(Canvas canvas)
	{
		highLighter.drawPicture(canvas);
	}

	private void drawHand(Canvas canvas)
	{
		if (handShown)
		{
			highLighter.drawHand(canvas);
		}
	}

	private void drawMagnifier(Canvas canvas)
	{
		if (touchPoint.x == 0 || touchPoint.y == 0 || touchMode == TouchMode.out)
		{
			return;
		}

		// By default the lens sits above the finger and shows the page strip ending one handle
		// height below the touch. For touch y 500, lens height 150 and handle 40, the box spans
		// 200 to 350 and shows page y 390 to 540.
		int x = touchPoint.x - (magnifierWidth >> 1);
		int y = touchPoint.y - (magnifierHeight << 1);
		int tx = 0;
		int ty = -(magnifierHeight + handRect.bottom);

		// Near the top, the box moves below the finger instead. A touch at y 100 gives a box from
		// 140 to 290 showing page y -10 to 140.
		if (y < 0)
		{
			x = touchPoint.x - (magnifierWidth >> 1);
			y = touchPoint.y + handRect.bottom;
			tx = 0;
			ty = magnifierHeight;
		}

		if (x < 0)
		{
			x = 0;
		}
		else if (x + magnifierWidth > viewWidth)
		{
			x = viewWidth - magnifierWidth;
		}

		canvas.save();
		Rect r = new Rect(x, y, x + magnifierWidth, y + magnifierHeight);
		canvas.clipRect(r);
		canvas.translate(tx, ty);
		drawPage(canvas);
		canvas.restore();

		canvas.save();
		// The frame reuses the clamped x and the box's y, and its nine-patch is stretched over the
		// whole box.
		x = touchPoint.x - (magnifierWidth >> 1);

		if (x + magnifierWidth > viewWidth)
		{
			x = viewWidth - magnifierWidth;
		}
		else if (x < 0)
		{
			x = 0;
		}

		canvas.translate(x, y);
		Rect rectdst = new Rect(0, 0, magnifierWidth, magnifierHeight);

		NinePatch patch = new NinePatch(magnifier, magnifier.getNinePatchChunk(),
				null);
		patch.draw(canvas, rectdst);

		if (!turnLocked && turningPage)
		{
			// The fill grows with the time spent in the turn area, capped at full width; 750 ms of
			// 1500 fills half.
			float percent = (System.currentTimeMillis() - turnStartTime)
					/ (float) INTERVAL_TURN;
			percent = percent > 1.0f ? 1.0f : percent;
			RectF rf = new RectF(0, 0, magnifierWidth * percent,
					magnifierHeight);
			canvas.drawRoundRect(rf, 3.0f, 3.0f, paint);
		}

		canvas.restore();
	}

	private void drawTurnArea(Canvas canvas)
	{
		if (showTurnArea)
		{
			highLighter.drawTurnPageArea(canvas);
		}
	}

	public void setPoints(TwoPointF tp, int flag)
	{
		// Keeps the given PointF objects rather than copies. Hit tests and selection reports read
		// them until the next call.
		points = new TwoPointF();
		PointF p1 = tp.mPoint1;
		PointF p2 = tp.mPoint2;

		points.mPoint1 = p1;
		points.mPoint2 = p2;
		highlightFlag = flag;
		LOG.E("LOG", "showFlag:" + flag);
		invalidate();
	}

	private void drawPage(Canvas canvas)
	{
		Bitmap bg = pageCore.getBgBitmap();
		Bitmap ft = pageCore.getFontBitmap();
		// Draws the background, then the text bitmap, then the highlight picture; a null or
		// recycled bitmap is skipped.
		if (bg != null && !bg.isRecycled())
		{
			canvas.drawBitmap(bg, 0, 0, null);
		}
		if (ft != null && !ft.isRecycled())
		{
			canvas.drawBitmap(ft, 0, 0, null);
		}
		highLighter.getPicture().draw(canvas);
	}

	private TouchMode hitTestTouchMode(int x, int y)
	{
		TouchMode mode = TouchMode.out;
		if (points == null)
		{
			mode = TouchMode.out;
		}
		else
		{
			// Each grab box extends the icon's width and height on every side of its endpoint, so
			// it is twice the icon size in each direction.
			topHandArea.left = points.mPoint1.x - handRect.right;
			topHandArea.right = points.mPoint1.x + handRect.right;
			topHandArea.top = points.mPoint1.y - handRect.bottom;
			topHandArea.bottom = points.mPoint1.y + handRect.bottom;
			
			bottomHandArea.left = points.mPoint2.x - handRect.right;
			bottomHandArea.right = points.mPoint2.x + handRect.right;
			bottomHandArea.top = points.mPoint2.y - handRect.bottom;
			bottomHandArea.bottom = points.mPoint2.y + handRect.bottom;
			
			boolean inTop = false;
			boolean inBottom = false;

			if (topHandArea.contains(x, y)
					&& (highlightFlag & 1) == 1)
			{
				inTop = true;
			}
			if (bottomHandArea.contains(x, y)
					&& (highlightFlag & 2) == 2)
			{
				inBottom = true;
			}

			// When both boxes contain the finger, the nearer endpoint is the one dragged and
			// handPoint anchors the other. Grabbing mPoint1 gives hand_top and grabbing mPoint2
			// gives hand_bottom.
			if (inTop && inBottom)
			{
				float d1 = TwoPointF.getDistanceOf(x, y, points.mPoint1.x,
						points.mPoint1.y);
				float d2 = TwoPointF.getDistanceOf(x, y, points.mPoint2.x,
						points.mPoint2.y);

				if (d1 > d2)
				{
					handPoint.set(points.mPoint1.x, points.mPoint1.y);
					mode = TouchMode.hand_bottom;
				}
				else
				{
					handPoint.set(points.mPoint2.x, points.mPoint2.y);
					mode = TouchMode.hand_top;
				}
			}
			else if (inTop && !inBottom)
			{
				handPoint.set(points.mPoint2.x, points.mPoint2.y);
				mode = TouchMode.hand_top;
			}
			else if (!inTop && inBottom)
			{
				handPoint.set(points.mPoint1.x, points.mPoint1.y);
				mode = TouchMode.hand_bottom;
			}
			else
			{
				mode = TouchMode.out;
			}
		}
		return mode;
	}

	private void selectAt(float x, float y)
	{
		if (dictInstalled == false)
		{
			selectSection(x, y);
		}
		else
		{
			selectPoint(x, y);
		}
	}

	private boolean highlightRange(TwoPointF tp, boolean many)
	{
		cancelMessages();

		boolean canContinue = false;
		// With one handle grabbable, only the finger point goes to highlightTo; with both, both
		// points go to highlightRect. Any other flag selects nothing and returns false.
		if (highlightFlag == 1
				|| highlightFlag == 2)
		{
			canContinue = pageCore.highlightTo(
					tp.mPoint2.x, tp.mPoint2.y, many);
		}
		else if (highlightFlag == 3)
		{
			canContinue = pageCore.highlightRect(
					tp.mPoint1.x, tp.mPoint1.y, tp.mPoint2.x,
					tp.mPoint2.y, many);
		}
		return canContinue;
	}

	private boolean selectSection(float x, float y)
	{
		cancelMessages();
		return pageCore.highlightSect(x, y);
	}

	private boolean selectPoint(float x, float y)
	{
		cancelMessages();
		return pageCore.highlightPoint(x, y);
	}

	private boolean turnHighlightPage(boolean forward, float x, float y)
	{
		cancelMessages();

		boolean canContinue = true;
		HighLighter.SelectMode mode = highLighter.getSelectMode();

		// A turn is refused at the chapter edge, or when the previous turn went the same way
		// because the flag is already 2 or 1; a refusal shows a toast. canContinue stays true even
		// when the core's page call returns false and the selection is not extended.
		if (forward)
		{
			boolean atChapterEnd = pageCore.hasNextPageThisChap() == false;
			boolean alreadyTurned = highlightFlag == 2;

			if (atChapterEnd || alreadyTurned)
			{
				canContinue = false;
			}
			else
			{
				highlightFlag = 2;
				if (pageCore.onHighlightNextPage())
				{
					pageCore.highlightTo(x, y, mode == HighLighter.SelectMode.rect);
				}
			}
		}
		else
		{
			boolean atChapterStart = pageCore.hasPrevPageThisChap() == false;
			boolean alreadyTurned = highlightFlag == 1;

			if (atChapterStart || alreadyTurned)
			{
				canContinue = false;
			}
			else
			{
				highlightFlag = 1;
				if (pageCore.onHighlightPrevPage())
				{
					pageCore.highlightTo(x, y, mode == HighLighter.SelectMode.rect);
				}
			}
		}

		if (canContinue == false)
		{
			APP.showToast("选择内容达到限制");
		}

		return canContinue;
	}

	private void checkTurnArea(float x, float y)
	{
		// The previous-page area is tested first. Entering an area with no turn pending records
		// the start time and starts the loop. Leaving both areas clears the flags, so the loop
		// stops at its next tick.
		if (prevPageArea != null && prevPageArea.contains(x, y) && !turnLocked)
		{
			if (!turningPage)
			{
				turnStartTime = System.currentTimeMillis();
				scheduleTurn(x, y);
			}
			turningPage = true;
			turnForward = false;
		}
		else if (nextPageArea != null && nextPageArea.contains(x, y)
				&& !turnLocked)
		{
			if (!turningPage)
			{
				turnStartTime = System.currentTimeMillis();
				scheduleTurn(x, y);
			}
			turningPage = true;
			turnForward = true;
		}
		else
		{
			turningPage = false;
			turnStopped = false;
		}
	}

	/**
	 * Redraws every 10 ms and turns the page once the wait passes INTERVAL_TURN, using the x and y
	 * from the loop's start. Success clears turningPage, so the next move in the area starts a new
	 * wait. Failure sets turnStopped, and no further turn is tried until the finger leaves the
	 * area.
	 */
	private void scheduleTurn(final float x, final float y)
	{
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				invalidate();
				if (turningPage)
				{
					if ((System.currentTimeMillis()-turnStartTime) > INTERVAL_TURN)
					{
						if (turnHighlightPage(turnForward, x, y))
						{
							turningPage = false;
							turnStartTime = System.currentTimeMillis();
						}
						else
						{
							turnStopped = true;
						}
					}
				}
				if (turningPage && !turnStopped)
				{
					scheduleTurn(x, y);
				}
			}
		}, 10);
	}

	private void sendSelectionMessage()
	{
		Message msg = handler.obtainMessage();
		msg.what = 2000;
		// Uses the endpoints from setPoints when present, otherwise highLighter's own pair.
		if (points != null)
		{
			msg.obj = points;
		}
		else if (highLighter != null)
		{
			msg.obj = highLighter.getTwoPointF();
		}
		handler.sendMessage(msg);
	}

	private void cancelMessages()
	{
		// Runs before every highlight and turn call and drops pending 7007 messages from the
		// handler.
		if (handler != null)
		{
			handler.removeMessages(7007);
		}
	}
}
