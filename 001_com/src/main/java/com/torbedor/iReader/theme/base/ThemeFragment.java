/*
 * Support-library fragment that registers with ThemeManager from onCreate to onDestroy and
 * forwards each theme change to a lazily created ThemeLayoutFactory. That factory holds only the
 * views and listeners added through addThemeView. It is cleared when the fragment is destroyed.
 */
package com.torbedor.iReader.theme.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;

import com.torbedor.iReader.theme.listener.IAddThemeView;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.theme.loader.ThemeLayoutFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;

/**
 * Fragment that follows the theme: views and listeners added here are refreshed on each theme
 * change for as long as the fragment lives.
 */
public class ThemeFragment extends Fragment implements IAddThemeView, OnThemeChangedListener {

    private ThemeLayoutFactory themeFactory;

    private ThemeLayoutFactory getThemeFactory() {
        if (themeFactory == null) {
            // Built with the activity's inflater and no parent factory. It only records
            // registrations and does not take part in inflation.
            themeFactory = new ThemeLayoutFactory(LayoutInflater.from(getActivity()), null);
        }
        return themeFactory;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attach and detach in onDestroy form a pair. Without the detach, ThemeManager would keep
        // calling a destroyed fragment.
        ThemeManager.getInstance().attach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().detach(this);
        if (themeFactory != null) {
            // Drops all registrations, so nothing here is re-skinned after destruction.
            themeFactory.clear();
        }
    }

    @Override
    public void addThemeView(View view, String attrName, int id) {
        getThemeFactory().addSkinAttr(getActivity(), view, attrName, id);
    }

    @Override
    public void addThemeView(OnThemeChangedListener listener) {
        getThemeFactory().addListener(listener);
    }

    @Override
    public void onThemeChanged(boolean refreshAll) {
        // When nothing was ever added, the factory does not exist and a theme change does nothing.
        if (themeFactory != null) {
            themeFactory.applyTheme(refreshAll);
        }
    }
}
