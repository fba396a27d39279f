/*
 * Lays out one horizontal row of emoticons inside a page, as text cells or as image-and-name cells
 * depending on packInfo.type. The constructor raises the pack's column count and edit size to
 * minimums on the shared EmotPackInfo, then creates one child per emoticon. Measuring gives every
 * child the same width and takes the row height from the first child; layout places children left
 * to right. A click on any child climbs the parent chain to the enclosing ZyEditorView and reports
 * the pack and the tapped emoticon there.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;
import java.util.List;

public class ZyEditorEmotPageLineView extends ViewGroup implements View.OnClickListener
{
	private Context context;
	private EmotPackInfo packInfo;
	private List<EmotInfo> emotInfos;
	private List<View> itemViews;
	private LayoutInflater inflater;
	private int textColor;
	private int itemImageWidth;  // 图片表情宽
	private int itemImageHeight; // 图片表情高
	
	public ZyEditorEmotPageLineView(Context context, EmotPackInfo packInfo, List<EmotInfo> lstLineEmot)
	{
		super(context);
		
		// With a missing argument or an empty list nothing is initialised, so a row must get at
		// least one emoticon before it is measured.
		if(context != null && packInfo != null && lstLineEmot != null && lstLineEmot.size() != 0)
		{
			this.context = context;
			this.packInfo = packInfo;
			this.emotInfos = lstLineEmot;
			
			// These minimums are written into the shared pack object, so the page view and every
			// later row see the raised values.
			if(this.packInfo.col < 2)
			{
				this.packInfo.col = 2;
			}
			if(this.packInfo.edit_width < 48)
			{
				this.packInfo.edit_width = 48;
			}
			if(this.packInfo.edit_height < 48)
			{
				this.packInfo.edit_height = 48;
			}
			
			init();
		}
	}
	
	private void init()
	{
		this.inflater = LayoutInflater.from(context);
		this.textColor = getResources().getColor(R.color.color_A6222222);
		// Images are a third of the pack's edit size in dp, so the 48 minimum yields at least 16
		// dp.
		this.itemImageWidth = Util.dipToPixelRounded(APP.getAppContext(), packInfo.edit_width / 3);
		this.itemImageHeight = Util.dipToPixelRounded(APP.getAppContext(), packInfo.edit_height / 3);
		addItemViews();
	}
	
	private void addItemViews()
	{
		// Guards against adding the children twice.
		if(itemViews == null || itemViews.size() <= 0)
		{
			itemViews = new ArrayList<>();
			for(int i = 0, size = emotInfos.size(); i < size; ++i)
			{
				// For text packs only indices 0 to 3 become children; further entries in the row
				// are dropped.
				if( i>3 && packInfo.type==0 )  break; // 文字表情最多允许4个在每行显示
				
                EmotInfo emotInfo = emotInfos.get(i);
	            View view = createItemView(emotInfo);
	            addView(view);
	            itemViews.add(view);
	        }
        }
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int itemWidth;
		
		if(packInfo.type == 0)
        {
			// 文字表情
			int col;
			// Text column count comes from the first item's style: style 2 fills the row, style 1
			// splits it in two, anything else in four.
			if( 2 == emotInfos.get(0).style )
			{
				col = 1;
			}
			else if( 1 == emotInfos.get(0).style )
			{
				col = 2;
			}
			else
			{
				col = 4;
			}
			// Gaps between columns are removed first: width 400, padding 10 and 4 columns give
			// (400 - 30) / 4 = 92.
			itemWidth = (width - ((col - 1) * EmotLayoutMetrics.textColPadding)) / col;
        }
		else
		{
			// 图片表情
			itemWidth = width / packInfo.col;
		}
		
		// Every child is forced to exactly itemWidth; image rows split the full width into
		// packInfo.col equal cells whose content the centred item layout places in the middle.
		int itemWidthSpec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
		for(int i = 0, size = itemViews.size(); i < size; ++i)
		{
			measureChild(itemViews.get(i), itemWidthSpec, heightMeasureSpec);
        }
        // The row height is the first child's measured height, so the row must not be empty.
        int height = itemViews.get(0).getMeasuredHeight();
        setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int widthUsed = 0;
		int colPadding;
		if(packInfo.type == 0)
		{
			// 文字表情
			colPadding = EmotLayoutMetrics.textColPadding;
		}
		else
		{
			// 图片表情
			colPadding = 0;
		}
		
		int height = getMeasuredHeight();
		for(int i = 0, size = itemViews.size(); i < size; ++i)
		{
			// Each child fills the row's full height; text rows leave colPadding between cells,
			// matching the width removed in onMeasure.
			itemViews.get(i).layout(widthUsed, 0, widthUsed + itemViews.get(i).getMeasuredWidth(), height);
			widthUsed += itemViews.get(i).getMeasuredWidth() + colPadding;
        }
	}

	@Override
	public void onClick(View view)
	{
		// Only children created here carry an EmotInfo tag; other views are ignored.
		if(null == view.getTag() || !(view.getTag() instanceof EmotInfo))
        {
            return;
        }
        EmotInfo emotInfo = (EmotInfo)view.getTag();

        ViewParent parent = view.getParent();
        // The nearest ZyEditorView ancestor handles the click; with none the click has no effect.
        while(parent != null)
        {
            if(parent instanceof ZyEditorView)
            {
                ((ZyEditorView)parent).clickEmot(packInfo, emotInfo);
                break;
            }
            parent = parent.getParent();
        }
	}
	
	private View createItemView(EmotInfo emotInfo)
	{
		View view;
		if(packInfo.type == 0)
		{
			// 文字表情
			TextView textview = new TextView(context);
            view = textview;
            // The fixed height here becomes the text row's height.
            textview.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, EmotLayoutMetrics.textItemHeight));
            textview.setBackgroundResource(R.drawable.select_zyeditor_emot_char);
            textview.setMaxLines(1);
            textview.setEllipsize(TextUtils.TruncateAt.END);
            textview.setGravity(Gravity.CENTER);
            textview.setTextColor(textColor);
            textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textview.setText(emotInfo.sticker_str);
            textview.setTag(emotInfo);
            textview.setOnClickListener(this);
		}
		else
		{
			// 图片表情
			LinearLayout itemView = (LinearLayout)inflater.inflate(R.layout.zyeditor_emot_item, null);
			view = itemView;
			itemView.setTag(emotInfo);
            itemView.setGravity(Gravity.CENTER);
            itemView.setOrientation(LinearLayout.VERTICAL);
            itemView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            itemView.setOnClickListener(this);
            
            ImageView imageView = (ImageView)itemView.findViewById(R.id.zyeditor_emot_item_img);
            ViewGroup.LayoutParams imgParams = imageView.getLayoutParams();
            // Set on the inflated params before the view is attached, so the size applies at first
            // layout.
            imgParams.width = itemImageWidth;
            imgParams.height = itemImageHeight;
            ZyEditorHelper.setBitmap(imageView, true, emotInfo.id, emotInfo.sticker_url);
            
            TextView textview = (TextView)itemView.findViewById(R.id.zyeditor_emot_item_name);
            textview.setText(emotInfo.name);
		}
		return view;
	}
	
	/**
	 * For image rows, returns the left offset of the first child inside the first cell, i.e. the
	 * centring margin; text rows and empty rows give 0.
	 */
	public int getFirstItemLeft()
	{
		int left = 0;
		if( 1 == packInfo.type && itemViews!=null && itemViews.size()>0 )
		{
			//获取第一个图片布局的left
			left = ((ViewGroup)itemViews.get(0)).getChildAt(0).getLeft();
		}
		return left;
	}
}
