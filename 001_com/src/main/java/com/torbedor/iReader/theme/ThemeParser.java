/*
 * Builds drawables from skin files. parseStateList walks a selector XML and, for each item's
 * drawable, gets the file name from the AbsTheme it was created with. It loads that file from the
 * skin folder and adds it under the item's states. It uses toNinePatchDrawable for .9.png
 * resources. loadBitmap decodes files through the shared VolleyLoader cache, keyed by path.
 */
package com.torbedor.iReader.theme;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;

import java.util.LinkedHashMap;

import theme3.NinePatchChunk;

/**
 * 皮肤渲染文件的解析
 */

class ThemeParser {
	private Context appContext;
	private static final String DRAWABLE_ATTR = "drawable";
	/**
	 * Maps selector attribute names to the platform state attribute ids, so attributes not listed
	 * here are ignored as states.
	 */
	private LinkedHashMap<String, Integer> stateMap;
	private AbsTheme absTheme;

	protected ThemeParser(Context appContext, AbsTheme absTheme) {
		this.appContext = appContext;
		this.absTheme = absTheme;
		initStateMap();
	}

	private void initStateMap() {
		stateMap = new LinkedHashMap<String, Integer>();
		stateMap.put("state_pressed", android.R.attr.state_pressed);
		stateMap.put("state_enabled", android.R.attr.state_enabled);
		stateMap.put("state_focused", android.R.attr.state_focused);
		stateMap.put("state_selected", android.R.attr.state_selected);
		stateMap.put("state_window_focused", android.R.attr.state_window_focused);
		stateMap.put("state_checked", android.R.attr.state_checked);
	}

	public void release() {
	}

	protected StateListDrawable parseStateList(XmlResourceParser xmlParser, String themeNameDir) {

		// The folder must end with a slash before file names are appended to it.
		if (!themeNameDir.endsWith("/"))
			themeNameDir = themeNameDir + "/";

		StateListDrawable result = null;
		try {
			while (xmlParser.getEventType() != XmlResourceParser.END_DOCUMENT) {
				// Only item start tags are read. Every other event is skipped by the next() call
				// at the bottom of the loop.
				if (xmlParser.getEventType() == XmlResourceParser.START_TAG && xmlParser.getName().equalsIgnoreCase("item")) {
					int size = xmlParser.getAttributeCount();
					// Sized to the attribute count; state attributes are packed from the start
					// and unused trailing entries stay 0.
					int[] states = new int[size];
					int stateCount = 0;

					for (int i = 0; size > i; i++) {
						String attrName = xmlParser.getAttributeName(i);
						if (stateMap.containsKey(attrName))
							states[stateCount++] = stateMap.get(attrName);

						if (attrName.equalsIgnoreCase(DRAWABLE_ATTR)) {
							String attrV = xmlParser.getAttributeValue("http://schemas.android.com/apk/res/android", DRAWABLE_ATTR);

							// The drawable value must reduce to a numeric resource id, such as
							// "@123" giving "123". Anything else makes parseInt throw, which ends
							// the parse with a null result.
							int dID = Integer.parseInt(stripResourcePrefix(attrV));
							String resID = absTheme.resPath(dID);
							Bitmap bitmap = loadBitmapFromPath(themeNameDir + resID);
							if (bitmap != null) {
								Drawable d = null;
								if (!absTheme.is9PathDrawble(dID)) {
									d = new BitmapDrawable(bitmap);
								} else {
									d = toNinePatchDrawable(bitmap);
								}
								if (result == null)
									result = new StateListDrawable();
								// The StateListDrawable is created only when a bitmap loads, so a
								// selector with no loadable images gives null.
								result.addState(states, d);
							}
						}
					}
				}
				xmlParser.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			LOG.I("LOG", "===========State List Drawable===========");
			// Any failure discards the states gathered so far, and the whole selector becomes
			// null.
			result = null;
		}

		return result;
	}

	protected Bitmap loadBitmapFromPath(String path) {
		return null;
	}
	
	protected Bitmap loadBitmap(String drawablename) {
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inDensity = 240;// 图片源相对于屏幕密度
		DisplayMetrics display = appContext.getResources().getDisplayMetrics();
		op.inTargetDensity = (int) (display.density * 160);// 系统屏幕密度;
		op.inScaled = true;// 是否支持按密度变化图片大小
		Bitmap bm = null;
		// Looks in the cache first. On a miss, it decodes from 240 dpi to the screen density and
		// caches the result under the same path.
		if (VolleyLoader.getInstance().isCached(drawablename)) {
			bm = VolleyLoader.getInstance().get(drawablename, 0, 0);
		} else {
			bm = BitmapUtil.decodeFile(drawablename, op);
			VolleyLoader.getInstance().addCache(drawablename, bm);
		}
		return bm;
	}

	private String stripResourcePrefix(String s) {
		if (s.startsWith("@")) {
			// "@123" becomes "123", and "drawable/123" gives its second segment.
			return s.substring(1, s.length());
		} else if (s == null || s.equals("")) {
			return s;
		} else {
			String[] attrArray = s.split("/");
			if (attrArray.length >= 2) {
				return attrArray[1];
			}
		}
		return s;
	}

	protected Drawable toNinePatchDrawable(Bitmap drawableresult) {

		if (drawableresult == null) {
			return null;
		}

		Drawable d = null;
		try {
			byte[] ninePatchChunk = drawableresult.getNinePatchChunk();

			// Returns null for a bitmap with no valid nine-patch chunk, so the caller gets no
			// drawable rather than a stretched plain bitmap.
			if (!NinePatch.isNinePatchChunk(ninePatchChunk)) {
				return null;
			}
			NinePatchChunk chunk = NinePatchChunk.deserialize(ninePatchChunk);
			// The padding comes from the deserialized chunk, so content insets follow the skin
			// image. Any error here is logged and gives null.
			d = new NinePatchDrawable(drawableresult, ninePatchChunk, chunk.padding, "XML 9-patch");
		} catch (Exception e) {
			LOG.I("LOG", "====getNineDrawable error====");
		}
		return d;
	}

}
