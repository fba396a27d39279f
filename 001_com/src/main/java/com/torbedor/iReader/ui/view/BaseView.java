/*
 * Contract for a view that receives its presenter object through setPresenter.
 */
package com.torbedor.iReader.ui.view;

public interface BaseView<T> {

	void setPresenter(T presenter);
}
