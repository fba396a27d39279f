/*
 * Callback given one flag that says whether a fragment animation is running.
 */
package com.torbedor.iReader.ui.fragment.base;

public interface FragmentAnimationListener {
    void onAnimationChanged(boolean inAnim);
}
