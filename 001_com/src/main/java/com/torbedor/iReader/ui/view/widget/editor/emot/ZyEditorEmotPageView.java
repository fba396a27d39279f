/*
 * Shows one pager page holding a slice of a pack's emoticons, split into ZyEditorEmotPageLineView
 * rows with an optional purchase prompt above them. The adapter creates it with a [start, end)
 * range of sticker_info and calls buildLines before attaching it; onMeasure and onLayout read the
 * rows, so that call must come first. Measuring widens each row so image cells spread evenly
 * between the side margins, and layout stacks the rows, centring the block vertically within the
 * space reserved for packInfo.row rows. updateBuyPrompt later adds or removes the prompt as the
 * pack's purchase state changes.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;
import java.util.List;

public class ZyEditorEmotPageView extends ViewGroup
{
	private Context context;
	private EmotPackInfo packInfo;
	private List<EmotInfo> emotInfos;
	private List<ZyEditorEmotPageLineView> lineViews;
	private TextView buyPromptView;
	private int buyPromptColor;
	private int columnSpacing;  // 列间距
	private int sideMargin; // 边距
	private int itemWidth;
	
	public ZyEditorEmotPageView(Context context, EmotPackInfo packInfo, int indexStart, int indexEnd)
	{
		super(context);
		
		// An invalid range leaves the page without data; subList gives a view over sticker_info,
		// not a copy.
		if(packInfo != null && packInfo.sticker_info != null && indexStart >= 0 && indexEnd > indexStart && indexEnd <= packInfo.sticker_info.size())
		{
			this.context = context;
			this.packInfo = packInfo;
			this.emotInfos = packInfo.sticker_info.subList(indexStart, indexEnd);
			initSizes();
		}
	}
	
	private void initSizes()
    {
		buyPromptColor = APP.getResources().getColor(R.color.editor_emot_buy_prompt);
        sideMargin = packInfo.type == 0 ? EmotLayoutMetrics.textSideMargin : EmotLayoutMetrics.imageSideMargin;
        // Matches the image width used by the rows, a third of edit_width in dp.
        itemWidth = Util.dipToPixelRounded(APP.getAppContext(), packInfo.edit_width / 3);
    }
	
	public void buildLines()
	{
		// Runs once; later calls return as soon as rows exist.
		if(lineViews == null || lineViews.size() <= 0)
		{
			//1、添加购买提示
			if(ZyEditorHelper.isNeedBuy(packInfo))
			{
				buyPromptView = createBuyPrompt();
				if(buyPromptView != null) addView(buyPromptView);
			}
			//2、添加每行表情
			lineViews = new ArrayList<>();
			List<EmotInfo> lstLineEmot = new ArrayList<>();
			if(packInfo.type == 0)
			{
				//2.1> 文字表情（按行号分行）
				for(EmotInfo emotInfo : emotInfos)
				{
					// A text entry starts a new row when its row value differs from the current
					// row's first entry, so entries of one row must be adjacent in sticker_info.
					if(lstLineEmot.size() > 0 && emotInfo.row != lstLineEmot.get(0).row)
					{
						ZyEditorEmotPageLineView lineView = new ZyEditorEmotPageLineView(context, packInfo, lstLineEmot);
                        addView(lineView);
                        lineViews.add(lineView);
                        lstLineEmot = new ArrayList<>();
					}
					lstLineEmot.add(emotInfo);
				}
			}
			else
			{
				//2.2> 图片表情	
				for(EmotInfo emotInfo : emotInfos)
				{
					// Image entries are cut into rows of packInfo.col: 10 entries with 4 columns
					// give rows of 4, 4 and 2.
					if(lstLineEmot.size() == packInfo.col)
					{
						ZyEditorEmotPageLineView lineView = new ZyEditorEmotPageLineView(context, packInfo, lstLineEmot);
                        addView(lineView);
                        lineViews.add(lineView);
                        lstLineEmot = new ArrayList<>();
					}
					lstLineEmot.add(emotInfo);
				}
			}
			
			//取剩余未添加的表情组成一行
			ZyEditorEmotPageLineView lineView = new ZyEditorEmotPageLineView(context, packInfo, lstLineEmot);
	        addView(lineView);
	        lineViews.add(lineView);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		
		if(packInfo.type == 1)
		{
			// 图片表情：计算列间距
			this.columnSpacing = (parentWidth - (sideMargin << 1) - (packInfo.col * itemWidth)) / ((packInfo.col - 1) << 1);
		}
		else
		{
			this.columnSpacing = 0;
		}
		
		// Rows are widened by columnSpacing on each side; since rows split their width into equal
		// centred cells, images get 2 × columnSpacing gaps and the outer ones sit sideMargin from
		// the edges. In the example the row is 720 wide, cells 180, each image 30 from its cell
		// edges.
		int width = parentWidth - ((sideMargin - columnSpacing) << 1);
		int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        if(buyPromptView != null) measureChild(buyPromptView, widthSpec, heightMeasureSpec);
        for(int i = 0, size = lineViews.size(); i < size; ++i)
        {
            measureChild(lineViews.get(i), widthSpec, heightMeasureSpec);
        }
        // The page fills whatever height the pager offers.
        setMeasuredDimension(parentWidth, MeasureSpec.getSize(heightMeasureSpec));
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
    	int left = sideMargin - columnSpacing;
        int right = getMeasuredWidth() - (sideMargin - columnSpacing);
        int usedHeight;
        if(buyPromptView != null)
        {
            usedHeight = EmotLayoutMetrics.getBuyPromptMargin();
            // Centres the prompt horizontally between the row bounds.
            int fixLeft = ((right - left) - buyPromptView.getMeasuredWidth()) / 2;
            buyPromptView.layout(left + fixLeft, usedHeight, right, usedHeight + buyPromptView.getMeasuredHeight());
            usedHeight += buyPromptView.getMeasuredHeight() + EmotLayoutMetrics.getBuyPromptMargin();
        }
        else
        {
            usedHeight = EmotLayoutMetrics.getTopPadding();
        }
        int rowPadding;
        if(packInfo.type == 0)
        {
            rowPadding = EmotLayoutMetrics.textRowPadding;
        }
        else
        {
            // Image row spacing scales with the row height.
            rowPadding = (int)(lineViews.get(0).getMeasuredHeight() * EmotLayoutMetrics.getImageRowPaddingRatio());
        }
        
        // Space is reserved for packInfo.row rows even when this page has fewer, so a short last
        // page starts at the same height as full pages. Height 500, 20 used, rows of 80, 4 rows,
        // padding 10 and bottom padding 20 leave 500 - 20 - 320 - 30 - 20 = 110, moving rows down
        // by 55.
        int heighRest = getMeasuredHeight() - usedHeight - (lineViews.get(0).getMeasuredHeight() * packInfo.row) - ((packInfo.row - 1) * rowPadding) - EmotLayoutMetrics.getBottomPadding();
        if(heighRest > 0)
        {
            usedHeight += heighRest / 2;
            if(buyPromptView != null)
            {
                // Recentres the prompt vertically in the band above the first row.
                int topBuyPrompt = (usedHeight - buyPromptView.getMeasuredHeight()) / 2;
                buyPromptView.layout(buyPromptView.getLeft(), topBuyPrompt, buyPromptView.getRight(), topBuyPrompt + buyPromptView.getMeasuredHeight());
            }
        }
        
        for(int i = 0, size = lineViews.size(); i < size; ++i)
        {
            lineViews.get(i).layout(left, usedHeight, right, usedHeight + lineViews.get(i).getMeasuredHeight());
            usedHeight += lineViews.get(i).getMeasuredHeight() + rowPadding;
        }
    }
	
	private TextView createBuyPrompt()
    {
        TextView textview = null;
        // Without desc1 no prompt is created and null is returned.
        if(!StringUtil.isEmpty(packInfo.desc1))
        {
            textview = new TextView(context);
            // setTextSize(float) takes the size in sp.
            textview.setTextSize(12);
            textview.setTextColor(buyPromptColor);
            textview.setText(packInfo.desc1);
            textview.setGravity(Gravity.CENTER);
            textview.setMaxLines(1);
            textview.setEllipsize(TextUtils.TruncateAt.END);
        }
        return textview;
    }
	
    public void updateBuyPrompt()
    {
        if(packInfo != null)
        {
            if(ZyEditorHelper.isNeedBuy(packInfo))
            {
                if(buyPromptView == null) buyPromptView = createBuyPrompt();
                // The parent check keeps the prompt from being added twice.
                if(buyPromptView != null && buyPromptView.getParent() == null)
                {
                    addView(buyPromptView);
                    invalidate();
                }
            }
            else
            {
                if(buyPromptView != null && buyPromptView.getParent() != null)
                {
                    ((ViewGroup)buyPromptView.getParent()).removeView(buyPromptView);
                    // Clearing the field makes the next layout fall back to the top padding.
                    buyPromptView = null;
                    invalidate();
                }
            }
        }
    }
}
