/*
 * Extends ListView so that, in sort mode 2, a pinned header showing the title of the first visible
 * item is drawn over the top of the list and pushed up as the next label row scrolls into its
 * place. A gesture detector installed by setListenerLabelCall records each touch's coordinates for
 * getDownX and getRawY and passes a single tap inside the header's height to labelListener. The
 * adapter must be a FileListAdapter, whose TitleViewHolder tags mark label rows.
 */
package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import app.bookshelf.OnFinishListener;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

public class FileLocalListView extends ListView
{
	public OnFinishListener labelListener;
	private TextView labelText;
	private View labelView;
	/**
	 * -1 until a label row has been drawn, then the measured height of the first visible label
	 * row, used both to size the header and as the tap zone in onSingleTapUp.
	 */
	private int labelHeight = -1;

	private FileItem currentLabel;
	private FileListAdapter fileAdapter;
	/**
	 * Header bounds worked out again on each draw; labelOffset is zero or negative and shifts the
	 * header upward.
	 */
	private int labelTop, labelLeft, labelRight, labelBottom, labelOffset, firstChildTop;
	private LayoutInflater inflater = null;
	private int sortType;

	public FileLocalListView(Context context)
	{
		super(context);
		initLabelView(context);
	}

	public FileLocalListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initLabelView(context);
	}

	public FileLocalListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initLabelView(context);
	}

	@SuppressLint("InflateParams")
	private void initLabelView(Context context)
	{
		inflater = (LayoutInflater)context.getSystemService("layout_inflater");
		// The header is inflated once and never attached to the list; dispatchDraw measures, lays
		// out and draws it by hand.
		labelView = inflater.inflate(R.layout.file_browser_label_listview_layout, null);
		labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
	}

	private int downX ;
	private int downY ;
	private int rawY;
	public int getDownX(){
		return downX;
	}
	public int getRawY(){
		return rawY;
	}
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// Children are drawn first so the header paints over them.
		super.dispatchDraw(canvas);
		if (sortType == 2 && getChildCount() > 0)
		{
			try
			{
				View mTempView = null;
				// Any other adapter type makes this cast throw, which the catch below absorbs, so
				// no header is drawn.
				fileAdapter = (FileListAdapter) getAdapter();
				int postion = this.getFirstVisiblePosition();
				currentLabel = fileAdapter.getItemAt(postion);
				int count = getChildCount();
				// Finds the first visible label row; its top decides how far the header is pushed
				// up.
				for (int i = 0; i < count; i++)
				{
					View child = getChildAt(i);
					if (child.getTag() instanceof FileListAdapter.TitleViewHolder)
					{
						mTempView = child;
						labelHeight = child.getMeasuredHeight();
						break;
					}
				}
				labelLeft = getLeft() + getLeftPaddingOffset();
				labelTop = getTop() + getTopPaddingOffset();
				labelRight = getRight() - getRightPaddingOffset();
				labelBottom = labelTop + labelHeight;
				labelOffset = 0;
				firstChildTop = 0;
				if (mTempView != null) {
					firstChildTop = mTempView.getTop();
				}
				// When a label row sits partly under the header, the header moves up by the
				// overlap: with labelHeight 60 and that row's top at 20, labelOffset is -40.
				if (firstChildTop > 0 && firstChildTop < labelHeight) {
					labelOffset = firstChildTop - labelHeight;
				}
				if (currentLabel != null) {
					labelText.setText(currentLabel.mTitle);
				}
				// At position 0 the header is skipped when the first visible label row sits below
				// the top edge.
				if (postion == 0 && firstChildTop > 0) {
					return;
				}
				labelView.measure(labelRight - labelLeft, labelHeight);
				labelView.layout(labelLeft, labelTop, labelRight, labelBottom);
				// save and restore keep the translation from affecting anything drawn later.
				canvas.save();
				canvas.translate(0, labelOffset);
				labelView.draw(canvas);
				canvas.restore();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private LabelGestureDetector gestureDetector;
	/**
	 * Header taps and the recorded touch coordinates only work after this call, since it installs
	 * the detector; it replaces any earlier OnTouchListener.
	 */
	public void setListenerLabelCall(OnFinishListener listLabelCall)
	{
		labelListener = listLabelCall;
		gestureDetector = new LabelGestureDetector(new TapGestureListener());
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning the detector's result means a header tap that onSingleTapUp handles
				// consumes the up event instead of passing it to the ListView.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		return super.dispatchTouchEvent(ev);
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		return super.onInterceptTouchEvent(ev);
	}

	class LabelGestureDetector extends GestureDetector
	{
		public LabelGestureDetector(OnGestureListener listener)
		{
			super(listener);
		}

		@Override
        public boolean onTouchEvent(MotionEvent ev)
		{
			// Coordinates are stored for every event, not only the down, so getDownX and getRawY
			// report the latest event.
			downX = (int)ev.getX();
			downY = (int)ev.getY();
			rawY = (int)ev.getRawY();
			LOG.I("onTouchEvent", "onTouchEvent mDownY:" + downY + " mRawY:" + rawY);
			return super.onTouchEvent(ev);
		}

	}

	class TapGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			boolean isToastLabel = false;
			Adapter adapter = getAdapter();
			// A tap is a header tap when its y lies above labelHeight in mode 2 with a non-empty
			// adapter; while labelHeight is still -1 no tap inside the view qualifies.
			if (e.getY() < labelHeight && labelListener != null && adapter != null
					&& adapter.getCount() > 0 && sortType == 2) {
				labelListener.onFinished();
				isToastLabel = true;
			} else {
				isToastLabel = super.onSingleTapUp(e);
			}
			return isToastLabel;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) 
		{
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	/**
	 * A value of 2 turns on both the pinned header and header taps; any other value turns both
	 * off.
	 */
	public void setSortType(int sortType){
		this.sortType = sortType;
	}
	
	public int getSortType(){
		return sortType;
	}
}
