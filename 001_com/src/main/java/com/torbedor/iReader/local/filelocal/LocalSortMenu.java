/*
 * Builds the local file list's three-item sort menu for time, name and size, forwards each click
 * to a listener, and colors the current sort item red. The night setting selects a separate layout
 * rather than a different background.
 */
package com.torbedor.iReader.local.filelocal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;

public class LocalSortMenu {
	private Context context;
	/**显示红色的item位置，0、1、2 按照时间，名称，大小排序*/
	private int redPosition;
	private ViewGroup menuContainer;
	private TextView menuTime,menuName,menuSize; 
	private String[] labels;
	
	private LocalSortMenuListener listener;
	
	/**
	 * setListener must be called before any click, because the listener is called without a null
	 * check.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.localbook_menu_time:
				listener.onTimeClick();
				break;
			case R.id.localbook_menu_name:
				listener.onNameClick();
				break;
			case R.id.localbook_menu_size:
				listener.onSizeClick();
				break;
			}
		}
	};
	
	public LocalSortMenu(Context context, int redPosition){
		this.context = context;
		this.redPosition = redPosition;
	}
	
	public void setListener(LocalSortMenuListener listener){
		this.listener = listener;
	}
	
	/**
	 * Inflates a new view on each call, so labels or a red position set later only affect the next
	 * call.
	 */
	public ViewGroup createMenuView(){
		menuContainer = (LinearLayout) LayoutInflater.from(context).inflate(
										ConfigMgr.getInstance().getGeneralConfig().mEnableNight ?
										R.layout.localbook_sort_menu_night :
										R.layout.localbook_sort_menu, null);
		
		menuTime = (TextView) menuContainer.findViewById(R.id.localbook_menu_time);
		menuName = (TextView) menuContainer.findViewById(R.id.localbook_menu_name);
		menuSize = (TextView) menuContainer.findViewById(R.id.localbook_menu_size);
		
		menuTime.setOnClickListener(clickListener);
		menuName.setOnClickListener(clickListener);
		menuSize.setOnClickListener(clickListener);
		
		// Labels are applied in time, name, size order and only when at least three are given;
		// with fewer, the layout's texts stay.
		if(labels != null && labels.length >= 3){
			menuTime.setText(labels[0]);
			menuName.setText(labels[1]);
			menuSize.setText(labels[2]);	
		}
		
		TextView redView = null;
		// Position 1 marks name and 2 marks size. Position 0 and any other value mark time, so an
		// out-of-range position still colors an item.
		switch (redPosition) {
		case 1:
			redView = menuName;
			break;
		case 2:
			redView = menuSize;
			break;
		default:
			redView = menuTime;
			break;
		}
		boolean enableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		redView.setTextColor(ThemeManager.getInstance().getColor(enableNight ? R.color.theme_red_font_night_color : R.color.theme_red_font_color));
		
		return menuContainer;
	}
	
	public interface LocalSortMenuListener{
		void onTimeClick();
		void onNameClick();
		void onSizeClick();
	}
	
	public void setLabels(String[] text){
		labels = text;
	}
}
