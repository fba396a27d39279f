/*
 * Contract for a container of stacked cover fragments. It reports the top fragment and the count,
 * finds fragments by index from the end or by view, and is told of hide, show, destroy, back
 * presses and animation.
 */
package com.torbedor.iReader.ui.fragment.base;

import android.view.View;

public interface OnCoverFragmentSateChange {

    /**
     * 获取当前的fragment
     */
    public BaseFragment getTopFragment();

    public boolean isContainTopFragment();

    /**
     * 获取当前fragment的数量
     */
    public int getFragmentCount();

    public BaseFragment getFragmentByLastIndex(int index);

    public int getFragmentIndexByLast(View view);

    public boolean isContainerNull();

    public View getFragmentView(int index);

    public void onHide(int index);

    public void onShow(int index);

    public void onDestroy(int index);

    public void onDestroy(View view);

    public boolean onBackPress();

    public void setAnimating(boolean isAnimating);
}
