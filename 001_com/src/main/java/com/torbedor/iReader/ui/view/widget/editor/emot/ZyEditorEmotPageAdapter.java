/*
 * Splits each emoticon pack into fixed-capacity pages and serves all of them to a ViewPager as one
 * flat sequence. The constructor runs initPages, which asks createPageViews for each pack's pages,
 * appends them to pageViews and records the number of pages per pack in packPageCounts.
 * getFirstPageIndex and getPackIndex convert between a pack position and a flat page position
 * using those counts. Page views are created up front but build their rows only when first
 * instantiated, and createPageViews writes the resolved row and column counts back into each
 * EmotPackInfo for the page views to read later.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;
import java.util.List;

public class ZyEditorEmotPageAdapter extends PagerAdapter
{
	/**
	 * All pages of all packs in pack order; adapter positions index straight into this list.
	 */
	private List<ZyEditorEmotPageView> pageViews;
	
	/** 每个包占用的页数 */
	private List<Integer> packPageCounts;
	private Context context;
	private List<EmotPackInfo> packInfos;
	/** 键盘高度是否固定 */
	private boolean keyboardHeightFixed;
	private boolean inMultiWindowLandscape;
	
	public ZyEditorEmotPageAdapter(Context context, List<EmotPackInfo> lstEmot, boolean isKeyboardHeightFixed, boolean isInMultiWindowModeAndLandscape)
	{
		this.context = context;
		this.packInfos = lstEmot;
		this.keyboardHeightFixed = isKeyboardHeightFixed;
		this.inMultiWindowLandscape = isInMultiWindowModeAndLandscape;
		initPages();
	}
	
	@Override
	public int getCount()
	{
		return pageViews == null ? 0 : pageViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object obj)
	{
		// instantiateItem returns the page view itself, so identity comparison is enough.
		return view == obj;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		// Rows are built on first display; buildLines returns early once rows exist, so a page
		// re-instantiated after destroyItem reuses its children.
		pageViews.get(position).buildLines();
		container.addView(pageViews.get(position));
		return pageViews.get(position);
	}
	
    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
	{
    	// Only detaches the view; the page stays in pageViews with its rows for reuse.
    	container.removeView(pageViews.get(position));
	}
	
	private void initPages()
	{
		pageViews = new ArrayList<>();
	    packPageCounts = new ArrayList<>();
		if(packInfos != null && packInfos.size() > 0)
		{
			for(EmotPackInfo packInfo : packInfos)
			{
				List<ZyEditorEmotPageView> packPageView = createPageViews(context, packInfo, keyboardHeightFixed, inMultiWindowLandscape);
				
				// Packs that yield no pages get no count entry, so positions in packPageCounts can
				// then differ from positions in packInfos.
				if(packPageView != null && packPageView.size() > 0)
				{
					pageViews.addAll(packPageView);
                    packPageCounts.add(packPageView.size());
				}
			}
		}
	}

    public List<Integer> getPackPageCounts()
    {
        return packPageCounts;
    }

    /** 获取指定表情包第一页的索引 */
    public int getFirstPageIndex(int subIndex)
	{
		int index = 0;

		// Sums the counts of all earlier packs: with counts [3, 2, 4], subIndex 2 gives 3 + 2 = 5.
		// An out-of-range subIndex gives 0.
		if(packPageCounts != null && subIndex >= 0 && packPageCounts.size() > subIndex)
		{
			for(int i=0; i<subIndex; ++i)
			{
                index += packPageCounts.get(i);
			}
		}

		return index;
	}
	
	/**
	 * Finds the pack whose cumulative page range contains itemIndex: with counts [3, 2, 4], item 4
	 * is not below 3 but is below 5, so pack 1. Out-of-range items give 0.
	 */
	public int getPackIndex(int itemIndex)
	{
		int packIndex = 0;
		
		if( pageViews != null && itemIndex>=0 && pageViews.size()>itemIndex )
		{
			int countPage = 0;
			for (int i = 0, size = packPageCounts.size(); i < size; ++i)
			{
                countPage += packPageCounts.get(i);
				if( itemIndex < countPage )
				{
					packIndex = i;
					break;
				}
			}
		}
		return packIndex;
	}

	/**
	 * Returns null when context or stickers are missing; otherwise each page covers a [start, end)
	 * slice of sticker_info.
	 */
	private static List<ZyEditorEmotPageView> createPageViews(Context context, EmotPackInfo packInfo, boolean keyboardHeightFixed, boolean isInMultiWindowModeAndLandscape)
	{
		List<ZyEditorEmotPageView> lstPageView = null;
		
		if(context != null && packInfo != null && packInfo.sticker_info != null && packInfo.sticker_info.size() != 0)
		{
			lstPageView = new ArrayList<>();
			
			if(packInfo.type == 0)
			{
				// 文字表情
				int rowCount = 0; 
				int indexStartPage = 0;
				int row = EmotLayoutMetrics.getRowCount(packInfo, keyboardHeightFixed);
				if( row <= 0 ) row = 5;// 默认行数
				// Stored on the pack because the page view's layout reads packInfo.row.
				packInfo.row = row;
				// A new visual row starts wherever an item's row value differs from the previous
				// item's; after packInfo.row such changes the page closes at that item. With row 2
				// and item rows [0,0,1,1,2,3], changes at i=2 and i=4 close page [0,4), and the
				// rest forms [4,6).
				int i = 1;
				int size = packInfo.sticker_info.size();
				for(; i < size; ++i)
				{
					EmotInfo info = packInfo.sticker_info.get(i);
					EmotInfo infoPrev = packInfo.sticker_info.get(i - 1);
					if(info.row != infoPrev.row)
					{
						// 行数+1
						rowCount++;
						
						if(packInfo.row == rowCount)
						{
							// 一页已满, 添加页
							ZyEditorEmotPageView pageView = new ZyEditorEmotPageView(context, packInfo, indexStartPage, i);
							lstPageView.add(pageView);
							
							indexStartPage = i;
							rowCount = 0;
						}
					}
				}
				// After the loop i equals size, so the items after the last full page become the
				// final page.
				if( (1==i || i==size) && indexStartPage<size )
				{
					ZyEditorEmotPageView pageView = new ZyEditorEmotPageView(context, packInfo, indexStartPage, size);
					lstPageView.add(pageView);
				}
			}
			else
			{
				//图片表情
				if(packInfo.row < 1) packInfo.row = 1;
				if(packInfo.col < 1) packInfo.col = 1;

				int row = EmotLayoutMetrics.getRowCount(packInfo, keyboardHeightFixed);
				if( row > 0 ) packInfo.row = row;

				int col = EmotLayoutMetrics.getColCount(packInfo, isInMultiWindowModeAndLandscape);
				if( col > 0 ) packInfo.col = col;
				// Fixed capacity per page: 23 stickers at 2 rows by 4 columns give 8 per page and
				// 23/8 + 1 = 3 pages, [0,8), [8,16), [16,23).
				int countInPage = packInfo.row * packInfo.col;
				int pageSize = packInfo.sticker_info.size()/countInPage + (packInfo.sticker_info.size()%countInPage>0?1:0);
				for(int i=0; i<pageSize; ++i)
				{
					int indexEndPage = 0;
					if( i==pageSize-1 )
					{
						indexEndPage = packInfo.sticker_info.size();//最后一页
					}
					else
					{
						indexEndPage = (i+1)*countInPage;
					}
					ZyEditorEmotPageView pageView = new ZyEditorEmotPageView(context, packInfo, i*countInPage, indexEndPage);
					lstPageView.add(pageView);
				}
			}
		}
		
		return lstPageView;
	}
	
	/**
	 * Asks every page to add or remove its purchase prompt according to the pack's current
	 * purchase state.
	 */
	public void refreshBuyPrompts()
    {
        if(pageViews != null && pageViews.size() > 0)
        {
            for(ZyEditorEmotPageView pageView : pageViews)
            {
                pageView.updateBuyPrompt();
            }
        }
    }
}
