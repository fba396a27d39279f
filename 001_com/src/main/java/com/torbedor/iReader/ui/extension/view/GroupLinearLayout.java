/*
 * LinearLayout that takes its background from a styled attribute and can place an inflated text
 * title before its existing children.
 */
package com.torbedor.iReader.ui.extension.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;

import resource.AppResources;

public class GroupLinearLayout extends LinearLayout {
	private int backgroundResId;

	public GroupLinearLayout(Context context) {
		this(context, null);
	}

	public GroupLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context,attrs);
	}
	
	private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.ItemLineViewStyleable.mX, 0, 0);
		// Index 0 of the styleable is the background reference; if it is missing the id is 0, and
		// setBackgroundResource(0) clears the background.
		backgroundResId=a.getResourceId(0, 0);
		setBackgroundResource(backgroundResId);
		a.recycle();

	}
	
	@SuppressLint("RtlHardcoded")
	public void setGroupTitle(int resId) {
		View onlyView  = getChildAt(0);
		// The title is only added when the group already holds at least one child, and it is
		// inserted at index 0 so it comes first.
		if(onlyView!=null){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.default_text, null);
			TextView title = (TextView) view.findViewById(R.id.defualt_text);
			title.setText(resId);
			this.addView(view, 0);
		}
	}
}
