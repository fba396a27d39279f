/*
 * Builds a pop-up sort menu of three or four text items, sends each item's click to a listener,
 * and paints one chosen item in the theme's red font. Callers set the listener and labels, then
 * call createMenuView. The labels array decides whether the fourth item is shown, and the night
 * setting picks both the background and the red shade.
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

public class AlreBexSortMenu {
	private Context context;
	/**显示红色的item位置*/
	private int redPosition;
	private ViewGroup menuContainer;
	private TextView menuItem1,menuItem2,menuItem3,menuItem4; 
	private String[] labels;
	
	private CloudSortMenuListener listener;

	/**
	 * Dispatches by view id to the matching listener method. setListener must be called before any
	 * item is clicked, as the listener is used without a null check.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.cloud_book_menu_1:
					listener.onMenu1Click();
					break;
				case R.id.cloud_book_menu_2:
					listener.onMenu2Click();
					break;
				case R.id.cloud_book_menu_3:
					listener.onMenu3Click();
					break;
				case R.id.cloud_book_menu_4:
					listener.onMenu4Click();
					break;
			}
		}
	};

	public AlreBexSortMenu(Context mContext, int isRedPosition) {
		context = mContext;
		redPosition = isRedPosition;
	}

	public void setListener(CloudSortMenuListener listener) {
		this.listener = listener;
	}

	public void setRedPosition(int position) {
		redPosition = position;
	}

	/**
	 * Inflates a new view on every call and replaces the stored item views, so labels or a red
	 * position set afterwards only take effect on the next call.
	 */
	public ViewGroup createMenuView() {
		menuContainer = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.alrebex_sort_menu, null);
		if(ConfigMgr.getInstance().getGeneralConfig().mEnableNight){
			menuContainer.setBackgroundResource(R.drawable.pop_list_shadow_neight);
		}else {
			menuContainer.setBackgroundResource(R.drawable.pop_list_shadow);
		}
		menuItem1 = (TextView) menuContainer.findViewById(R.id.cloud_book_menu_1);
		menuItem2 = (TextView) menuContainer.findViewById(R.id.cloud_book_menu_2);
		menuItem3 = (TextView) menuContainer.findViewById(R.id.cloud_book_menu_3);

		menuItem1.setOnClickListener(clickListener);
		menuItem2.setOnClickListener(clickListener);
		menuItem3.setOnClickListener(clickListener);

		// Labels apply only when at least three are given; with fewer, the layout's own texts
		// stay. The fourth item is looked up and made visible only for four or more labels.
		if (labels != null && labels.length >= 3) {
			menuItem1.setText(labels[0]);
			menuItem2.setText(labels[1]);
			menuItem3.setText(labels[2]);
		}
		if (labels != null && labels.length >= 4) {
			menuItem4 = (TextView) menuContainer.findViewById(R.id.cloud_book_menu_4);
			menuItem4.setVisibility(View.VISIBLE);
			menuItem4.setOnClickListener(clickListener);
			menuItem4.setText(labels[3]);
		}
		
		TextView redView = null;
		// Positions 0 to 3 map to the items in order, and any other value falls back to the first
		// item. Position 3 needs four labels, since menuItem4 is only assigned in that case.
		switch (redPosition) {
		case 0:
			redView = menuItem1;
			break;
		case 1:
			redView = menuItem2;
			break;
		case 2:
			redView = menuItem3;
			break;
		case 3:
			redView = menuItem4;
			break;
		default:
			redView = menuItem1;
			break;
		}
		boolean enableNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		redView.setTextColor(ThemeManager.getInstance().getColor(enableNight ? R.color.theme_red_font_night_color : R.color.theme_red_font_color));
		
		return menuContainer;
	}

	public interface CloudSortMenuListener {
		void onMenu1Click();

		void onMenu2Click();

		void onMenu3Click();
		
		void onMenu4Click();
	}
	
	public void setLabels(String[] text) {
		labels = text;
	}
}
