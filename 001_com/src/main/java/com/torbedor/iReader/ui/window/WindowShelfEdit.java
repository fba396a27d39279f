/*
 * Bookshelf edit bar: build fills a bottom row from IMenu's bookshelf edit modules and registers
 * that row with ObserverRegistry. updateSize rewrites item 1 with the move count and switches item
 * 3 between "select all" and "cancel select all".
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.DisplayItem;
import com.torbedor.iReader.ui.extension.pop.item.ObserverRegistry;
import com.torbedor.iReader.ui.extension.view.listener.ShelfModuleListener;

public class WindowShelfEdit extends WindowBase {
    private AliquotLinearLayout_EX moduleLayout;

    public WindowShelfEdit(Context context) {
        super(context);
    }

    @Override
    public void build(int id) {
        super.build(id);
        enableAnimation();
        moduleLayout = new AliquotLinearLayout_EX(getContext());
        moduleLayout.init(IMenu.initModuleBookShelfEidt(), R.drawable.pop_buttom_bg, true);
        ObserverRegistry.getInstance().registerListener(moduleLayout);
        addButtom(moduleLayout);
        // Returning false leaves every touch unconsumed, so it continues to normal handling.
        setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Must run after build, because moduleLayout is created there. For example, all=5 and mCount=5
     * shows cancel select all, while all=5 and mCount=3 shows select all. all=0 shows select all
     * and also applies item 3's colour through setItemColor.
     */
    public void updateSize(int all, int mCount) {
        DisplayItem module = moduleLayout.getItem(1);
        module.text = IMenu.file2ShelfHTML(APP.getString(R.string.Classification_move), mCount);

        DisplayItem module2 = moduleLayout.getItem(3);
        module2.text = (all == mCount && all != 0) ? APP.getString(R.string.public_cancel_select_all) : APP.getString(R.string.public_select_all);
        if (all == 0) {
            moduleLayout.setItemColor(module2.color);
        }

        moduleLayout.refreshItem(module);
        moduleLayout.refreshItem(module2);
    }

    /**
     * Before build, moduleLayout is null and the listener is dropped.
     */
    public void setListener_Module(ShelfModuleListener listener) {
        if (moduleLayout != null) {
            moduleLayout.setListener_Module(listener);
        }
    }

    public AliquotLinearLayout_EX getAliquot() {
        return moduleLayout;
    }

    /**
     * Returns false for every point, whatever x and y are.
     */
    @Override
    protected boolean contains(float x, float y) {
        return false;
    }

}
