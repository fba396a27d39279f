/*
 * Activity base whose inflater uses a ThemeLayoutFactory as its factory, so the views it creates
 * can be re-skinned. It registers with ThemeManager from onCreate to onDestroy and passes theme
 * changes and addThemeView calls to that factory. getSystemService gives out copies of the themed
 * inflater.
 */
package com.torbedor.iReader.theme.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeLayoutFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * Activity that follows the theme: its inflater goes through a ThemeLayoutFactory, so views
 * inflated with a themeMode are re-skinned on each theme change, as are the views and listeners
 * added here.
 */
public class ThemeFragmentActivity extends FragmentActivity implements IAddThemeView, OnThemeChangedListener {

    protected ThemeLayoutFactory mThemeFactory;

    private LayoutInflater mLayoutInflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be set before anything is inflated, so before super.onCreate.
        mLayoutInflater = getLayoutInflater();
        // The factory receives the inflater's previous factory as its second argument.
        mThemeFactory = new ThemeLayoutFactory(mLayoutInflater, mLayoutInflater.getFactory());
        // A LayoutInflater takes setFactory only once.
        mLayoutInflater.setFactory(mThemeFactory);
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().detach(this);
        // No null check is needed, because mThemeFactory exists from onCreate on.
        mThemeFactory.clear();
    }

    public void setlayoutInflater(LayoutInflater inflater) {
        // The given inflater becomes the one getSystemService copies. With null, requests fall
        // back to the platform's inflater.
        mLayoutInflater = inflater;
    }

    /**
     * Each inflater asked for is a fresh copy of the themed one, so a fragment hosted by hand can
     * set its own factory on it while the theme factory stays in the chain.
     */
    @Override
    public Object getSystemService(String name) {
        if (LAYOUT_INFLATER_SERVICE.equals(name) && mLayoutInflater != null) {
            return mLayoutInflater.cloneInContext(this);
        }
        return super.getSystemService(name);
    }

    @Override
    public void addThemeView(View view, String attrName, int id) {
        mThemeFactory.addSkinAttr(this, view, attrName, id);
    }

    @Override
    public void addThemeView(OnThemeChangedListener listener) {
        mThemeFactory.addListener(listener);
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        // Called by ThemeManager, because this activity registered itself in onCreate.
        mThemeFactory.applyTheme(refreshAll);
    }
}
