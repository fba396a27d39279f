/*
 * Frame layout for the opened folder view that stops taps from falling through to the shelf
 * underneath. In edit state, dispatchTouchEvent checks each ACTION_DOWN against the subfolder
 * title bounds. A press outside them goes to the registered ShadowAreaClickListener and is
 * consumed before children see it. Any ACTION_DOWN that reaches onTouchEvent is consumed as well
 * and reported to the same listener.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.vellelor.xincao.kuaidiankanshu.R;

/**
 * 避免下落时附带书架的 点击事件
 *
 */

public class BookShelfFrameLayout extends FrameLayout {
	private ShelfGrid.ShadowAreaClickListener sClickListener;
	private boolean editState = false;

	public BookShelfFrameLayout(Context context) {
		super(context);
	}

	public BookShelfFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BookShelfFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// getAction() is compared without masking, so only a plain ACTION_DOWN matches; pointer
		// actions fall to default.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (editState) {
				float downX = event.getX();
				float downY = event.getY();
				
				View folderNameRl = findViewById(R.id.bookshelf_folder_ll);
				int foldernameTopOffset = folderNameRl.getTop();
				
				View subFolderTitle = findViewById(R.id.ll_folder_name);
				int fnameTop = subFolderTitle.getTop();
				int fnameBottom = subFolderTitle.getBottom();
				int fnameLeft = subFolderTitle.getLeft();
				int fnameRight = subFolderTitle.getRight();
				
				// Only the vertical bounds are shifted by the container's top; left and right are
				// used as-is. For example, a container top of 100 with a title spanning 20 to 80
				// gives an inside range of y in (120, 180].
				int realFnameTop = foldernameTopOffset + fnameTop; 
				int realFnameBottom = foldernameTopOffset + fnameBottom;
				//不是title范围内 ， 屏蔽 ， 接口回调
				if ((downX < fnameLeft || downX > fnameRight) || (downY <= realFnameTop || downY > realFnameBottom)) {
					//在子文件夹标题之外
					if (sClickListener != null) {
						sClickListener.onShadowAreaClick(this);
						// The event is consumed only when a listener is set; without one, the
						// outside press still reaches the children.
						return true;
					}
				}
				
			}
			break;
		default :
			break;
		}
		return super.dispatchTouchEvent(event);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// DOWN returns true even with no listener, so this view claims the gesture and later
		// events in it come here; other actions use the default handling.
		boolean consume = true;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			if (sClickListener != null) {
				sClickListener.onShadowAreaClick(this);
			}
			break;
		default :
			consume = super.onTouchEvent(event);
			break;
		}
		return consume;
	}
	
	public void setmIClickShadowAreaListener(ShelfGrid.ShadowAreaClickListener l) {
		this.sClickListener = l;
	}
	/**
	 * 记录子文件夹是否在编辑状态
	 * @param isEdit
	 */
	public void setEditState(boolean isEdit){
		editState = isEdit;
	}
	public boolean isEditState(){
		return editState;
	}
}
