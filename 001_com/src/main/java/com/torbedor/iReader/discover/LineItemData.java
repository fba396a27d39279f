/*
 * Serializable record for one discover entry: resId serves the built-in entries, icon the
 * server-supplied ones. The Focus inner instance is created in the constructor, so focus is never
 * null after construction.
 */
package com.torbedor.iReader.discover;

import java.io.Serializable;

public class LineItemData implements Serializable {
	public int id;
	public String title;
	public String url;
	public int resId;
	public String icon;

	public Focus focus;

	public class Focus implements Serializable {
		public static final String STYLE_3 = "focus_style_3";
		public static final String STYLE_4 = "focus_style_4";

		public int focusId;
		public boolean show;
		public String paper = "";
		public String style;
	}

	public LineItemData() {
		focus = new Focus();
	}
}
