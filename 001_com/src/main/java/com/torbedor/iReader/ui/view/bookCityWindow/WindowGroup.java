/*
 * Plain data holder for a named group of window entries, each with url, icon, name and
 * description.
 */
package com.torbedor.iReader.ui.view.bookCityWindow;

import java.util.ArrayList;

public class WindowGroup {
	static class WindowItem {
		public String url;
		public String icon;
		public String name;
		public String description;
	}
	
	public String name;
	public String url;
	public String title;
	public ArrayList<WindowItem> items;
	
	
}
