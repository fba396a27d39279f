/*
 * Builds a two-entry menu, an import item and a phone item, and forwards taps to a MenuListener.
 * Callers set the labels with setNames and the listener with setListener, then call createView.
 * createView inflates the day or night layout, applies the labels and colors one entry with the
 * theme's red font. Labels set after createView are not applied, and the listener must be set
 * before the view is tapped.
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

public class ImportMenu {
	
	private Context context;
	private ViewGroup menuView;
	private TextView importView , phoneView;
	/**
	 * Index of the entry drawn in red: 0 means import, 1 means phone, and any other value falls
	 * back to import.
	 */
	private int redPosition;
	private MenuListener listener;
	private String[] names;
	
	public ImportMenu(Context context,int isRedPosition){
		this.context = context;
		this.redPosition = isRedPosition;
	}
	
	public void setListener(MenuListener listener){
		this.listener = listener;
	}
	
	public ViewGroup createView(){
		menuView = (LinearLayout) LayoutInflater.from(context).inflate(
				ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.layout.localbook_name_menu_night : R.layout.localbook_name_menu, null);
		importView = (TextView)menuView.findViewById(R.id.localbook_menu_name_import);
		phoneView = (TextView)menuView.findViewById(R.id.localbook_menu_name_phone);
		importView.setOnClickListener(clickListener);
		phoneView.setOnClickListener(clickListener);
		
		// Labels are replaced only when at least two names were given; otherwise the layout's own
		// texts stay.
		if(names!=null&&names.length>=2){
			importView.setText(names[0]);
			phoneView.setText(names[1]);
		}
		
		TextView textView = null;
		switch(redPosition){
		case 0:
			textView = importView;
			break;
		case 1:
			textView = phoneView;
			break;
		default:
			textView = importView;
			break;
		}
		boolean inNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		// Night mode is read again here to pick the red color that matches the inflated layout.
		textView.setTextColor(ThemeManager.getInstance().getColor(inNight ? 
				R.color.theme_red_font_night_color : R.color.theme_red_font_color));
		
		return menuView;
	}
	
	public void setNames(String[] text){
		names = text;
	}
	
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Dispatches by view id to the matching listener callback, so listener must already be
			// non-null when a tap arrives.
			switch(v.getId()){
			case R.id.localbook_menu_name_import:
				listener.onImportClick();
				break;
			case R.id.localbook_menu_name_phone:
				listener.onPhoneClick();
				break;
			}
		}
	};
	
	public interface MenuListener{
		public void onImportClick();
		public void onPhoneClick();
	}

}
