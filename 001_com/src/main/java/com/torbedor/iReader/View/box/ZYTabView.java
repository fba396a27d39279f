/*
 * A tab bar that creates one TextView per string resource in buildTab and gives each tab an equal
 * slot in onLayout. setIndexSelected recolours the tab text. dispatchDraw draws an optional bottom
 * divider and a rounded indicator under selectedTab, shifted toward the next tab by selectOffset,
 * both of which updateSelectDive supplies. Call buildTab before setOnTabClickedListener,
 * setIndexSelected or layout, because those work on the tabViews array it creates.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.slidingBar.TabIndicationInterpolator;

/**
 * 自定义 Tab 栏
 */
public class ZYTabView extends FrameLayout
{

	/**
	 * Index used for text colour. The indicator uses the separate selectedTab field, so the two
	 * can differ.
	 */
	private int selectedIndex = 0; // 默认的选中的 Tab 位置
	private int tabCount = 0; // 计算 Tab 的个数
	private float tabTextSize = 15; // 设置 Tab 文字大小
	/**
	 * Both colours are read from APP resources when the view is constructed.
	 */
	private int unselectedColor = APP.getResources().getColor(R.color.color_common_text_primary);//未选中颜色
	private int selectedColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));//选中颜色
	private TextView[] tabViews;
	private int divColor = 0; // 默认不显示横向的分割线
	private int divLenght = 1; // 横向分割线的厚度
	private Paint divPaint;
	private OnHeadTabClickedListener listener;
	/**
	 * Indicator width in pixels. It is centred on a tab, so it may be wider or narrower than the
	 * tab itself.
	 */
	private int selectDivWidth = APP.getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_line_width);// 选择线的宽度
	private int divThickness = Util.dipToPixel(APP.getAppContext(), 2);//选择线的厚度
	private Paint selectPaint;
	private float selectOffset = 0f;
	private TabIndicationInterpolator indicatorInterpolator = TabIndicationInterpolator.fromType(TabIndicationInterpolator.TYPE_SMART);
	private int selectedTab = 0;//选择的位置
	private RectF selectRect = new RectF();

	public ZYTabView(Context context)
	{
		super(context);
		initPaint(context);
	}

	public ZYTabView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaint(context);
	}

	public ZYTabView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaint(context);
	}

	private void initPaint(Context context)
	{
		// The indicator paint takes selectedColor only here, so setSelectedTabColor does not
		// change it later. setSelectPaintColor does.
		selectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		selectPaint.setColor(selectedColor);
	}

	/**
	 * 给外部调用更新选择框位置
	 */
	public void updateSelectDive(int selcIdx, float selectMovef)
	{
		// selcIdx is the tab the indicator starts from, and selectMovef is the fraction of the way
		// toward the next tab. The redraw is posted for the next animation frame.
		selectedTab = selcIdx;
		selectOffset = selectMovef;
		ViewCompat.postInvalidateOnAnimation(this);
	}

	public void buildTab(int[] showTextResourceId)
	{
		// A null or empty array leaves the view unchanged.
		if (showTextResourceId == null || showTextResourceId.length == 0)
			return;
		tabCount = showTextResourceId.length;
		tabViews = new TextView[tabCount];
		Context context = getContext();
		for (int i = 0; i < tabCount; i++)
		{
			tabViews[i] = new TextView(context);
			tabViews[i].setText(showTextResourceId[i]);
			tabViews[i].setTextSize(tabTextSize);
			// Only the tab at selectedIndex starts with the selected colour. The colours and text
			// size used are whatever they were when buildTab ran.
			if (selectedIndex == i)
				tabViews[i].setTextColor(selectedColor);
			else
				tabViews[i].setTextColor(unselectedColor);
			tabViews[i].setMaxEms(6);
			tabViews[i].setSingleLine();
			tabViews[i].setEllipsize(TextUtils.TruncateAt.MIDDLE);
			tabViews[i].setGravity(Gravity.CENTER);
			tabViews[i].setBackgroundResource(R.drawable.bg_water_wave_rectangle);

			// The width is measured as wrap_content, but onLayout still sets each tab's bounds to
			// an equal share of the bar's width.
			addView(tabViews[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
	}

	/**
	 * @param selectedColor the selectedColor to set
	 */
	public void setSelectedTabColor(int selectedColor)
	{
		// Affects only tabs built or selected after this call. Tabs already coloured keep their
		// current colour.
		this.selectedColor = selectedColor;
	}

	/**
	 * @param selectPaintColor the color of selectPaint to set
	 */
	public void setSelectPaintColor(int selectPaintColor)
	{
		this.selectPaint.setColor(selectPaintColor);
	}

	/**
	 * @param tabTextSize the tabTextSize to set
	 */
	public void setTabTextSize(int tabTextSize)
	{
		// Read only by buildTab, so it must be set before building.
		this.tabTextSize = tabTextSize;
	}

	/**
	 * @param unselectedColor the unselectedColor to set
	 */
	public void setUnSelectedTabColor(int unselectedColor)
	{
		this.unselectedColor = unselectedColor;
	}

	public void setSelectDivWith(int selectDivWith)
	{
		this.selectDivWidth = selectDivWith;
	}

	public void setOnTabClickedListener(OnHeadTabClickedListener listener)
	{
		this.listener = listener;
		// If this is called before buildTab, the listener is stored but no click handlers are
		// attached.
		if (tabViews == null)
			return;

		for (int i = 0; i < tabCount; i++)
		{
			// Each tab's position is kept in its tag. The listener field is read at click time, so
			// calling this again redirects clicks to the new listener.
			tabViews[i].setTag(R.id.tag_key, i);
			tabViews[i].setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					int pos = (Integer) v.getTag(R.id.tag_key);
					if (ZYTabView.this.listener != null)
						ZYTabView.this.listener.onTabClicked(pos, v);
				}
			});
		}
	}

	/**
	 * A colour of 0 turns the divider off. If the paint is missing, dispatchDraw creates it later.
	 */
	public void setDivColor(int ducColor)
	{
		divColor = ducColor;
		if (divColor != 0)
		{
			divPaint = new Paint();
			divPaint.setColor(ducColor);
		}
	}

	/**
	 * Expects the tabs to be built and the index to be in range. Choosing the current index again
	 * does nothing.
	 */
	public void setIndexSelected(int index)
	{
		if (selectedIndex == index)
			return;
		tabViews[selectedIndex].setTextColor(unselectedColor);
		selectedIndex = index;
		tabViews[selectedIndex].setTextColor(selectedColor);
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The children are drawn first, so the divider and the indicator appear on top of the tab
		// backgrounds.
		super.dispatchDraw(canvas);
		if (divColor != 0)
		{
			if (divPaint == null)
			{
				divPaint = new Paint();
				divPaint.setColor(divColor);
			}
			canvas.drawRect(0, getMeasuredHeight() - divLenght, getWidth(), getMeasuredHeight(), divPaint);
		}
		//以下绘制选择框
		View selectView = getChildAt(selectedTab);
		// The indicator is centred on the tab. With selectDivWidth 40 and a tab at left 0 that is
		// 100 wide, startLeft is 0 − (40 − 100) / 2 = 30. If the next tab sits at 100, endLeft is
		// 130, and an offset of 0.5 puts the left edge at 80.
		int startLeft = selectView.getLeft() - (selectDivWidth - selectView.getWidth()) / 2;
		int left = startLeft;
		// The last tab has no neighbour, so selectOffset is ignored there.
		if (selectedTab < getChildCount() - 1)
		{
			View otherView = getChildAt(selectedTab + 1);
			int endLeft = otherView.getLeft() - (selectDivWidth - otherView.getWidth()) / 2;
			left = (int) (selectOffset * (endLeft - startLeft) + startLeft);
		}
		// The indicator is divThickness tall, sits flush with the bottom and has corner radii of 3
		// px.
		selectRect.set(left, getMeasuredHeight() - divThickness, left + selectDivWidth, getMeasuredHeight());
		canvas.drawRoundRect(selectRect, 3, 3, selectPaint);
	}

	/**
	 * @param divLenght the divLenght to set
	 */
	public void setDivLenght(int divLenght)
	{
		this.divLenght = divLenght;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = 0;
		int top = 0;
		int height = getMeasuredHeight();
		// The width is divided equally, so a width of 300 with three tabs gives slots at 0, 100
		// and 200. Each tab's top is centred on its measured height, and its bottom is always the
		// full height.
		int itemWidth = getMeasuredWidth() / tabCount;
		for (int i = 0; i < tabCount; i++)
		{
			TextView tabItem = tabViews[i];
			tabItem.layout(left, (height - tabItem.getMeasuredHeight()) / 2, left + itemWidth, top + height);
			left += itemWidth;
		}
	}

	/**
	 * 头部 Tab 栏点击时的回调方法
	 */
	public interface OnHeadTabClickedListener
	{
		public void onTabClicked(int position, View v);
	}
}
