/*
 * Resolves colors, drawables, dimensions, strings, integers, booleans and color state lists by
 * host resource id. It reads from a skin package's Resources when one is set and the default skin
 * is not forced, and otherwise from the host context. A host id is mapped to the skin by its full
 * resource name, with the package part swapped for the theme package. A missing skin entry or a
 * NotFoundException falls back to the host value. Registered color ids hold a current color that
 * reload refreshes from whichever source setResources and setLoading select, so those setters come
 * first. XML parsers walk color state lists, selectors and shapes and record in themeModes, per
 * resource id and item index, which referenced colors are registered theme colors.
 */
package com.torbedor.iReader.theme.loader;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.util.Xml;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.Util;

import java.io.IOException;
import java.lang.reflect.Method;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeResourceHelper {

	/**
	 * Host context; its Resources are the fallback for every getter and the source of registered
	 * entry names.
	 */
	private Context context;
	/**
	 * Skin package Resources; null sends every getter to the host.
	 */
	private Resources resources;

	/**
	 * True forces host values even when skin resources are set.
	 */
	private boolean defaultSkin = false;

	/**
	 * Outer key is the id being parsed. Inner key is the item's position in a selector or color
	 * state list, or 0 for a single color or shape.
	 */
	private SparseArray<SparseArray<ThemeCacheEntry>> themeModes = new SparseArray<>();
	/**
	 * Registered theme colors keyed by host id; their entry names are what containsThemeName
	 * matches.
	 */
	private SparseArray<ThemeItem> themeItems = new SparseArray<>();

	/**
	 * Bits OR-ed into ThemeCacheEntry.themeFlags: SOLID and STROKE come from a shape, THEMED from
	 * a plain color or state-list item. A shape whose solid and stroke colors are both registered
	 * gets 0x01 | 0x02 = 0x03.
	 */
	private static final int FLAG_NONE = 0;
	private static final int FLAG_SOLID = 0x01;
	private static final int FLAG_STROKE = 0x02;
	private static final int FLAG_THEMED = 0x04;

	/**
	 * Prefix put before a host name's type/entry part to find the same resource in the skin.
	 */
	private static final String THEME_PACKAGE_NAME = "com.torbedor.theme";

	public ThemeResourceHelper(Context context) {
		this.context = context;
	}

	public void setResources(Resources resources) {
		this.resources = resources;
	}

	public void setLoading(boolean isDefault) {
		this.defaultSkin = isDefault;
	}

	/**
	 * A repeated id replaces the earlier item, since SparseArray.put overwrites the key. The entry
	 * name comes from the host resources, so each id must exist there or getResourceEntryName
	 * throws NotFoundException.
	 */
	public void setColorIds(int... resIds) {
		for (int i = 0; i < resIds.length; i++) {
			ThemeItem bean = new ThemeItem();
			bean.resourceId = resIds[i];
			if (context.getResources() != null) {
				bean.resourceName = context.getResources().getResourceEntryName(resIds[i]);
			}
			themeItems.put(bean.resourceId, bean);
		}
	}

	/**
	 * Recomputes each registered color through getColor, so the result follows the current
	 * resources and defaultSkin values.
	 */
	public void reload() {
		for (int i = 0; i < themeItems.size(); i++) {
			ThemeItem bean = themeItems.valueAt(i);
			// Cleared first so that if getColor throws, the item keeps 0 rather than the previous
			// skin's color.
			bean.color = 0;
			bean.color = getColor(bean.resourceId);
		}
	}

	/**
	 * Sets every registered item to one color with no resource lookup; a later reload replaces it.
	 */
	public void setColor(int themeColor) {
		for (int i = 0; i < themeItems.size(); i++) {
			ThemeItem bean = themeItems.valueAt(i);
			bean.color = themeColor;
		}
	}

	/**
	 * 优先搜索皮肤包中的资源,若获取失败则去掉主题包名后查找本地的
	 */
	public int getColor(int resId) {
		int color;
		try {
			// On the skin path, a NotFoundException from getThemeIdentifier (id 0 or a name the
			// host lacks) or from the skin lookup is caught below and retried against the host.
			if (resources == null || defaultSkin) {
				color = context.getResources().getColor(resId);
			} else {
				int themeResId = getThemeIdentifier(resId);
				// 0 means the skin has no resource with that name, so the host value is used.
				if (themeResId != 0) {
					color = resources.getColor(themeResId);
				} else {
					color = context.getResources().getColor(resId);
				}
			}
		} catch (NotFoundException e) {
			color = context.getResources().getColor(resId);
		}
		return color;
	}

	/**
	 * 优先搜索皮肤包中的资源,若获取失败则去掉主题包名后查找本地的
	 */
	public Drawable getDrawable(int resId, boolean isColorIcon) {
		Drawable drawable;
		// Follows the same choice as getColor, but the host-only branch sits outside the try, so
		// its exceptions reach the caller. The same holds for the dimension, string, integer and
		// boolean getters below.
		if (resources == null || defaultSkin) {
			drawable = context.getResources().getDrawable(resId);
		} else {
			try {
				int themeResId = getThemeIdentifier(resId);
				if (themeResId != 0) {
					drawable = resources.getDrawable(themeResId);
				} else {
					drawable = context.getResources().getDrawable(resId);
				}
			} catch (NotFoundException e) {
				drawable = context.getResources().getDrawable(resId);
			}
		}
		return drawable;
	}

	/**
	 * <p>
	 * 获取dimen属性，优先搜索皮肤包中的资源,若获取失败则去掉主题包名后查找本地的
	 * </p>
	 */
	public int getDimensionPixelSize(int id) {
		int size;
		if (resources == null || defaultSkin) {
			size = context.getResources().getDimensionPixelSize(id);
		} else {
			try {
				int themeResId = getThemeIdentifier(id);
				if (themeResId != 0) {
					size = resources.getDimensionPixelSize(themeResId);
				} else {
					size = context.getResources().getDimensionPixelSize(id);
				}
			} catch (NotFoundException e) {
				size = context.getResources().getDimensionPixelSize(id);
			}
		}
		return size;
	}

	/**
	 * <p>优先搜索皮肤包中的资源,若获取失败则去掉主题包名后查找本地的</p>
	 */
	public String getString(int resId) {
		String outStr;
		if (resources == null || defaultSkin) {
			outStr = context.getResources().getString(resId);
		} else {
			try {
				int themeId = getThemeIdentifier(resId);
				if (themeId != 0) {
					outStr = resources.getString(themeId);
				} else {
					outStr = context.getResources().getString(resId);
				}
			} catch (NotFoundException e) {
				outStr = context.getResources().getString(resId);
			}
		}
		return outStr;
	}

	/**
	 * <p>优先搜索皮肤包中的资源,若获取失败则去掉主题包名后查找本地的</p>
	 */
	public int getInteger(int resId) {
		int value;
		if (resources == null || defaultSkin) {
			value = context.getResources().getInteger(resId);
		} else {
			try {
				int themeId = getThemeIdentifier(resId);
				if (themeId != 0) {
					value = resources.getInteger(themeId);
				} else {
					value = context.getResources().getInteger(resId);
				}
			} catch (NotFoundException e) {
				value = context.getResources().getInteger(resId);
			}
		}
		return value;
	}

	/**
	 * <p>优先搜索皮肤包中的资源,若获取失败则去掉主题包名后查找本地的</p>
	 */
	public boolean getBoolean(int resId) {
		boolean value;
		if (resources == null || defaultSkin) {
			value = context.getResources().getBoolean(resId);
		} else {
			try {
				int themeId = getThemeIdentifier(resId);
				if (themeId != 0) {
					value = resources.getBoolean(themeId);
				} else {
					value = context.getResources().getBoolean(resId);
				}
			} catch (NotFoundException e) {
				value = context.getResources().getBoolean(resId);
			}
		}
		return value;
	}

	public ColorStateList getColorStateList(int resId) {
		ColorStateList colorStateList = null;
		// No NotFoundException from the state-list lookups escapes: each branch leaves the list
		// null, and the fallback below builds one.
		if (resources != null && !defaultSkin) {
			int themeResId = getThemeIdentifier(resId);
			if (themeResId == 0) {
				try {
					colorStateList = context.getResources().getColorStateList(resId);
				} catch (NotFoundException e) {
					// do nothing
				}
			} else {
				try {
					colorStateList = resources.getColorStateList(themeResId);
				} catch (NotFoundException e) {
					// do nothing
				}
			}
		} else {
			try {
				colorStateList = context.getResources().getColorStateList(resId);
			} catch (NotFoundException e) {
				// do nothing
			}
		}

		// When no state list exists anywhere, a one-entry list is built from the plain color.
		// getColor can still throw if the host lacks the id.
		if (colorStateList == null) {
			int[][] states = new int[1][1];
			colorStateList = new ColorStateList(states, new int[]{getColor(resId)});
		}

		return colorStateList;
	}

	/**
	 * With references resolved, a plain color has no file path in typedValue.string and is stored
	 * as one entry at index 0. A value naming an .xml file is opened as a color state list and
	 * each item is recorded. A string that is neither is not cached.
	 */
	private void cacheResource(Resources resources, int id) {
		TypedValue typedValue = new TypedValue();
		resources.getValue(id, typedValue, true);
		if (TextUtils.isEmpty(typedValue.string)) {
			// 单一颜色
			int themeFlags = FLAG_NONE;
			// Membership is decided by entry name, so a skin color named like a registered host
			// color counts as themed.
			if (containsThemeName(getResourceEntryNameWithSkinFallback(typedValue.resourceId))) {
				themeFlags |= FLAG_THEMED;
			}
			SparseArray<ThemeCacheEntry> themeMode = new SparseArray<>(1);
			ThemeCacheEntry cacheBean = new ThemeCacheEntry();
			cacheBean.themeFlags = themeFlags;
			cacheBean.resourceId = typedValue.resourceId;
			themeMode.put(0, cacheBean);
			themeModes.put(id, themeMode);
		} else if (typedValue.string.toString().endsWith(".xml")) {
			try {
				Method m;
				Class c = resources.getClass();
				// loadXmlResourceParser is reached through reflection; any exception in this block
				// is swallowed below and nothing more is cached for id.
				m = Util.getMethod(c, "loadXmlResourceParser", String.class, int.class, int.class, String.class);
				XmlResourceParser rp = (XmlResourceParser) m.invoke(resources, typedValue.string.toString(), id, typedValue.assetCookie, "colorstatelist");
				AttributeSet attrs = Xml.asAttributeSet(rp);

				int type;
				// Skips the prolog up to the root tag; reaching END_DOCUMENT first means the file
				// has no element.
				while ((type = rp.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
					// Empty loop
				}
				if (type != XmlPullParser.START_TAG) {
					throw new XmlPullParserException("No start tag found");
				}

				parseColorStateList(resources, rp, attrs, id);
				rp.close();
			} catch (Exception e) {
				// do nothing
			}
		}
	}

	/**
	 * Reads only direct children of the root. The loop ends at END_DOCUMENT or at an END_TAG
	 * shallower than innerDepth, the root's own close. Each item's android:color reference becomes
	 * an entry at index 0, 1, 2 in document order. A literal color gives resourceId 0, whose entry
	 * name is null, so it is never themed.
	 */
	private void parseColorStateList(Resources r, XmlPullParser parser, AttributeSet attrs, int id) throws XmlPullParserException, IOException {
		// Example: a root at depth 1 gives innerDepth 2, so its item children at depth 2 are read
		// and tags inside them at depth 3 are skipped.
		final int innerDepth = parser.getDepth() + 1;
		int depth;
		int type;

		int themeFlags;
		int resourceId;
		ThemeCacheEntry cacheBean;
		SparseArray<ThemeCacheEntry> themeMode;
		int index = 0;
		while (((type = parser.next()) != XmlPullParser.END_DOCUMENT)
				&& ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
			if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName().equals("item")) {
				continue;
			}
			themeFlags = FLAG_NONE;
			TypedArray a = r.obtainAttributes(attrs, new int[]{android.R.attr.color});
			resourceId = a.getResourceId(0, 0);
			if (containsThemeName(getResourceEntryNameWithSkinFallback(resourceId))) {
				themeFlags |= FLAG_THEMED;
			}
			a.recycle();

			// The inner map is made on the first item, so an id with no items gets none; indices
			// overwrite entries cached earlier for the same id.
			themeMode = themeModes.get(id);
			if (themeMode == null) {
				themeMode = new SparseArray<>(1);
				themeModes.put(id, themeMode);
			}
			cacheBean = new ThemeCacheEntry();
			cacheBean.themeFlags = themeFlags;
			cacheBean.resourceId = resourceId;
			themeMode.put(index++, cacheBean);
		}
	}

	/**
	 * 优先搜索皮肤包中的资源,若获取失败则去掉主题包名后查找本地的
	 */
	public int getIdentifier(String string, String defType) {
		// Host package first, then the skin under the theme package name. Exceptions from either
		// lookup are swallowed, so null skin resources or an unknown name give 0.
		int returnId = 0;
		try {
			returnId = context.getResources().getIdentifier(string, defType, context.getPackageName());
		} catch (Exception e) {
		}

		if (returnId == 0) {
			try {
				returnId = resources.getIdentifier(string, defType, THEME_PACKAGE_NAME);
			} catch (Exception e) {
			}
		}

		return returnId;
	}

	/**
	 * 获取到的id永远都是皮肤包的编译id
	 *
	 * @param appResources 插件的resources
	 * @param id           宿主的id
	 */
	public static int getColorId(Resources appResources, int id) {
		// Like getThemeIdentifier, but it takes the skin Resources as a parameter and returns 0
		// rather than throwing for id 0 or null appResources. getResourceName throws
		// NotFoundException for an id the host lacks, and that is not caught.
		int themeResId = 0;

		if (id != 0 && appResources != null) {
			String resName = IreaderApplication.getInstance().getApplicationContext().getResources().getResourceName(id);
			try {
				// A name without ':' makes substring(-1) throw, and the host name is then looked
				// up unchanged.
				resName = THEME_PACKAGE_NAME + resName.substring(resName.indexOf(":"));
			} catch (Exception e) {
			}

			// With null type and package, getIdentifier needs the full package:type/entry name
			// built above.
			themeResId = appResources.getIdentifier(resName, null, null);
		}

		return themeResId;
	}

	/**
	 * Parses the drawable XML of hostResId, or of themeResId when hostResId is 0, from the host
	 * resources, caching its entries under themeResId at index. Exceptions, including a value with
	 * no file string, are printed and dropped.
	 */
	private void loadDrawableXml(int themeResId, int hostResId, int index) {
		try {
			TypedValue typedValue = new TypedValue();
			context.getResources().getValue(hostResId == 0 ? themeResId : hostResId, typedValue, true);
			if (typedValue.string.toString().endsWith(".xml")) {
				Method m;
				Class c = context.getResources().getClass();
				m = Util.getMethod(c, "loadXmlResourceParser", String.class, int.class, int.class, String.class);
				XmlResourceParser rp = (XmlResourceParser) m.invoke(context.getResources(), typedValue.string.toString(), hostResId == 0 ? themeResId : hostResId, typedValue.assetCookie, "drawable");
				parseDrawable(context.getResources(), rp, themeResId, index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Advances to the root tag and passes it on; a document with no element throws
	 * XmlPullParserException.
	 */
	public void parseDrawable(Resources r, XmlPullParser parser, int id, int index) throws XmlPullParserException, IOException {
		AttributeSet attrs = Xml.asAttributeSet(parser);
		int type;
		while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
			// Empty loop
		}
		if (type != XmlPullParser.START_TAG) {
			throw new XmlPullParserException("No start tag found");
		}

		parseDrawableElement(r, parser, attrs, id, index);
	}

	/**
	 * Only selector and shape are cached; any other tag name is passed over without reading its
	 * children.
	 */
	public void parseDrawableElement(Resources r, XmlPullParser parser, AttributeSet attrs, int id, int index) throws XmlPullParserException, IOException {
		String name = parser.getName();

		switch (name) {
			case "selector":
				// A selector numbers its own items from 0, so the index given here is not passed
				// on.
				parseSelector(r, parser, attrs, id);
				break;
			case "shape":
				parseShape(r, parser, attrs, id, index);
				break;
		}
	}

	/**
	 * Handles each direct item child in order, with index counting items. An item with an
	 * android:drawable reference has that file parsed into the same id at this index. An item
	 * without one must hold a nested drawable tag, which is parsed inline.
	 */
	public void parseSelector(Resources r, XmlPullParser parser, AttributeSet attrs, int id) throws XmlPullParserException, IOException {
		final int innerDepth = parser.getDepth() + 1;
		int depth;
		int type;
		int index = 0;
		while (((type = parser.next()) != XmlPullParser.END_DOCUMENT)
				&& ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
			if (type != XmlPullParser.START_TAG || depth > innerDepth || !parser.getName().equals("item")) {
				continue;
			}
			// attrs reads from the parser's current tag, so this yields the item's own attributes.
			TypedArray a = r.obtainAttributes(attrs, new int[]{android.R.attr.drawable});
			Drawable drawable = a.getDrawable(0);
			int resourceId = a.getResourceId(0, 0);
			// drawable 的标签 android:drawable 优先级更高
			a.recycle();

			if (drawable != null) {
				// A drawable with no resource id has no file to parse; index still advances for
				// it.
				if (resourceId != 0) {
					loadDrawableXml(id, resourceId, index);
				}
			} else {
				// If the drawable's style wasn't specified, then we need to
				// look
				// in the body to find the nested drawable.
				do {
					// Skips whitespace text before the nested element.
					type = parser.next();
				} while (type == XmlPullParser.TEXT);
				if (type != XmlPullParser.START_TAG) {
					throw new XmlPullParserException(parser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or " + "child tag defining a drawable");
				}
				parseDrawableElement(r, parser, attrs, id, index);
			}
			index++;
		}
	}

	private void parseShape(Resources r, XmlPullParser parser, AttributeSet attrs, int id, int index) throws XmlPullParserException, IOException {
		final int innerDepth = parser.getDepth() + 1;
		int depth;
		int type;
		String name;
		TypedArray a;
		SparseArray<ThemeCacheEntry> themeMode;
		ThemeCacheEntry bean = new ThemeCacheEntry();
		while (((type = parser.next()) != XmlPullParser.END_DOCUMENT)
				&& ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
			if (type != XmlPullParser.START_TAG || depth > innerDepth) {
				continue;
			}
			name = parser.getName();

			if (name.equals("solid")) {
				a = r.obtainAttributes(attrs, new int[]{android.R.attr.color});
				bean.resourceId = a.getResourceId(0, 0);
				if (containsThemeName(getResourceEntryNameWithSkinFallback(bean.resourceId))) {
					bean.themeFlags |= FLAG_SOLID;
				}
				a.recycle();
			} else if (name.equals("stroke")) {
				a = r.obtainAttributes(attrs, new int[]{android.R.attr.color});
				bean.strokeResourceId = a.getResourceId(0, 0);
				if (containsThemeName(getResourceEntryNameWithSkinFallback(bean.strokeResourceId))) {
					bean.themeFlags |= FLAG_STROKE;
				}
				a.recycle();
			}
		}
		themeMode = themeModes.get(id);
		if (themeMode == null) {
			themeMode = new SparseArray<>(1);
			themeModes.put(id, themeMode);
		}
		// put replaces any earlier entry at the same index.
		themeMode.put(index, bean);
	}

	/**
	 * Returns null for id 0, else the host entry name. If the host lookup throws, it returns the
	 * skin's name for the same id. An exception from that second lookup is not caught.
	 */
	public String getResourceEntryNameWithSkinFallback(int resId) {
		String outStr = null;
		try {
			if (resId != 0) {
				outStr = context.getResources().getResourceEntryName(resId);
			}
		} catch (Exception e) {
			outStr = resources.getResourceEntryName(resId);
		}
		return outStr;
	}

	/**
	 * Linear scan by entry name; a null name matches nothing because equals(null) is false.
	 */
	private boolean containsThemeName(String resourceName) {
		for (int i = 0; i < themeItems.size(); i++) {
			if (themeItems.valueAt(i).resourceName.equals(resourceName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param id 宿主中的id
	 * @return 返回皮肤包中的id
	 * @throws NotFoundException
	 */
	private int getThemeIdentifier(int id) throws NotFoundException {
		// Builds the skin-package id for a host id by name. The host's full name, such as
		// "host.pkg:color/title", has its package part replaced, giving
		// "com.torbedor.theme:color/title". That name is then looked up in the skin resources, and
		// 0 means the skin has no such entry. An id of 0 throws NotFoundException, which each
		// caller catches to fall back to the host resource.
		if (id == 0) {
			throw new NotFoundException("resource id is 0");
		}
		// getResourceName throws NotFoundException for an id the host does not know, and it
		// reaches the caller as in the id 0 case.
		String resName = IreaderApplication.getInstance().getApplicationContext().getResources().getResourceName(id);
		try {
			resName = THEME_PACKAGE_NAME + resName.substring(resName.indexOf(":"));
		} catch (Exception e) {
		}
		// Needs non-null skin Resources; each getter checks this before calling.
		return resources.getIdentifier(resName, null, null);
	}

	// ==========================================================
	// Inner classes
	// ==========================================================

	private static class ThemeItem {
		/**
		 * A registered theme color: its host entry name used for matching, its host id, and the
		 * color last set by reload or setColor.
		 */
		String resourceName;
		int resourceId;
		int color;
	}

	/**
	 * One cached item: a color id for a plain color, state-list item or shape solid, a stroke id
	 * for shapes, and FLAG_* bits marking which of them are registered theme colors.
	 */
	private static class ThemeCacheEntry {
		int resourceId; // 实际显示的颜色
		int strokeResourceId; // 描边颜色
		int themeFlags;
	}
}
