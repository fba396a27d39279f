/*
 * Skin-switching contract. It covers applying a skin by name, checking whether a name is the
 * default skin, resource checks for a drawable id, and adding, updating or removing themes by
 * name.
 */
package com.torbedor.iReader.theme;

import com.vellelor.xincao.kuaidiankanshu.R;
import com.torbedor.iReader.app.APP;

/**
 * 换肤接口
 */
public interface ITheme {

	String FLAG_APPLY_SKIN = "apply_skin_flag";
	/**
	 * Both names are read from the same string resource when the interface is first initialized,
	 * so APP must already be able to load strings by then.
	 */
	String DEFAULT_SKIN_NAME = APP.getString(R.string.theme_default_title);
	String WHITE_SKIN_NAME = APP.getString(R.string.theme_default_title);


	public boolean loadThemeCheckXML(int drawableID);

	public void doSkin(String themeName);

	/**
	 * 是否是使用默认皮肤
	 * @param currSkinName
	 * @return
	 */
	public boolean isCurrDefaultSkin(String currSkinName);

	public void updateThemeByThemeName(String themeName);

	public void addThemeByThemeName(String themeName);

	public void deleteThemeByThemeName(String themeName);

}
