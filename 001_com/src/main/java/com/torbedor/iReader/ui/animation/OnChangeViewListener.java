package com.torbedor.iReader.ui.animation;

import android.view.View;

public interface OnChangeViewListener {
	/**
	 * The current screen changed
	 * 
	 * @param whichScreen  The screen we switched to, relative to zero-indexed 0.
	 */
	void onViewChanged(int whichScreen, View currentView);

	/**
	 * Fired when a snap lands on the page that is already current and that page is not the first
	 * one.
	 */
	void onViewReselected(View currentView);
}
