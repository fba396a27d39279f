/*
 * Callbacks from a font panel for font loading, font and size changes, language and layout
 * toggles, and settings.
 */
package com.torbedor.iReader.ui.window;

public interface ListenerFont {
    void tryLoadFont();

    void onChangeFont(String fontName);

    void onChangeFontSize(int newSize);
    
    boolean changeLanguage(boolean type);
    
    boolean changeHVLayout(boolean vLayout);

    void gotoSettings();
}
