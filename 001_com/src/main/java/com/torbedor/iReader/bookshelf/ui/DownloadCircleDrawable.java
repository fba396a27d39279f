/*
 * Draws a selection icon bitmap, scaled into its bounds, for bookshelf edit mode. initResources
 * loads the selected icon and sizes the bounds to that bitmap. drawIcon later swaps in the themed
 * bitmap for a given resource and draws it through circlePaint.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;

public class DownloadCircleDrawable extends BitmapDrawable {
    // 选中的图片
    public static final int SELECTED_ICON_RES = R.drawable.bookshelf_edit_selected;

    // 未选中的图片
    public static final int UNSELECTED_ICON_RES = R.drawable.bookshelf_edit_unselected;
    
    public static int ICON_WIDTH = Util.dipToPixelRounded(APP.getAppContext(), 28);
	public static int ICON_HEIGHT = Util.dipToPixelRounded(APP.getAppContext(), 28);

	public TextPaint textPaint;
	public Paint circlePaint;
	public Bitmap icon;
	private int resId;
	
    public DownloadCircleDrawable() {
    	initResources();
    }
    
    public void initResources() {
    	resId = SELECTED_ICON_RES;
    	// 填充的圆
        circlePaint = new Paint();
        circlePaint.setColor(ThemeManager.getInstance().getColor(R.color.bookshelf_download_cicle));

        // 显示的图片
		icon = VolleyLoader.getInstance().get(APP.getAppContext(), resId);
		
		// These static sizes are shared by every instance, so each new drawable overwrites them
		// with its loaded bitmap's size.
		ICON_WIDTH = icon.getWidth();
		ICON_HEIGHT = icon.getHeight();

		setBounds(0, 0, ICON_WIDTH ,ICON_HEIGHT);
    }

    public void drawIcon(Canvas canvas, int resId) {
    	this.resId = resId;
    	Drawable drawable = ThemeManager.getInstance().getDrawable(this.resId);
    	// The themed drawable must be a BitmapDrawable, or the cast throws. The bitmap is
    	// stretched into the current bounds.
    	this.icon = ((BitmapDrawable)drawable).getBitmap();
    	canvas.drawBitmap(icon, null, getBounds(), circlePaint);
    }
}
