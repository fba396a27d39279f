/*
 * Contract for registering themeable views or change listeners with a theming host.
 */
package com.torbedor.iReader.theme.listener;

import android.view.View;

public interface IAddThemeView {

    void addThemeView(View view, String attrName, int id);

    void addThemeView(OnThemeChangedListener listener);
}
