/*
 * Builds the bookshelf's bottom menu of wifi, local and cloud buttons and sends their clicks to
 * one BottomClickListener. getRootView picks the night or day layout from the night-mode setting,
 * and gives each button its own integer tag so the listener can tell them apart through getTag.
 * Clicks go through one shared listener that forwards them only when a BottomClickListener is set.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.bookshelf.ui.ShelfGrid.BottomClickListener;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.read.Config.ConfigMgr;

public class BookShelfMenuHelper {
    private LinearLayout rootView;
    private TextView wifiButton;
    private View.OnClickListener clickListener;
    private BottomClickListener bottomClickListener;
    private Context context;
    private TextView localButton;
    private TextView cloudButton;
    public BookShelfMenuHelper(Context context){
        this.context = context;
        // Reads bottomClickListener when a click happens, so setIBottomClickListener may be called
        // before or after getRootView.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(bottomClickListener != null){
                    bottomClickListener.onClick(v);
                }
            }
        };
    }

    public ViewGroup getRootView(){
        // Each call inflates a new view and rebinds the fields, so the night or day layout is
        // chosen from the setting at call time.
        rootView = (LinearLayout) LayoutInflater.from(context).inflate(ConfigMgr.getInstance().getGeneralConfig().mEnableNight ? R.layout.bookshelf_menu_night : R.layout.bookshelf_menu, null);
        wifiButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_wifi);
        // Tags 8, 9 and 10 are distinct so the listener can tell which button was clicked.
        wifiButton.setTag(8);
        wifiButton.setOnClickListener(clickListener);
        localButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_local);
        localButton.setTag(9);
        localButton.setOnClickListener(clickListener);
        cloudButton = (TextView) rootView.findViewById(R.id.bookshelf_menu_cloud);
        cloudButton.setTag(10);
        cloudButton.setOnClickListener(clickListener);
        return rootView;
    }

    public void setIBottomClickListener(BottomClickListener iBottomClickListener){
        this.bottomClickListener = iBottomClickListener;
    }
}
