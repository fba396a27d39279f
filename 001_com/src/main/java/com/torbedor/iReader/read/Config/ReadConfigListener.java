/*
 * Callback contract through which reading settings report each change to an implementer: style,
 * layout, theme, colours, font, size, background, bars and brightness. Every method is a one-way
 * notification returning void.
 */
package com.torbedor.iReader.read.Config;

public interface ReadConfigListener
{
	void styleTo(String styleFile);

	void paddingTBTo(int paddings, boolean in);

	void paddingLRTo(int paddings, boolean in);

	void lineSpaceTo(float lineSpace);

	void indentCharTo(float indentChar);

	void sectSpaceTo(float sectSpace);

	void layoutTo(String layoutFile, int paddingTop, boolean add, boolean addWithLineSpace);

	void themeTo(String themeFile);

	void fontColorTo(int color);

	void fontFamilyTo(String fontFamilyPath, int style);

	/**
	 * sizeIn and sizeOut step the size with no argument, while sizeTo and sizeToLevel set an
	 * absolute size or level.
	 */
	void sizeIn();

	void sizeOut();

	void sizeTo(int size);

	void sizeToLevel(int level);

	void bgColorTo(int color);
	
	void bgImgTo(String imgFile);

	void useBgImg(boolean useBgImg);

	void enableRealBook(boolean isRealBook);

	void enableShowSysBar(boolean showBar);

	void enableShowInfoBar(boolean show);

	void brightnessTo(float brightness);

	/**
	 * Brightness and auto-brightness have separate night variants.
	 */
	void neightBrightnessTo(float brightness);

	void enableAutoBrightness(boolean enable);

	void enableNeightAutoBrightness(boolean enable);
}
