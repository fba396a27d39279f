/*
 * Resolves theme colors by resource id through the application context's resources. getColor takes
 * a skin name but looks the color up by id alone, so every skin yields the same color for a given
 * id.
 */
package theme3;

import com.torbedor.iReader.app.APP;

import java.util.LinkedHashMap;

public class ThemeManager2 {
	
	private LinkedHashMap<String, Integer> colorMap;
	private static final String nameKey = "name";
	private static final String colorKey = "color";
	private static final String valueKey = "value";
	private static final String themeColorKey = "theme_color";
	
	public void applyTheme(String themeName) {
		
	}
	
	public void setColor(String style, Integer color) {
		
	}
	
	public int getColor(String skinName, int id) {
		return APP.getAppContext().getResources().getColor(id);
	}
	
	public void removeTheme(String themeName) {
		
	}
}
