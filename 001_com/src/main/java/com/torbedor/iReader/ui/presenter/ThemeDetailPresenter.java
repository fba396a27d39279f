/*
 * Adds nothing to FragmentPresenter; it only binds the presenter to ThemeDetailFragment, so every
 * hook stays empty.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

/**
 * Presenter of a skin's detail page; the page itself drives the download and applying.
 */
public class ThemeDetailPresenter extends FragmentPresenter<ThemeDetailFragment> {

    public ThemeDetailPresenter(ThemeDetailFragment view) {
        super(view);
    }
}
