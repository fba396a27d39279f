/*
 * Lays out menu items as a grid of icon-and-label cells, columnCount per row, and adds each row to
 * the bottom container in order. The items and the IWindowMenu listener must be set before build.
 * A shared click listener closes the menu for most items and flips the night-mode cell's icon and
 * text in place; it always passes the item and view to the listener. nightMode sets the night-mode
 * cell's starting text in createItemView and is flipped on each tap.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.MenuItem;
import com.torbedor.iReader.ui.extension.view.ImageView_TH;

import java.util.ArrayList;

public class WindowMenu extends WindowBase {
    private IWindowMenu menuListener;
    private ArrayList<MenuItem> menuItems;
    /**
     * Current night state shown by item 14; set by setEnableNightMode before build and flipped on
     * each tap.
     */
    private boolean nightMode;

    private OnClickListener itemClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            MenuItem item = (MenuItem) v.getTag();
            // 14：夜间模式切换，11/12：上一章/下一章，不关闭浮层
            if (item.mId == 14) {
                nightMode = !nightMode;
                // Relies on the menu_item layout having the icon as child 0 and the label as child
                // 1.
                ViewGroup vp = (ViewGroup) v;
                vp.getChildAt(0).setBackgroundResource(nightMode ? R.drawable.menu_day_icon : R.drawable
                        .menu_night_icon);
                TextView t2 = (TextView) vp.getChildAt(1);
                t2.setText(nightMode ? R.string.menu_setting_read_mode_day : R.string.menu_setting_read_mode_night);
            } else if (item.mId != 12 && item.mId != 11) {
                close();
            }
            // The listener is called for every item, including those that keep the menu open,
            // after any close has been requested.
            if (menuListener != null) {
                menuListener.onClickItem(item, v);
            }
        }
    };

    //每行显示个数
    private int columnCount = 4;

    public WindowMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WindowMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WindowMenu(Context context) {
        super(context);
    }

    @Override
    public void build(int gravity) {
        super.build(gravity);
        enableAnimation();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Rows and cells share the same params. Weight 1 spreads the cells evenly across a row,
        // and the fixed height sets both row and cell height.
        lp.weight = 1;
        lp.height = (int) getResources().getDimension(R.dimen.menu_setting_lineitem_height_75);
        // menuItems must be set before build; a null list throws here.
        int size = menuItems.size();
        // Rows round up, and columnCount must be positive: 10 items with 4 per row give 2 full
        // rows plus 1, so 3 rows, the last holding 2 cells.
        int rows = size / columnCount;
        if (menuItems.size() % columnCount != 0) {
            rows += 1;
        }
        int mMarginHorizontal = APP.getResources().getDimensionPixelSize(R.dimen.dp_20);
        for (int i = 0; i < rows; i++) {
            LinearLayout line = new NightShadowLinearLayout(getContext());
            line.setLayoutParams(lp);
            line.setPadding(mMarginHorizontal, 0, mMarginHorizontal, 0);
            line.setOrientation(LinearLayout.HORIZONTAL);
            // p runs over row i's slice: with 4 columns, row 1 covers indices 4 to 7 and stops
            // early at size.
            for (int p = i * columnCount; p < (i + 1) * columnCount && p < size; p++) {
                View item = createItemView(menuItems.get(p));
                // The view id is the item's index in the list, not its mId.
                item.setId(p);
                item.setOnClickListener(itemClickListener);
                line.addView(item, lp);
            }
            addButtom(line);
        }
    }

    /**
     * 设置每行显示个数，默认每行四个
     *
     * @param col
     */
    public void setCol(int col) {
        this.columnCount = col;
    }

    public void setMenus(ArrayList<MenuItem> items) {
        menuItems = items;
    }

    public void setIWindowMenu(IWindowMenu iWindowMenu) {
        this.menuListener = iWindowMenu;
    }

    private View createItemView(MenuItem it) {
        View item = null;
        if (it != null) {
            item = mInflater.inflate(R.layout.menu_item, null);
            ((LinearLayout) item).setGravity(Gravity.CENTER);
            TextView t = (TextView) item.findViewById(R.id.menu_item_text);
            ImageView_TH im = (ImageView_TH) item.findViewById(R.id.menu_item_image);
            // Item 14's name and icon are rewritten on the MenuItem itself, so the caller's list
            // reflects the current mode.
            if (it.mId == 14) {
                if (!nightMode) {
                    it.mName = APP.getString(R.string.menu_setting_read_mode_night);
                    it.mImageId = R.drawable.menu_night_icon;
                } else {
                    it.mName = APP.getString(R.string.menu_setting_read_mode_day);
                    it.mImageId = R.drawable.menu_day_icon;
                }
            }
            // When night mode is enabled in the general config, labels use the dark-theme primary
            // text colour; otherwise the layout's colour stays.
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
                t.setTextColor(APP.getResources().getColor(R.color.color_dark_text_primary));
            }
            t.setText(it.mName);
            im.setBackgroundResource(it.mImageId);
            item.setTag(it);
            // mVISIBLE is passed straight to setVisibility, so it must hold a View visibility
            // constant.
            item.setVisibility(it.mVISIBLE);

            applyContentDesc(item, it);
        }
        return item;
    }

    /**
     * Only the listed ids get an accessibility description; other items keep the one from the
     * inflated layout.
     */
    private void applyContentDesc(View item, MenuItem it) {
        switch (it.mId) {
            case 5:
                Util.setContentDesc(item, "catalogue_button");
                break;
            case 7:
                Util.setContentDesc(item, "settings_button");
                break;
            case 13:
                Util.setContentDesc(item, "scale_button");
                break;
            case 9:
                // A screen direction of 0 maps to the horizontal label; any other value maps to
                // the vertical one.
                Util.setContentDesc(item, ConfigMgr.getInstance().getReadConfig().mScreenDirection ==
                        0 ? "horizontal_screen_button" : "vertical_screen_button");
                break;
            case 3:
                Util.setContentDesc(item, "brightness_button");
                break;
            case 10:
                Util.setContentDesc(item, "back_home_button");
                break;
            case 11:
                Util.setContentDesc(item, "pre_chapter_button");
                break;
            case 12:
                Util.setContentDesc(item, "next_chapter_button");
                break;
        }
    }

    /**
     * Call before build so that item 14 starts with the right text and icon.
     */
    public void setEnableNightMode(boolean enableNightMode) {
        this.nightMode = enableNightMode;

    }
}
